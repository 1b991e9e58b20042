/*
 * Tests the files screen with a configuration saved under external storage. openConfiguration
 * writes the file from the 0A01 parameters in the app's data folder, walks the browser down to it
 * and leaves the browser field on its parameter list. The tests then change values through the
 * radio and checkbox dialog and save through the toolbar menu (menu). They read the file back, or
 * use the menu to share, duplicate and delete it.
 */
package v2.app.v2apptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;

/** Browse the saved files, open a configuration, edit and save it, e-mail, duplicate, delete. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest extends AppRobolectricSupport {

    /**
     * File name in the form the browser lists configurations: unit name, version, then date and
     * time.
     */
    private static final String NAME = "ALFA_v_1_04_-_01_02_2026_-_10_00_00.xml";
    private File folder;
    private ListView browser;

    /**
     * Reads the whole file as one string, used to compare saved contents.
     */
    private String read(File file) throws Exception {
        return Utils.convertStreamToString(new FileInputStream(file));
    }

    /** A configuration as the app saves it, opened on the files screen. */
    private void openConfiguration() throws Exception {
        start();
        // Creates ALFA/Configurations and an empty Eventi folder beside it, then copies the 0A01
        // parameter file in under NAME.
        folder = new File(Environment.getExternalStorageDirectory(), "GateUnitTool/ALFA/Configurations");
        folder.mkdirs();
        new File(folder.getParentFile(), "Eventi").mkdirs();
        Utils.writeExtractedFileToDisk(new FileInputStream("data/data/v2.app.v2apptool/params/0A01.xml"), new FileOutputStream(new File(folder, NAME)));
        main.findViewById(R.id.menuFiles).performClick();
        PhoneHost.idle(1);
        browser = list(R.id.lstFileManager);
        // The root lists one unit folder, whose row starts with its name and a last-edit line.
        assertEquals(1, browser.getAdapter().getCount());
        assertTrue(rows(browser).startsWith("ALFA\nLast edit: "));
        tapRow(browser, "ALFA");
        assertTrue(rows(browser).contains("Configurations\n") && rows(browser).contains("Eventi\n"));
        tapRow(browser, "Eventi");
        // The empty Eventi folder is not opened; it gives a toast instead.
        assertEquals("No file here", ShadowToast.getTextOfLatestToast());
        tapRow(browser, "Configurations");
        tapRow(browser, NAME);
    }

    /**
     * Opens the toolbar's right menu and taps the given item in the resulting dialog.
     */
    private void menu(int item) {
        click(toolbar(), R.id.imgRight);
        click(dialog().getWindow().getDecorView(), item);
    }

    @Test
    public void configurationIsEditedSavedAndReopened() throws Exception {
        openConfiguration();
        assertTrue(rows(browser), rows(browser).contains("TCA\n10 s") && rows(browser).contains("CUS1\nCHIUSURA, APERTURA"));
        tapRow(browser, "TCA");
        RadioGroup values = dialog().findViewById(R.id.rdgParamValues);
        ((RadioButton) values.getChildAt(3)).setChecked(true);
        click(dialog().getWindow().getDecorView(), R.id.btnConfirm);
        tapRow(browser, "CUS1");
        RadioGroup boxes = dialog().findViewById(R.id.rdgParamValues);
        ((CheckBox) boxes.getChildAt(1)).setChecked(true);
        ((CheckBox) boxes.getChildAt(5)).setChecked(true);
        click(dialog().getWindow().getDecorView(), R.id.btnConfirm);
        assertTrue(rows(browser), rows(browser).contains("TCA\n20 s") && rows(browser).contains("CUS1\nSTOP, ATTESA"));

        menu(R.id.relativeLayoutFirstItem);
        String saved = read(new File(folder, NAME));
        // The first menu item saves over the same file, and both changed values appear in its XML.
        assertTrue(saved, saved.contains("idAlgoritmo=\"2\" limiti=\"5\" valore=\"3\"") && saved.contains("idAlgoritmo=\"4\" limiti=\"31\" valore=\"17\""));

        // Going back and reopening the file re-reads it from disk, so the edited values must
        // survive the round trip.
        click(toolbar(), R.id.imgLeft);
        tapRow(browser, NAME);
        assertTrue(rows(browser), rows(browser).contains("TCA\n20 s") && rows(browser).contains("CUS1\nSTOP, ATTESA"));
    }

    @Test
    public void noneAfterABitShowsNo() throws Exception {
        openConfiguration();
        tapRow(browser, "CUS1");
        RadioGroup boxes = dialog().findViewById(R.id.rdgParamValues);
        ((CheckBox) boxes.getChildAt(1)).setChecked(true);
        ((CheckBox) boxes.getChildAt(0)).setChecked(true);
        click(dialog().getWindow().getDecorView(), R.id.btnConfirm);
        assertTrue(rows(browser), rows(browser).contains("CUS1\nNO\n"));
    }

    @Test
    public void failedSaveLeavesTheFileAsItWas() throws Exception {
        openConfiguration();
        click(toolbar(), R.id.imgLeft);
        File file = new File(folder, NAME);
        // 9 is a value that has no label
        String unknown = read(file).replace("limiti=\"5\" valore=\"2\"", "limiti=\"5\" valore=\"9\"");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(unknown);
        }
        tapRow(browser, NAME);
        menu(R.id.relativeLayoutFirstItem);
        // Saving is refused with a toast, no "File saved" message shows, and the file keeps the
        // edited text byte for byte.
        assertEquals("The file could not be saved", ShadowToast.getTextOfLatestToast());
        assertFalse(PhoneHost.screen(dialog().getWindow().getDecorView()).contains("File saved"));
        assertEquals(unknown, read(file));
    }

    @Test
    public void menuSharesDuplicatesAndDeletes() throws Exception {
        openConfiguration();
        menu(R.id.relativeLayoutSecondItem);
        // The second menu item shares the file as a content URI under the provider's external
        // path.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://v2.app.v2apptool.provider/external/GateUnitTool/ALFA/Configurations/" + NAME, send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The third item is chosen twice. The copy prefixed with Copy_ matches the original, and
        // after the delete only one row is left, so the two choices leave just one copy.
        menu(R.id.relativeLayoutThirdItem);
        menu(R.id.relativeLayoutThirdItem);
        assertEquals(read(new File(folder, NAME)), read(new File(folder, "Copy_" + NAME)));

        menu(R.id.relativeLayoutFourthItem);
        // The delete confirmation uses a button with the id btnConfirmChangeCode. The original
        // file is then gone, and the browser refreshes to the copy alone.
        dialog().findViewById(R.id.btnConfirmChangeCode).performClick();
        PhoneHost.idle(1);
        assertFalse(new File(folder, NAME).exists());
        assertEquals(1, browser.getAdapter().getCount());
        assertTrue(rows(browser).startsWith("Copy_" + NAME + "\n"));
    }
}
