/*
 * Test harness that launches the player activity on a prepared host phone and talks to its engine
 * view through the engine's command callback. The constructor installs the phone, runs an optional
 * setup step, launches the app from its launcher intent and lets the main looper run before it
 * reads the engine view and its callback, so every field is set once construction ends. The
 * getters first send a SET_INT_ARRAY that carries the command and its query arguments, then call
 * the matching getter. Time in a test moves forward only through idle.
 */
package jp.ralnetro.android.lux3dmp.mxe;

import android.content.Intent;
import android.widget.FrameLayout;

import com.syvito.android_jni.mx.MatrixEngineView;

import jp.ralnetro.android.lib.MusicSystemService;
import jp.ralnetro.android.lux3dmp.LUX3DMP;
import jp.ralnetro.android.lux3dmp.R;
import lux3dmp.host.PhoneHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * A running LUX3DMP on the host phone, with the scene's part played as the engine plays it: the
 * ExCommand handed to the engine view, SET_INT_ARRAY with the query first, then the getter.
 */
public class Scene {
    public final MusicSystemService service;
    public final ActivityController<LUX3DMP> controller;
    public final LUX3DMP activity;
    public final MatrixEngineView engineView;
    public final ExCommand exCommand;

    public Scene() {
        // With no setup step, the phone is left exactly as PhoneHost.install prepared it.
        this(null);
    }

    /** phoneSetup changes the phone after PhoneHost set it up, before LUX3DMP is launched. */
    public Scene(Runnable phoneSetup) {
        service = PhoneHost.install();
        if (phoneSetup != null) {
            phoneSetup.run();
        }
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.ralnetro.android.lux3dmp");
        controller = Robolectric.buildActivity(LUX3DMP.class, launcher).setup();
        activity = controller.get();
        // Runs main-looper work due within the next 2000 ms, so that the engine view has been
        // added to rootFrame before it is read below.
        idle(2000);
        engineView = (MatrixEngineView) ((FrameLayout) activity.findViewById(R.id.rootFrame)).getChildAt(0);
        exCommand = (ExCommand) engineView.getSetting().callback;
    }

    public static void idle(long millis) {
        // Advances the Robolectric main looper by the given time and runs the tasks that fall due
        // in that window; the value 0 runs only tasks that are already due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    void query(int cmd, int... query) {
        // With no query arguments nothing is sent, so the getter reads whatever the engine last
        // selected.
        if (query.length > 0) {
            // The command goes first and the arguments follow: query(IS_TEX_BUSY, 5) sends
            // [IS_TEX_BUSY, 5].
            int[] values = new int[query.length + 1];
            values[0] = cmd;
            System.arraycopy(query, 0, values, 1, query.length);
            exCommand.embeddedSetIntArray(engineView, MXEngineConstants.CommandConstant.SET_INT_ARRAY, values);
        }
    }

    public int state(int cmd, int... query) {
        query(cmd, query);
        int[] rslt = new int[1];
        exCommand.embeddedGetState(engineView, cmd, rslt);
        return rslt[0];
    }

    public String string(int cmd, int... query) {
        query(cmd, query);
        // The getter writes at most 1024 bytes and returns the count it wrote; a count below 0 or
        // above 1024 makes the String constructor throw, and the bytes are decoded with the
        // platform default charset.
        byte[] rslt = new byte[1024];
        return new String(rslt, 0, exCommand.embeddedGetByteString(engineView, cmd, rslt));
    }

    public float number(int cmd, int... query) {
        query(cmd, query);
        float[] rslt = new float[1];
        exCommand.embeddedGetFloat(engineView, cmd, rslt);
        return rslt[0];
    }

    public void set(int cmd, int state) {
        exCommand.embeddedSetState(engineView, cmd, state);
    }

    public void setFloat(int cmd, float value) {
        exCommand.embeddedSetFloat(engineView, cmd, value);
    }

    public void setIntArray(int cmd, int... values) {
        exCommand.embeddedSetIntArray(engineView, cmd, values);
    }

    /** SET_PLAYITEM [mode, list position, position], then the player's preparation. */
    public void play(int mode, int listPosition, int position) {
        setIntArray(MXEngineConstants.CommandConstant.SET_PLAYITEM, mode, listPosition, position);
        // Lets 20 ms of main-looper work run so that the player has handled the new item before
        // the test reads or shares it.
        idle(20);
    }
}
