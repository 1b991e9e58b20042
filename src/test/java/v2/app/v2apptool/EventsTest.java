/*
 * Follows one event log end to end. The test opens the events screen from the details of alfa and
 * checks its three rows. It then saves the log as log1 and shares it through the toolbar menu.
 * Finally it opens the saved file on the files screen and expects the same rows.
 */
package v2.app.v2apptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The event log read from the unit, saved, e-mailed, opened again on the files screen. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends AppRobolectricSupport {

    @Test
    public void eventLogIsReadSavedAndShared() {
        connect(alfa);
        click(shown().getView(), R.id.relativeLayoutEvents);
        PhoneHost.idle(2);
        assertTrue(shown() instanceof EventsHistoryFragment);
        ListView events = list(R.id.listEvents);
        assertEquals(3, events.getAdapter().getCount());
        String log = rows(events);
        // The joined rows give, for each event in order, its number, its description and " - "
        // with the gate movement.
        assertTrue(log, log.contains("01\nStart command\n - Open\n02\nPhotocells engaged\n - Closing\n03\nObstacle detected\n - Opening"));

        click(toolbar(), R.id.imgRight);
        click(dialog().getWindow().getDecorView(), R.id.relativeLayoutFirstItem);
        AlertDialog name = (AlertDialog) dialog();
        // The save dialog's text field gets the file name without an extension.
        editText(name.getWindow().getDecorView()).setText("log1");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneHost.idle(1);
        // The log lands under external storage in GateUnitTool/ALFA/Eventi, with .xml added to the
        // name.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "GateUnitTool/ALFA/Eventi/log1.xml").exists());

        click(toolbar(), R.id.imgRight);
        click(dialog().getWindow().getDecorView(), R.id.relativeLayoutSecondItem);
        ListView files = ((AlertDialog) dialog()).getListView();
        // Picks the first saved log to share. The started activity is a chooser wrapping the send
        // intent in EXTRA_INTENT.
        files.performItemClick(null, 0, 0);
        PhoneHost.idle(1);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The attachment is a content URI from the app's provider, mapping external storage onto
        // the "external" path.
        assertEquals("content://v2.app.v2apptool.provider/external/GateUnitTool/ALFA/Eventi/log1.xml", send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).toString());

        main.findViewById(R.id.menuFiles).performClick();
        PhoneHost.idle(1);
        ListView browser = list(R.id.lstFileManager);
        tapRow(browser, "ALFA");
        tapRow(browser, "Eventi");
        tapRow(browser, "log1.xml");
        // The file reopened from the files screen lists exactly the rows read from the unit.
        assertEquals(log, rows(browser));
    }
}
