/*
 * Drives the app's connection flow on Robolectric. Each test begins from start() or connect() on
 * the support base class, then taps the scan list, the toolbar, the details screen and the dialogs
 * by view id, and checks texts, the fragment on screen and the fields of the alfa, beta or gamma
 * units. Those unit fields (modulePin, moduleName, gateTarget, gatePosition, gatt, loggedIn) are
 * read back to confirm what the app sent over the link. PhoneHost.idle lets queued work run
 * between steps. Where a test must see a state before that work runs, it commits fragment
 * transactions by hand instead of idling.
 */
package v2.app.v2apptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Connection, details, rename, access code, gate test, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppRobolectricSupport {

    @Test
    public void tapConnectsThroughTheLoadingOverlayToTheDetails() {
        start();
        ListView scan = list(R.id.scanListBluetoothDevice);
        // Commits pending fragment transactions so the tap below acts on the scan screen's current
        // list.
        main.getSupportFragmentManager().executePendingTransactions();
        // The tap does not idle, so the connection is still in progress when the next line looks
        // for the overlay.
        tapRowWithoutWaiting(scan, "CANCELLO1");
        // The overlay fragment tagged "loading" must exist right after the tap, before any queued
        // work runs.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("loading"));
        // Once the host idles, the connection finishes and the details screen replaces the
        // overlay.
        PhoneHost.idle(2);
        assertTrue(shown() instanceof DetailsDeviceFragment);
        View details = shown().getView();
        // The name line joins the advertised name and the version as "name - v. version".
        assertEquals("CANCELLO1 - v. 1.2", text(details, R.id.lblDeviceName));
        assertEquals("Control unit: ALFA", text(details, R.id.lblControlUnit));
        assertEquals("3", text(details, R.id.lblEventsNumber));

        // On the details screen, the right toolbar icon opens the control unit info dialog.
        click(toolbar(), R.id.imgRight);
        String info = PhoneHost.screen(dialog().getWindow().getDecorView());
        // The serial number is appended from an int literal, so the expected text is that number
        // in decimal. The full dialog text is the assertion message, so a failure shows what was
        // on screen.
        for (String expected : new String[]{"Name: ALFA", "Version: 1.04", "Code: 0A01", "Serial number: " + 0x1A2B3C, "Cycles: 1234"})
            assertTrue(info, info.contains(expected));
        // Closes the info dialog with its OK button before leaving the details screen.
        dialog().findViewById(R.id.btnOk).performClick();

        click(toolbar(), R.id.imgLeft);
        assertTrue(shown() instanceof BluetoothScanFragment);
        // The right icon on the scan toolbar starts a new scan. The four idle steps let it finish
        // before the rows are read.
        toolbar().findViewById(R.id.imgRight).performClick();
        PhoneHost.idle(4);
        // Builds today's date as dd/MM/yyyy in the Italian locale, the form the expected
        // last-connection text is compared against.
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN).format(new Date());
        scan = list(R.id.scanListBluetoothDevice);
        // For both rows, "contains today" must equal "is CANCELLO1". Only the unit just connected
        // gets today's date, and the other row must not show it.
        for (int i = 0; i < 2; i++)
            assertEquals(row(scan, i), row(scan, i).contains("CANCELLO1"), row(scan, i).contains(today));
    }

    /**
     * Clicks every row whose text contains the given text, passing the position as both position
     * and id with no view. Several matches click several rows, and no match clicks nothing. It
     * commits fragment transactions but does not idle, so callers can inspect the screen while the
     * connection is still under way.
     */
    private void tapRowWithoutWaiting(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row(list, i).contains(text))
                list.performItemClick(null, i, i);
        main.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void unitWithoutCyclesAndEventsHidesThem() {
        // beta gets "-" for its event count and a disabled events row, and its info dialog hides
        // the cycles line.
        connect(beta);
        assertEquals("-", text(shown().getView(), R.id.lblEventsNumber));
        assertFalse(shown().getView().findViewById(R.id.relativeLayoutEvents).isEnabled());
        click(toolbar(), R.id.imgRight);
        assertEquals(View.GONE, dialog().findViewById(R.id.lblControlUnitCycles).getVisibility());
    }

    @Test
    public void unitWithoutParameterFileStillGetsAWholeDetailsScreen() {
        // A third unit, with code 0C03, is put in range. Its details show "-" for the parameter
        // count but still offer the gate test.
        ControlUnitStandIn gamma = new ControlUnitStandIn("8C:14:7D:80:00:03", "GATE3", "0C03", "GAMMA", "1.00").putInRange(app);
        connect(gamma);
        assertEquals("-", text(shown().getView(), R.id.lblParamNumber));
        click(shown().getView(), R.id.relativeLayoutGateTest);
        assertNotNull(dialog().findViewById(R.id.relativeLayoutOpen));
    }

    @Test
    public void wrongModulePasswordIsRefused() {
        // Gives the unit a pin other than the one the login sends. The app must fall back to the
        // scan with a toast, and the unit must stay logged out.
        alfa.modulePin = "ZZZZZZ";
        connect(alfa);
        assertTrue(shown() instanceof BluetoothScanFragment);
        assertEquals("Wrong old code", ShadowToast.getTextOfLatestToast());
        assertFalse(alfa.loggedIn);
    }

    @Test
    public void renameRefusesBadNamesAndSendsAGoodOne() {
        connect(alfa);
        click(shown().getView(), R.id.btnRenameBluetooth);
        Dialog rename = dialog();
        EditText name = rename.findViewById(R.id.txtDeviceName);
        // Confirming with an empty name is refused with a toast.
        rename.findViewById(R.id.btnRename).performClick();
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        // Nineteen characters, one over the 18 the toast allows.
        name.setText("ABCDEFGHIJKLMNOPQRS");
        rename.findViewById(R.id.btnRename).performClick();
        assertEquals("18 characters at most", ShadowToast.getTextOfLatestToast());
        // The '#' is caught as the text changes, with no click. The toast appears and the field is
        // emptied.
        name.setText("GATE#1");
        assertEquals("Invalid character", ShadowToast.getTextOfLatestToast());
        assertEquals("", name.getText().toString());
        name.setText("GATE1");
        rename.findViewById(R.id.btnRename).performClick();
        // After one idle step, the new name shows on the details screen and has reached the unit.
        PhoneHost.idle(1);
        assertEquals("GATE1", text(shown().getView(), R.id.lblDeviceName));
        assertEquals("GATE1", alfa.moduleName);
    }

    @Test
    public void accessCodeChangeReachesTheUnitAndBleFile() {
        connect(alfa);
        click(shown().getView(), R.id.relativeLayoutPassword);
        Dialog code = dialog();
        // On the first change, the old-code field is disabled. After a successful change it is
        // enabled, and the old code is then checked.
        assertFalse(code.findViewById(R.id.textInputLayoutOldCode).isEnabled());
        code.findViewById(R.id.btnChangeCode).performClick();
        // With the new-code fields empty, the change is refused before anything is sent.
        assertEquals("Fill in every field", ShadowToast.getTextOfLatestToast());
        ((EditText) code.findViewById(R.id.txtNewCode)).setText("NEW123");
        ((EditText) code.findViewById(R.id.txtConfirmNewCode)).setText("NEW124");
        code.findViewById(R.id.btnChangeCode).performClick();
        assertEquals("The codes do not match", ShadowToast.getTextOfLatestToast());
        ((EditText) code.findViewById(R.id.txtConfirmNewCode)).setText("NEW123");
        code.findViewById(R.id.btnChangeCode).performClick();
        // The first tap with matching codes leads, after idling, to a confirmation dialog. Only
        // its confirm button sends the code.
        PhoneHost.idle(1);
        dialog().findViewById(R.id.btnConfirmChangeCode).performClick();
        PhoneHost.idle(1);
        assertEquals("NEW123", alfa.modulePin);
        // The new pin is stored both on the unit and under userPin in ble.v2k in the app's data
        // folder, read back here with Utils.trovaTesto.
        assertEquals("NEW123", Utils.trovaTesto("userPin", new File("data/data/v2.app.v2apptool/ble.v2k")));

        click(shown().getView(), R.id.relativeLayoutPassword);
        code = dialog();
        assertTrue(code.findViewById(R.id.textInputLayoutOldCode).isEnabled());
        ((EditText) code.findViewById(R.id.txtOldCode)).setText("WRONG1");
        ((EditText) code.findViewById(R.id.txtNewCode)).setText("ABC");
        ((EditText) code.findViewById(R.id.txtConfirmNewCode)).setText("ABC");
        // With a wrong old code, the attempt is refused with "Wrong old code".
        code.findViewById(R.id.btnChangeCode).performClick();
        assertEquals("Wrong old code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gateTestSendsTheCommandsAndFollowsThePosition() {
        connect(alfa);
        click(shown().getView(), R.id.relativeLayoutGateTest);
        Dialog test = dialog();
        test.findViewById(R.id.relativeLayoutOpen).performClick();
        PhoneHost.idle(1);
        // After Open, its icon is created from the red resource and the unit's target is 100.
        assertEquals(R.drawable.apertura_modal_red, shadowOf(((ImageView) test.findViewById(R.id.imgOpen)).getDrawable()).getCreatedFromResId());
        assertEquals(100, alfa.gateTarget);
        // After one idle step the gate has moved: the progress bar is above zero, the label reads
        // "N %", and N equals the unit's own position.
        int position = ((ProgressBar) test.findViewById(R.id.pgbGatePosition)).getProgress();
        assertTrue(position > 0);
        assertEquals(position + " %", text(test.getWindow().getDecorView(), R.id.lblPercentagePosition));
        assertEquals(alfa.gatePosition, position);

        // Close sets target 0, partial start sets 30, and start sets 100 again, each checked after
        // one idle step.
        test.findViewById(R.id.relativeLayoutClose).performClick();
        PhoneHost.idle(1);
        assertEquals(0, alfa.gateTarget);
        test.findViewById(R.id.relativeLayoutPartialStart).performClick();
        PhoneHost.idle(1);
        assertEquals(30, alfa.gateTarget);
        test.findViewById(R.id.relativeLayoutStart).performClick();
        PhoneHost.idle(1);
        assertEquals(100, alfa.gateTarget);

        // Cancel closes the dialog. The gate position taken after one idle step stays the same
        // after two more, so the gate stops moving.
        test.findViewById(R.id.lblCancel).performClick();
        PhoneHost.idle(1);
        int stopped = alfa.gatePosition;
        PhoneHost.idle(2);
        assertEquals(stopped, alfa.gatePosition);
        assertFalse(test.isShowing());
    }

    @Test
    public void removeBondDisconnectsAndReturnsToTheScan() {
        connect(alfa);
        click(shown().getView(), R.id.btnRemoveBond);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle(1);
        assertTrue(shown() instanceof BluetoothScanFragment);
        assertEquals(null, main.mBtSmartService);
    }

    @Test
    public void droppedLinkReconnectsAndLogsInAgain() {
        connect(alfa);
        BluetoothGatt dropped = alfa.gatt;
        // Reports a disconnection on the current GATT through its shadow.
        shadowOf(dropped).notifyDisconnection(alfa.address);
        PhoneHost.idle(2);
        // After two idle steps the unit has a new GATT and is logged in again. One reconnection
        // attempt is recorded, and the details screen stays.
        assertTrue(alfa.gatt != dropped && alfa.loggedIn);
        assertEquals(1, main.mConnectionAttempt);
        assertTrue(shown() instanceof DetailsDeviceFragment);
    }

    @Test
    public void backOnTheLoadingOverlayAbandonsTheConnection() {
        start();
        tapRowWithoutWaiting(list(R.id.scanListBluetoothDevice), "CANCELLO1");
        // Pressing back while the overlay is up abandons the connection: the service is cleared,
        // the scan returns and the GATT is closed.
        main.getOnBackPressedDispatcher().onBackPressed();
        PhoneHost.idle(2);
        assertEquals(null, main.mBtSmartService);
        assertTrue(shown() instanceof BluetoothScanFragment);
        assertTrue(shadowOf(alfa.gatt).isClosed());
    }

    @Test
    public void loadingOverlayClosedByTheCodeKeepsTheConnectionAndCancelledAbandonsIt() {
        start();
        tapRowWithoutWaiting(list(R.id.scanListBluetoothDevice), "CANCELLO1");
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("loading")).requireDialog().dismiss();
        PhoneHost.idle(2);
        assertTrue(shown() instanceof DetailsDeviceFragment);

        // Opening events raises the overlay again. Cancelling it, unlike dismissing it, drops the
        // service and goes back to the scan.
        shown().getView().findViewById(R.id.relativeLayoutEvents).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("loading")).requireDialog().cancel();
        PhoneHost.idle(2);
        assertEquals(null, main.mBtSmartService);
        assertTrue(shown() instanceof BluetoothScanFragment);
    }
}
