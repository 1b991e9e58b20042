package v2.app.v2apptool;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;

/**
 * Shows a full-screen background chosen for tablet or phone, then opens MainFrameLayout after 3
 * seconds.
 */
public class SplashScreenActivity extends Activity
{
    // The 3 seconds of the splash screen: stopped when it is left, started again when it is back
    private CountDownTimer mTimer;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        Drawable wallpaper;
        // Controllo se tablet o smartphone
        if(getResources().getConfiguration().smallestScreenWidthDp >= 600) // TABLET
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); // Setto landscape per SPLASHSCREEN
            wallpaper = getResources().getDrawable(R.drawable.v2apptool_sfondo_tablet); // metto lo sfondo
        }
        else
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);// Setto portrait per SPLASHSCREEN
            wallpaper = getResources().getDrawable(R.drawable.v2apptool_sfondo); // metto lo sfondo
        }
        ImageView img = findViewById(R.id.imgFoto); // Oggetto img
        img.setImageDrawable(wallpaper); // Setto la img perr il logoo iniziale
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    protected void onStart()
    {
        super.onStart();
        // The tick interval equals the total time, so all the work happens in onFinish.
        mTimer = new CountDownTimer(3000, 3000)
        {
            public void onTick(long millisUntilFinished) {}
            public void onFinish()
            {
                // The "activity" extra tells MainFrameLayout which screen to open first; finish()
                // keeps the splash screen out of the back stack.
                Intent myIntent = new Intent(SplashScreenActivity.this, MainFrameLayout.class).putExtra("activity", "scan");
                startActivity(myIntent);
                finish();
            }
        }.start();
    }

    protected void onStop()
    {
        super.onStop();
        mTimer.cancel();
    }
}
