/*
 * Covers the app's start and its screens outside a connection. The tests check the scan list and
 * its last-connection lines, the splash hand-off and rescans, including one with Bluetooth
 * switched off. They also cover the Bluetooth and storage permission prompts, the language setting
 * kept across a restart, the bottom menu, and reading the first entry of a zip through Utils.
 */
package v2.app.v2apptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The start, the scan and the settings; the bottom menu. */
@RunWith(RobolectricTestRunner.class)
public class StartScanSettingsTest extends AppRobolectricSupport {

    @Test
    public void startShowsTheScanOfTheUnitsInRange() {
        // Two more devices advertise besides the units already in range, yet the list still holds
        // just two rows, CANCELLO1 and GARAGE2.
        ControlUnitStandIn.advertise(app, "11:22:33:44:55:66", "OTHERBRAND");
        ControlUnitStandIn.advertise(app, "8C:14:7D:80:00:09", "V2_GO_1");
        start();
        assertTrue(shown() instanceof BluetoothScanFragment);
        assertEquals("Control units", text(toolbar(), R.id.lblTitleToolbar));
        ListView list = list(R.id.scanListBluetoothDevice);
        assertEquals(2, list.getAdapter().getCount());
        String rows = row(list, 0) + row(list, 1);
        // With no saved connection, each row shows "---" as its last connection.
        assertTrue(rows, rows.contains("CANCELLO1") && rows.contains("GARAGE2") && rows.contains("Last connection: ---"));
        assertTrue(screen().contains("Files"));
    }

    @Test
    public void splashLeftAndReopenedOpensTheAppOnce() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        PhoneHost.idle(1);
        // While the splash is stopped, no activity is launched, even after three idle steps.
        splash.pause().stop();
        PhoneHost.idle(3);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Once the splash is restarted and resumed, exactly one activity is launched; the second
        // query finds none.
        splash.restart().resume();
        PhoneHost.idle(3);
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void eachRowShowsItsOwnLastConnection() throws Exception {
        // devices.dev in the app's data folder holds address=date lines for last connections.
        File devices = new File("data/data/v2.app.v2apptool/GateUnitTool/devices.dev");
        devices.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(devices)) {
            writer.write("8C:14:7D:80:00:01=01/02/2026 10:00\n");
        }
        try {
            start();
            ListView list = list(R.id.scanListBluetoothDevice);
            for (int i = 0; i < 2; i++)
                assertTrue(row(list, i), row(list, i).contains(row(list, i).contains("CANCELLO1") ? "Last connection: 01/02/2026 10:00" : "Last connection: \n"));
        } finally {
            // The file is removed even if an assertion fails.
            devices.delete();
        }
    }

    @Test
    public void refreshScansAgain() {
        start();
        // A new unit starts advertising after the first scan, and one refresh brings the count
        // from 2 to 3.
        ControlUnitStandIn.advertise(app, "8C:14:7D:80:00:03", "NEWGATE");
        toolbar().findViewById(R.id.imgRight).performClick();
        PhoneHost.idle(4);
        assertEquals(3, list(R.id.scanListBluetoothDevice).getAdapter().getCount());

        // Bluetooth switched off during a scan: the next scan still runs
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        toolbar().findViewById(R.id.imgRight).performClick();
        // The adapter goes off during the scan and on again after it. The refresh that follows
        // must still add the newly advertising unit.
        shadowOf(adapter).setEnabled(false);
        PhoneHost.idle(4);
        shadowOf(adapter).setEnabled(true);
        ControlUnitStandIn.advertise(app, "8C:14:7D:80:00:04", "NEWGATE2");
        toolbar().findViewById(R.id.imgRight).performClick();
        PhoneHost.idle(4);
        assertEquals(4, list(R.id.scanListBluetoothDevice).getAdapter().getCount());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        // With Bluetooth off at launch, the app asks the system to enable it.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        start();
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
    }

    @Test
    public void readStorageGrantedGoesOnToTheScanWhenLocationIsHeld() {
        // Without read storage permission, the scan list stays empty.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        assertEquals(0, list(R.id.scanListBluetoothDevice).getAdapter().getCount());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        BluetoothScanFragment scan = shown();
        // Request code 0 with a grant lets the scan run, and both units appear.
        scan.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        PhoneHost.idle(4);
        assertEquals(2, list(R.id.scanListBluetoothDevice).getAdapter().getCount());
    }

    @Test
    public void writeStorageDeniedGoesOnToTheScanWhenAccountsAreHeld() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        BluetoothScanFragment scan = shown();
        // Request code 1 with a denial shows an explanation dialog. Its positive button lets the
        // scan go on.
        scan.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle(4);
        assertEquals(2, list(R.id.scanListBluetoothDevice).getAdapter().getCount());
    }

    @Test
    public void languageChangesEveryTextAndIsKept() {
        start();
        main.findViewById(R.id.menuSettings).performClick();
        PhoneHost.idle(1);
        assertTrue(shown() instanceof SettingsFragment);
        click(main.getWindow().getDecorView(), R.id.relativeLayoutSettings);
        // Picking Italiano redraws the current screen's texts at once.
        tapRow(list(R.id.lstLanguages), "Italiano");
        assertEquals("Impostazioni", text(toolbar(), R.id.lblTitleToolbar));
        assertTrue(screen().contains("Centrali"));
        main.finish();
        // After the activity is finished and started again, the chosen language is still applied.
        start();
        assertEquals("Centrali", text(toolbar(), R.id.lblTitleToolbar));
        assertTrue(screen().contains("Centrali nelle vicinanze"));
    }

    @Test
    public void bottomMenuSwitchesScreens() {
        start();
        main.findViewById(R.id.menuFiles).performClick();
        PhoneHost.idle(1);
        assertTrue(shown() instanceof FileManagerFragment);
        main.findViewById(R.id.menuScan).performClick();
        PhoneHost.idle(1);
        assertTrue(shown() instanceof BluetoothScanFragment);
    }

    @Test
    public void zipAssetIsReadFromItsEntry() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("a.xml"));
            zip.write("<ctrl/>".getBytes());
        }
        // getFileFromZip hands back a stream positioned on the first entry, so copying it yields
        // that entry's bytes.
        ZipInputStream entry = Utils.getFileFromZip(new ByteArrayInputStream(bytes.toByteArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.writeExtractedFileToDisk(entry, out);
        assertEquals("<ctrl/>", out.toString());
        ByteArrayOutputStream empty = new ByteArrayOutputStream();
        new ZipOutputStream(empty).close();
        // A zip with no entries gives null.
        assertNull(Utils.getFileFromZip(new ByteArrayInputStream(empty.toByteArray())));
    }
}
