/*
 * Runs a 3D scene file in an engine view that is wired to a music service. onCreate takes the
 * scene path from the intent's "file" extra, starts and binds the music service, and shows a
 * splash image. When the service connects, showLux3D swaps the splash for the engine view, no
 * sooner than two seconds after the splash appeared. The engine calls back through ExCommand, for
 * example to open the preference view, which stands in for the engine view until back is pressed.
 * An ad banner is shown unless "cwad" in the "pref" file is 1, which the purchase result handler
 * writes.
 */
package jp.ralnetro.android.lux3dmp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.syvito.android_jni.mx.MatrixEngineSetting;
import com.syvito.android_jni.mx.MatrixEngineView;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADG.AdFrameSize;

import jp.ralnetro.android.lib.MusicServiceConnector;
import jp.ralnetro.android.lib.MusicServiceConnector.MusicServiceConnectionListener;
import jp.ralnetro.android.lib.MusicSystemService;
import jp.ralnetro.android.lux3dmp.mxe.ExCommand;
import jp.ralnetro.android.lux3dmp.mxe.ExCommand.ExCommandInterface;
import jp.ralnetro.android.lux3dmp.texture.AlbumArtInjector;
import jp.ralnetro.android.lux3dmp.texture.TextureManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LUX3DMP extends FragmentActivity implements ExCommandInterface {
    static final String LOGCAT = LUX3DMP.class.getSimpleName();

    /**
     * Static, so it holds the state of the last pause or resume of any instance: true after
     * onPause, false after onResume.
     */
    public static boolean onPauseFlag = false;

    /**
     * Shared by the splash image and the engine view, so each one fills the root frame completely.
     */
    final ViewGroup.LayoutParams fillLayoutParameters = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    FrameLayout rootFrame;
    ImageView splashScreenView;
    /**
     * Wall-clock milliseconds at which the splash was added; the connection listener measures the
     * two-second minimum splash time from it.
     */
    long splashScreenStart;

    /**
     * Stays null until the music service connects and showLux3D runs, which is why onPause and
     * onResume check it first.
     */
    MatrixEngineView luxView = null;
    Preferences preferences;

    public Handler uiHandler;
    int preferencesMenuMode;
    View preferenceView;
    /**
     * Guards openPreference against adding preferenceView twice; restoreLUX and showLux3D reset
     * it.
     */
    boolean isPreferenceViewAdded = false;
    String filename;
    ExCommand exCommand;

    public MusicServiceConnector musicServiceConnector;
    private MusicServiceConnectionListener musicServiceConnectorListenerHandler;

    private ADG adg;

    // Settings Menu Button
    static final int MENU_SETTINGS = Menu.FIRST;
    // Request Code
    static final int RESULT_SETTINGS = 1;

    // *********************************************************************
    // ****************************** Activity Level
    // *****************************
    // *********************************************************************

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(LOGCAT, "onCreate LUX3DMP");

        /*
         * removes the title bar.
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras = getIntent().getExtras();

        uiHandler = new Handler(Looper.getMainLooper());

        // The fallback path is used only when the intent has no extras at all; extras without a
        // "file" key give null and the activity finishes.
        if (extras == null) {
            /* Fallback file if we had no intendedFile. */
            filename = "/assets/start.mxra";
        } else {
            filename = extras.getString("file");
        }

        if (filename == null) {
            Log.e("LUX3DMP", "mxra file not found.");
            // finish() does not return, so the preferences below are still created and bound, and
            // onDestroy can call preferences.unbindServices without a null check.
            finish();
        } else {
            setupMxe(filename);
        }

        // The preference view is inflated once here and reused every time openPreference shows it.
        preferences = new Preferences(this);
        preferenceView = preferences.getPreferenceView();
        preferences.bindServices();

    }

    /**
     * Locks portrait, installs the root layout with the splash on top, and requests the music
     * service. The engine view itself is built later in showLux3D, because it needs the connected
     * service.
     */
    private void setupMxe(String filename) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.rootlayout);
        rootFrame = (FrameLayout) findViewById(R.id.rootFrame);

        /* show the splash screen until the engine view is ready. */
        splashScreenView = new ImageView(this);
        splashScreenView.setImageResource(R.drawable.splashlux);
        splashScreenView.setScaleType(ScaleType.FIT_XY);
        rootFrame.addView(splashScreenView, fillLayoutParameters);

        splashScreenStart = System.currentTimeMillis();

        // The service is requested and then bound; the bind result arrives through
        // MusicServiceConnectionListenerHandler.
        MusicServiceConnector.startMusicSystemServiceRequest(this);

        musicServiceConnectorListenerHandler = new MusicServiceConnectionListenerHandler();
        musicServiceConnector = new MusicServiceConnector(this, musicServiceConnectorListenerHandler);
        musicServiceConnector.bindMusicSystemService();

        AlbumArtInjector.setContext(this);
    }

    class MusicServiceConnectionListenerHandler implements MusicServiceConnectionListener {

        @Override
        public void onMusicServiceDisconnected() {
            Log.d(LOGCAT, "onMusicServiceDisconnected");

        }

        @Override
        public void onMusicServiceConnected(final MusicSystemService musicSystemService) {
            Log.d(LOGCAT, "onMusicServiceConnected");

            // Keeps the splash visible for at least 2000 ms. Example: splash at t=1000 and
            // connection at t=1500 give a 1500 ms delay; a connection at t=3500 gives -500, which
            // is clamped to 0 so the engine shows at once.
            long showLuxDelay = (splashScreenStart + 2000L) - System.currentTimeMillis();
            if (showLuxDelay <= 0) {
                showLuxDelay = 0;
            }

            Runnable runShowLux3D = new Runnable() {
                @Override
                public void run() {
                    showLux3D(musicSystemService);
                }
            };

            // uiHandler is bound to the main looper, so showLux3D runs on the main thread whatever
            // thread delivers the connection callback.
            uiHandler.postDelayed(runShowLux3D, showLuxDelay);
        }

    }

    /**
     * Builds the engine settings, with ExCommand as the callback, replaces the splash with the new
     * engine view, prepares textures, and then either shows the ad or removes it according to the
     * stored purchase flag.
     */
    void showLux3D(MusicSystemService musicSystemService) {
        Log.d(LOGCAT, "showLux3D");

        isPreferenceViewAdded = false;

        MatrixEngineSetting setting = new MatrixEngineSetting();
        setting.filename = filename;

        // ExCommand receives the activity, the service and the preferences so that engine commands
        // can reach all three; notifications stay off while the activity is visible, and onStop
        // turns them back on.
        exCommand = ExCommand.getInstance(this, musicSystemService, preferences);

        exCommand.setNotificationsEnabled(false);
        Log.d(LOGCAT, "Disabling notifications.");

        setting.callback = exCommand;

        /**
         * 0 - no scaling; 1 - scale from baked size to hardcoded size; 2 -
         * scale from baked size to view/screensize
         **/
        setting.scalingMode = 2;
        // Only one touch point is passed to the engine.
        setting.maxMultiTouch = 1;
        setting.renderTextTextureResetMode = 1;

        /*
         * convert Shift-JIS to UTF-8 strings before passing them onto
         * JavaScript.
         */
        setting.convertSJIStoUTF8 = true;

        /*
         * set textMode flag to 1.
         */
        setting.textMode = 1;
        luxView = new MatrixEngineView(this, setting);

        // The splash is removed before the engine view is added in its place; TextureManager.setup
        // needs the view to exist.
        rootFrame.removeView(splashScreenView);
        rootFrame.addView(luxView, fillLayoutParameters);
        TextureManager.setup(luxView);

        // get preference valuable.
        SharedPreferences prefs = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // "cwad" is 1 only after a purchase whose state is "0" (see onActivityResult); 0 means the
        // purchase failed, and -1 means the key was never written. Example: on a fresh install id
        // is -1, so the ad branch runs.
        int id = prefs.getInt("cwad", -1);

        if (id == 1) {
            removeAd();
        } else {

            // The ad view is created and attached to the ad container in the root layout with the
            // SP frame size.
            RelativeLayout ad_container = (RelativeLayout) this.findViewById(R.id.ad_container);
            adg = new ADG(this);
            adg.setLocationId("YOUR_ADG_LOCATION_ID");
            adg.setAdFrameSize(AdFrameSize.SP);
            ad_container.addView(adg);
        }

    }

    /**
     * Stores the ad-free flag that showLux3D and Preferences.getPreferenceView read; commit writes
     * it synchronously before returning.
     */
    public void writeSharedPreferences(int value) {
        SharedPreferences prefs = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("cwad", value);
        editor.commit();
    }

    /**
     * Called after a successful purchase, or when billing reports the item as already owned; it
     * hides the ad and disables the purchase button.
     */
    public void disableAdButton() {
        removeAd();
        Button button = (Button) findViewById(R.id.addOnFree);
        button.setEnabled(false);
    }

    /**
     * Posted to uiHandler so the view change happens on the main thread, whichever thread calls
     * it.
     */
    void removeAd() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout ad_container = (RelativeLayout) findViewById(R.id.ad_container);
                ad_container.removeView(adg);

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(LOGCAT, "LUX3D onPause");

        if (this.luxView != null) {
            // Stops continuous frame rendering while paused; onResume switches back to continuous
            // rendering.
            luxView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        LUX3DMP.onPauseFlag = true;
        Log.d(LOGCAT, "onSurface onPause pauseFlag true");

        // trigger garbage collection in the background after onPause is
        // completed.

        Thread gcThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOGCAT, "onPause garbageCollect");
                System.gc();
            }
        });
        gcThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(LOGCAT, "LUX3d onResume");
        // exCommand is null until the music service has connected, so an early resume only logs.
        if (this.exCommand != null) {
            exCommand.setNotificationsEnabled(false);
            Log.d(LOGCAT, "onResume exCommand available setNotifications false");
        } else {
            Log.d(LOGCAT, "onResume exCommand not available.");
        }

        if (this.luxView != null) {
            luxView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        LUX3DMP.onPauseFlag = false;
        Log.d(LOGCAT, "onSurface pauseFlag false");
        // trigger garbage collection
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // musicServiceConnector is null when onCreate finished early without calling setupMxe.
        if (musicServiceConnector != null) {
            musicServiceConnector.unbindMusicSystemService();
        }
        preferences.unbindServices();
        Log.d(LOGCAT, "onDestroy");
    }

    /* No options menu is shown. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only MENU_SETTINGS is handled; it starts Settings with request code 0, which
        // onActivityResult does not treat as a purchase.
        switch (item.getItemId()) {
        case MENU_SETTINGS:
            Intent i = new Intent(this, Settings.class);
            startActivityForResult(i, 0);
            result = true;
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * The Activity will be now invisible, so enable notifications.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOGCAT, "onStop enable Notifications.");
        // Pairs with onResume, which turns notifications off again.
        if (exCommand != null) {
            exCommand.setNotificationsEnabled(true);
        }

    }

    // *********************************************************************
    // ****************************** Preference Level
    // *************************
    // *********************************************************************

    @Override
    public void openPreference() {
        // Puts the preference view at the engine view's index in rootFrame, so it takes the same
        // stacking position, and hides the engine view with GONE instead of removing it, so
        // restoreLUX can show it again. Example: with luxView at index 0, preferenceView goes in
        // at 0 and luxView moves to 1.
        if (this.isPreferenceViewAdded == false) {

            Log.d(LOGCAT, "adding preferenceView");
            rootFrame = (FrameLayout) findViewById(R.id.rootFrame);

            int indexOfMXView = rootFrame.indexOfChild(luxView);
            luxView.setVisibility(View.GONE);
            rootFrame.addView(preferenceView, indexOfMXView);

            // animation
            Animation a = AnimationUtils.loadAnimation(this, R.anim.preference_startup);
            preferenceView.startAnimation(a);

            this.isPreferenceViewAdded = true;
        } else {
            Log.d(LOGCAT, "openPreference added");
        }
    }

    public int getPreferencesMenuMode() {
        return this.preferencesMenuMode;
    }

    /**
     * Only stores the value; the persisted left/right choice is kept by Preferences under "id".
     */
    public void setPreferencesMenuMode(int preferencesMenuMode) {
        this.preferencesMenuMode = preferencesMenuMode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOGCAT, "onActivityResult");

        // Cancellation is checked first, so a cancelled purchase never reaches the JSON parsing.
        // Request code 1001 matches the one Preferences.excutePurchase uses.
        if (resultCode == Activity.RESULT_CANCELED) {
            /* user has pressed back-button on the inapp-screen. */
            Log.d(LOGCAT, "Cancelled.");

        } else if (requestCode == 1001) {
            /* is it our purchase callback? */
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (purchaseData != null) {

                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    // JSONObject.getString coerces a numeric field to text, so purchaseState 0
                    // becomes "0": that writes 1 and disables the ad button, and any other state
                    // writes 0.
                    String purchaseState = jo.getString("purchaseState");
                    if (!purchaseState.equals("0")) {
                        writeSharedPreferences(0);
                    } else {
                        writeSharedPreferences(1);
                        disableAdButton();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isKeyDownEventHandled = false;

        // The radio buttons are found only while preferenceView is attached to the window, so
        // finding both means the preference view is open.
        RadioButton radioLeft = (RadioButton) findViewById(R.id.radioLeft);
        RadioButton radioRight = (RadioButton) findViewById(R.id.radioRight);

        // back key closes the preference view or asks before leaving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (radioLeft != null && radioRight != null) {
                // While preferences are open, back closes them. Otherwise back asks for
                // confirmation, and Yes moves the task to the background instead of finishing it.
                this.restoreLUX();
                isKeyDownEventHandled = true;
            } else {
                // Show Dialog.
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.icon)
                        .setTitle(null)
                        .setMessage(R.string.back_confirm)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // send this app to the background.
                                moveTaskToBack(true);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // !!! do nothing.
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();

                isKeyDownEventHandled = true;
            }
        }

        // Keys other than back return false without calling super.
        return isKeyDownEventHandled;
    }

    /**
     * Reverses openPreference: removes the preference view, shows the engine view again, and
     * clears the guard flag.
     */
    private final void restoreLUX() {
        rootFrame.removeView(preferenceView);
        luxView.setVisibility(View.VISIBLE);
        this.isPreferenceViewAdded = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(LOGCAT, "onRestart");
    }

}
