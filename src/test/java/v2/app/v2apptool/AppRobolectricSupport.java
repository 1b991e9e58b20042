package v2.app.v2apptool;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/** What the tests share: the phone, the two units in range, and a user's taps. */
abstract class AppRobolectricSupport {

    Application app;
    ControlUnitStandIn alfa, beta;
    MainFrameLayout main;

    @Before
    public void phone() throws Exception {
        // Files written by an earlier test are removed so each test starts from a fresh phone.
        delete(new File("data"));
        // FileProvider keeps the external storage folder of the first test; each test has its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        app = PhoneHost.phone();
        alfa = ControlUnitStandIn.alfa().putInRange(app);
        beta = ControlUnitStandIn.beta().putInRange(app);
    }

    static void delete(File file) {
        // Children are deleted first because File.delete fails on a folder that is not empty; a
        // plain file has null listFiles and is deleted directly.
        File[] files = file.listFiles();
        if (files != null)
            for (File f : files)
                delete(f);
        file.delete();
    }

    MainFrameLayout start() {
        main = PhoneHost.start(null);
        return main;
    }

    /** Starts the app and taps the unit's row on the scan screen. */
    MainFrameLayout connect(ControlUnitStandIn unit) {
        start();
        // The unit's row is found by its module name among the scan results.
        tapRow(list(R.id.scanListBluetoothDevice), unit.moduleName);
        // Two idle rounds let the connection and the login replies run.
        PhoneHost.idle(2);
        return main;
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T shown() {
        // The fragment currently placed in frame_layout; the caller's variable fixes T, and a
        // wrong type fails only where it is used.
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    ListView list(int id) {
        ListView list = main.findViewById(id);
        assertNotNull(list);
        return list;
    }

    String row(ListView list, int position) {
        // Each call builds a fresh row view from the adapter and returns its visible text, so the
        // text reflects the adapter's current data.
        return PhoneHost.screen(list.getAdapter().getView(position, null, list));
    }

    String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.append(row(list, i));
        return rows.toString();
    }

    void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (row(list, i).contains(text)) {
                // Only the first row containing the text is clicked.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                PhoneHost.idle(1);
                return;
            }
        // A missing row fails the test with the whole list's text, to show what was on screen.
        fail("no row with " + text + " in\n" + PhoneHost.screen(list));
    }

    void click(View root, int id) {
        root.findViewById(id).performClick();
        PhoneHost.idle(1);
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    View toolbar() {
        return main.getSupportActionBar().getCustomView();
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static EditText editText(View view) {
        // Depth-first search: the first EditText in child order is returned, or null when there is
        // none.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    String screen() {
        return PhoneHost.screen(main.getWindow().getDecorView());
    }
}
