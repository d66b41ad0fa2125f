/*
 * Activity that builds a Preferences object, shows its view as the whole screen and binds its
 * services for as long as the activity lives.
 */
package jp.ralnetro.android.lux3dmp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * Settings screen opened from LUX3DMP's options menu; it shows the preference panel.
 */
public class Settings extends FragmentActivity {
    static final String LOGCAT = Settings.class.getSimpleName();
    Preferences preferences;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(LOGCAT, "onCreate Settings");
        preferences = new Preferences(this);
        setContentView(preferences.getPreferenceView());
        preferences.bindServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the bindServices call made in onCreate, so the binding ends with the screen.
        preferences.unbindServices();
    }
}
