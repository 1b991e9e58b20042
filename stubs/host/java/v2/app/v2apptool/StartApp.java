// The start command (README): the app under Robolectric as a user starts it, with two stand-in
// control units in range; prints what the screen shows and saves a screenshot under target/.
package v2.app.v2apptool;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = PhoneHost.phone();
        ControlUnitStandIn.alfa().putInRange(app);
        ControlUnitStandIn.beta().putInRange(app);
        MainFrameLayout main = PhoneHost.start(null);
        System.out.println("---- screen ----\n" + PhoneHost.screen(main.getWindow().getDecorView()) + "----------------");
        File shot = PhoneHost.screenshot(main.getWindow().getDecorView(), new File(System.getProperty("screenshots", "../screenshots"), "start.png"));
        System.out.println("screenshot: " + shot.getCanonicalPath());
    }
}
