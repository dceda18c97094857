package quaveria.reader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: shows the splash image, picks the settings profile, then SplashNavigator moves on
 * to the terms or to SDK start-up.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        AppSettings.setSettingsProfile("GoSmart");

        new Handler(Looper.getMainLooper()).postDelayed(new SplashNavigator(this, getApplicationContext()), 1500);
    }
}
