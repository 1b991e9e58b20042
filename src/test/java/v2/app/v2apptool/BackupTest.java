/*
 * Checks that a configuration file opened through the "pathFile" extra is copied to the Drive
 * backup. In these tests the copy appears under the app's files/drive folder with the same
 * relative path. Each test starts signed out, writes a small XML under external storage, and
 * answers the sign-in activity by hand. waitFor polls the main looper until the copy appears or
 * the wait runs out.
 */
package v2.app.v2apptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

/** A saved file backed up in the signed-in account's Drive. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest extends AppRobolectricSupport {

    @Before
    public void signedOut() {
        // Signed out, the first start has to ask for sign-in.
        SignInStandIn.signOut(app);
    }

    private File saved(String path) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("<ctrl name=\"ALFA\" />\n");
        }
        return file;
    }

    private File drive(String path) {
        return new File(app.getFilesDir(), "drive/" + path);
    }

    private void waitFor(File file) throws Exception {
        // At most 100 rounds of about 20 ms each, roughly two seconds. The wait does not fail by
        // itself: a missing file is left for the test's assertion.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the final round queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerSignIn(int result, Intent answer) {
        Intent signIn = shadowOf(main).getNextStartedActivity();
        // The activity started for sign-in receives the result the test chooses.
        shadowOf(main).receiveResult(signIn, result, answer);
    }

    @Test
    public void fileIsBackedUpAfterSignInThenWithoutAsking() throws Exception {
        String path = "GateUnitTool/ALFA/Configurations/mine.xml";
        Intent extras = new Intent().putExtra("pathFile", saved(path).getAbsolutePath());
        main = PhoneHost.start(extras);
        // Accepting sign-in lets the pending backup go ahead.
        answerSignIn(Activity.RESULT_OK, SignInStandIn.accept(app));
        waitFor(drive(path));
        assertEquals("<ctrl name=\"ALFA\" />\n", Utils.convertStreamToString(new FileInputStream(drive(path))));

        // The copy is removed so the second start must back the file up again.
        assertTrue(drive(path).delete());
        main.finish();
        main = PhoneHost.start(extras);
        // A signed-in start must not launch any activity with "SignIn" in its class name.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
            assertFalse(started.toString(), started.getComponent().getClassName().contains("SignIn"));
        waitFor(drive(path));
        assertTrue(drive(path).exists());
    }

    @Test
    public void refusedSignInOrFileOutsideTheAppFolderBacksUpNothing() throws Exception {
        String path = "GateUnitTool/ALFA/Configurations/mine.xml";
        main = PhoneHost.start(new Intent().putExtra("pathFile", saved(path).getAbsolutePath()));
        // A cancelled sign-in must leave no copy after the wait.
        answerSignIn(Activity.RESULT_CANCELED, new Intent());
        waitFor(drive(path));
        assertFalse(drive(path).exists());

        SignInStandIn.accept(app);
        // Signed in now, but the file is outside GateUnitTool.
        main = PhoneHost.start(new Intent().putExtra("pathFile", saved("Other/mine.xml").getAbsolutePath()));
        waitFor(drive("Other/mine.xml"));
        // No drive folder at all, so nothing was backed up for this file.
        assertFalse(new File(app.getFilesDir(), "drive").exists());
    }
}
