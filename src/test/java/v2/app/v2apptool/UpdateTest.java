/*
 * Tests the firmware update of alfa from its details screen. startUpdate marks the network as
 * Wi-Fi, connects, checks that version 1.05 is offered and starts sending. At that point the unit
 * is in bootloader mode and a backup file exists. The tests then let the update finish, cancel it,
 * start with a backup already on disk, or edit the firmware file so the unit refuses a record, and
 * check the unit's version and the backup afterwards.
 */
package v2.app.v2apptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;

/** The firmware update of the control unit, to the end or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppRobolectricSupport {

    /**
     * Backup of the firmware being sent. It exists while an update is under way, and the tests
     * check whether it is kept or removed.
     */
    private final File backup = new File("data/data/v2.app.v2apptool/firmware/ALFA.bak");

    private Dialog startUpdate() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Gives the active network the Wi-Fi transport before connecting; the details then offer
        // Firmware 1.05.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        connect(alfa);
        assertEquals("Firmware 1.05", text(shown().getView(), R.id.lblUpdate));
        click(shown().getView(), R.id.relativeLayoutUpdate);
        Dialog update = dialog();
        assertEquals("New version: 1.05", text(update.getWindow().getDecorView(), R.id.lblNewVersion));
        update.findViewById(R.id.btnUpdateControlUnit).performClick();
        PhoneHost.idle(1);
        assertEquals("Sending the firmware", text(update.getWindow().getDecorView(), R.id.lblUpdatePhase));
        // After one idle step the unit is in bootloader mode and the backup has been written.
        assertTrue(alfa.bootloader && backup.exists());
        return update;
    }

    @Test
    public void updateRunsToTheNewVersion() {
        Dialog update = startUpdate();
        // Five idle steps take the update to the restart phase at 100 %. The unit then reports
        // 1.05 and the backup is deleted.
        PhoneHost.idle(5);
        assertEquals("Restarting the control unit", text(update.getWindow().getDecorView(), R.id.lblUpdatePhase));
        assertEquals("100 %", text(update.getWindow().getDecorView(), R.id.lblPercentageUpdate));
        assertEquals("1.05", alfa.version);
        assertFalse(backup.exists());
        click(update.getWindow().getDecorView(), R.id.lblCancel);
        // Closing the dialog after success hides the update row.
        assertEquals(View.GONE, shown().getView().findViewById(R.id.relativeLayoutUpdate).getVisibility());
    }

    @Test
    public void cancelResetsTheUnitAndKeepsTheBackup() {
        Dialog update = startUpdate();
        // Cancelling mid-send takes the unit out of the bootloader and keeps 1.04. The backup
        // stays, and a reconnect still offers the update.
        click(update.getWindow().getDecorView(), R.id.lblCancel);
        PhoneHost.idle(2);
        assertFalse(alfa.bootloader);
        assertEquals("1.04", alfa.version);
        assertTrue(backup.exists());

        click(toolbar(), R.id.imgLeft);
        tapRow(list(R.id.scanListBluetoothDevice), "CANCELLO1");
        PhoneHost.idle(2);
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.relativeLayoutUpdate).getVisibility());
    }

    @Test
    public void leftBackupIsOfferedWithItsFileVersion() throws Exception {
        // The unit already reports 1.05, and a copy of ALFA105.v2f is placed as the backup before
        // the tap. The update row then shows the backup's firmware version, and the gate test
        // label is normal.
        alfa.version = "1.05";
        start();
        Utils.writeExtractedFileToDisk(new FileInputStream(new File(backup.getParent(), "ALFA105.v2f")), new FileOutputStream(backup));
        tapRow(list(R.id.scanListBluetoothDevice), "CANCELLO1");
        PhoneHost.idle(2);
        View details = shown().getView();
        assertEquals("Firmware 1.05", text(details, R.id.lblUpdate));
        assertEquals("Gate test", text(details, R.id.lblGateTest));
    }

    @Test
    public void refusedRecordStopsTheUpdateAndResetsTheUnit() throws Exception {
        start();
        File firmware = new File(backup.getParent(), "ALFA105.v2f");
        String records = Utils.convertStreamToString(new FileInputStream(firmware));
        try (FileWriter writer = new FileWriter(firmware)) {
            // Changes one record in the firmware file, which is read after start(). main is
            // finished before startUpdate connects again.
            writer.write(records.replace("F0F1F2F3F4", "F0F1F2F3F5"));
        }
        main.finish();
        startUpdate();
        PhoneHost.idle(5);
        // The refused record ends the update with a toast, takes the unit out of the bootloader
        // and leaves its version at 1.04.
        assertEquals("The control unit refused the firmware", ShadowToast.getTextOfLatestToast());
        assertFalse(alfa.bootloader);
        assertEquals("1.04", alfa.version);
    }
}
