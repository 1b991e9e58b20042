/*
 * Drives the configuration screen of unit alfa from start to end. Each test connects, opens the
 * parameter list read from the unit, and checks both the list rows and alfa.parameters, which
 * holds what the unit received. Edits are written through the value dialog, and going back saves a
 * file under GateUnitTool/ALFA/Configurations only after a change. Other tests cover the toolbar
 * menu (save as, share, upload, defaults), the bit values of CustomBits and the lookups of
 * SQLiteAssetHelper.
 */
package v2.app.v2apptool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** Read the configuration, edit it, save, e-mail, upload, defaults. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest extends AppRobolectricSupport {

    private ListView openParameters() {
        connect(alfa);
        // The details screen reports six parameters, the count the list below must show.
        assertEquals("6", text(shown().getView(), R.id.lblParamNumber));
        click(shown().getView(), R.id.relativeLayoutParams);
        // Two idle rounds let the read of every parameter finish before the configuration screen
        // is checked.
        PhoneHost.idle(2);
        assertTrue(shown() instanceof ControlUnitConfigurationFragment);
        return list(R.id.listParams);
    }

    private File configurations() {
        return new File(Environment.getExternalStorageDirectory(), "GateUnitTool/ALFA/Configurations");
    }

    private String saved(File file) {
        try {
            return Utils.convertStreamToString(new FileInputStream(file));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void menu(int item) {
        click(toolbar(), R.id.imgRight);
        // The toolbar's right icon opens the menu dialog, and the item is clicked inside it.
        click(dialog().getWindow().getDecorView(), item);
    }

    private void pickFile(String name) {
        AlertDialog files = (AlertDialog) dialog();
        ListView list = files.getListView();
        // Every item whose text equals the name is clicked, then the app is given one idle round.
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getItem(i).equals(name))
                list.performItemClick(list.getChildAt(i), i, i);
        PhoneHost.idle(1);
    }

    @Test
    public void parametersAreReadFromTheUnitWithLabelsAndDescriptions() {
        // Parameter 4 is set on the unit beforehand, so the value shown must come from the read
        // and not from the defaults.
        alfa.parameters.put(4, 5);
        ListView params = openParameters();
        assertEquals(6, params.getAdapter().getCount());
        String rows = rows(params);
        for (String expected : new String[]{"TCA\n60 s\nPause before the gate closes by itself", "FCH\nON", "STR\nMODE 0", "CUS1\nAPERTURA, CHIUSURA", "CUS2\nNO"})
            assertTrue(rows, rows.contains(expected));
    }

    @Test
    public void radioValueIsWrittenAndSavedOnBack() throws Exception {
        ListView params = openParameters();
        tapRow(params, "STR");
        Dialog dialog = dialog();
        RadioGroup values = dialog.findViewById(R.id.rdgParamValues);
        assertEquals("MODE 0", ((RadioButton) values.findViewById(values.getCheckedRadioButtonId())).getText().toString());
        ((RadioButton) values.getChildAt(2)).setChecked(true);
        // Picking the third radio (value 2) updates the value description at once.
        assertEquals("Condominium: a start while opening is ignored", text(dialog.getWindow().getDecorView(), R.id.lblParamValueDescription));
        click(dialog.getWindow().getDecorView(), R.id.btnConfirm);
        // After confirming, the unit holds 2 for parameter 6, the STR parameter, as the saved file
        // below shows with idParam 6.
        assertEquals(2, (int) alfa.parameters.get(6));
        assertTrue(rows(params).contains("STR\nMODE 2"));

        click(toolbar(), R.id.imgLeft);
        assertTrue(shown() instanceof DetailsDeviceFragment);
        File[] saved = configurations().listFiles();
        assertEquals(1, saved.length);
        // The automatic save on back names the file after the unit and its version.
        assertTrue(saved[0].getName(), saved[0].getName().startsWith("ALFA_v_1_04_-_"));
        assertTrue(saved(saved[0]).contains("idParam=\"6\" idProdotto=\"1\" idTipo=\"1\" idDescr=\"6\" idAlgoritmo=\"3\" limiti=\"2\" valore=\"2\""));
    }

    @Test
    public void backWithoutEditSavesNothing() {
        openParameters();
        click(toolbar(), R.id.imgLeft);
        // With no write confirmed, going back creates no saved file.
        assertFalse(configurations().exists() && configurations().list().length > 0);
    }

    @Test
    public void bitBoxesShowTheValueAndWriteTheirSum() {
        ListView params = openParameters();
        tapRow(params, "CUS1");
        RadioGroup boxes = dialog().findViewById(R.id.rdgParamValues);
        boolean[] checked = new boolean[boxes.getChildCount()];
        for (int i = 0; i < checked.length; i++)
            checked[i] = ((CheckBox) boxes.getChildAt(i)).isChecked();
        // Boxes 2 and 3 (APERTURA 2 and CHIUSURA 4) are checked because the value read is 6 = 2 +
        // 4.
        assertArrayEquals(new boolean[]{false, false, true, true, false, false}, checked);
        click(dialog().getWindow().getDecorView(), R.id.btnConfirm);
        // Confirming unchanged boxes writes their sum, 6, back to parameter 183.
        assertEquals(6, (int) alfa.parameters.get(183));

        tapRow(params, "CUS2");
        boxes = dialog().findViewById(R.id.rdgParamValues);
        ((CheckBox) boxes.getChildAt(1)).setChecked(true);
        ((CheckBox) boxes.getChildAt(4)).setChecked(true);
        // Boxes 1 (ATTESA, 1) and 4 (PAUSA, 8) are now checked; the description is that of the
        // last box checked.
        assertEquals("Output 2 is on during the pause before the automatic closing", text(dialog().getWindow().getDecorView(), R.id.lblParamValueDescription));
        click(dialog().getWindow().getDecorView(), R.id.btnConfirm);
        // 1 + 8 = 9 is written to parameter 184, and the row lists the two labels.
        assertEquals(9, (int) alfa.parameters.get(184));
        assertTrue(rows(params).contains("CUS2\nATTESA, PAUSA"));

        click(toolbar(), R.id.imgLeft);
        // limiti 31 is the sum of all the bits 1 + 2 + 4 + 8 + 16.
        assertTrue(saved(configurations().listFiles()[0]).contains("idAlgoritmo=\"4\" limiti=\"31\" valore=\"9\""));
    }

    @Test
    public void menuSavesWithANameSharesUploadsAndLoadsDefaults() {
        openParameters();
        menu(R.id.relativeLayoutFirstItem);
        AlertDialog name = (AlertDialog) dialog();
        editText(name.getWindow().getDecorView()).setText("mine");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle(1);
        // The file saved as "mine" keeps CUS1's value 6.
        assertTrue(saved(new File(configurations(), "mine.xml")).contains("valore=\"6\""));

        menu(R.id.relativeLayoutSecondItem);
        pickFile("mine.xml");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share chooser wraps ACTION_SEND with a FileProvider content URI for the saved file.
        assertEquals("content://v2.app.v2apptool.provider/external/GateUnitTool/ALFA/Configurations/mine.xml",
                send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // The unit is changed first, so uploading mine.xml must write back the saved 1 and 6.
        alfa.parameters.put(5, 0);
        alfa.parameters.put(183, 31);
        menu(R.id.relativeLayoutThirdItem);
        pickFile("mine.xml");
        PhoneHost.idle(1);
        assertEquals(1, (int) alfa.parameters.get(5));
        assertEquals(6, (int) alfa.parameters.get(183));

        // Non-default values are set so that loading the defaults visibly changes them.
        alfa.parameters.put(4, 5);
        alfa.parameters.put(184, 16);
        menu(R.id.relativeLayoutFourthItem);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle(1);
        // The defaults are 2 for parameter 4 and 0 for parameter 184.
        assertEquals(2, (int) alfa.parameters.get(4));
        assertEquals(0, (int) alfa.parameters.get(184));
    }

    @Test
    public void restoredBitsGetTheirOwnValues() {
        CustomBits[] bits = CustomBits.values();
        // All values are zeroed first, so each one below comes only from restoreBit.
        for (CustomBits bit : bits)
            bit.valore = 0;
        for (int i = 0; i < bits.length; i++)
            CustomBits.restoreBit(bits, i);
        // Index 0 gets 0 and index i gets 2^(i-1): 1, 2, 4, 8, 16.
        assertEquals(Arrays.asList(0, 1, 2, 4, 8, 16), Arrays.asList(bits[0].valore, bits[1].valore, bits[2].valore, bits[3].valore, bits[4].valore, bits[5].valore));
    }

    @Test
    public void databaseLooksValuesUpBothWays() {
        start();
        SQLiteAssetHelper db = main.mDatabase;
        db.createOrOpenDatabase(false);
        // Limit 2 keeps values 0 to 2 of algorithm 2, in value order.
        assertEquals(Arrays.asList("0 s", "5 s", "10 s"), db.getListValue(2, 2));
        assertEquals(new ArrayList<>(Arrays.asList("NO", "ATTESA", "APERTURA", "CHIUSURA", "PAUSA", "STOP")), db.getListValue(31, 4));
        assertEquals("20 s", db.loadLabelValue(2, 3));
        // The reverse lookup returns the value as text: "20 s" of algorithm 2 is "3".
        assertEquals("3", db.cercaIndiceValore("20 s", 2));
        assertEquals("2", db.cercaTipoAlgoritmo("3"));
        assertEquals("Start input mode", db.getDesc(6));
        // A value with no row gives "" rather than null.
        assertEquals("", db.loadLabelValue(2, 9));
        db.close();
    }
}
