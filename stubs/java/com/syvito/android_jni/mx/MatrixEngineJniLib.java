/*
 * Stand-in for MatrixEngine's SDK (the native 3D engine, not available here): its native entry
 * points. Each logs its call; only opening and closing the content file is done for real.
 */
package com.syvito.android_jni.mx;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class MatrixEngineJniLib {
    static final String LOGCAT = "MatrixEngineJniLib";

    private final Context context;
    private boolean opened = false;

    public MatrixEngineJniLib(Context context, Object owner, MatrixEngineSetting setting) {
        this.context = context;
        log("create " + setting.filename);
    }

    private static void log(String call) {
        Log.d(LOGCAT, call);
    }

    public void setTextLayer(MatrixEngine2DView textLayer) {
        log("setTextLayer");
    }

    public void setGL(GL10 gl) {
        log("setGL");
    }

    /** Opens the content file: a path starting "/assets/" from the app's assets. */
    public void mxeOpen(String filename, Object renderer) {
        try {
            InputStream is = filename.startsWith("/assets/")
                    ? context.getAssets().open(filename.substring(8)) : new FileInputStream(filename);
            is.close();
            opened = true;
        } catch (IOException e) {
            opened = false;
        }
        log("mxeOpen " + filename + " " + opened);
    }

    public boolean mxeIsOpened() {
        return opened;
    }

    public int mxePrepare() {
        log("mxePrepare");
        return 0;
    }

    /** Runs one frame of the content; answers the wait until the next one in ms. */
    public int mxeUpdate() {
        log("mxeUpdate");
        return MatrixEngineView.FRAME_INTERVAL;
    }

    public void mxeClose() {
        log("mxeClose");
        opened = false;
    }

    public void mxeSetOptionInt(int option, int value) {
        log("mxeSetOptionInt " + option + " " + value);
    }

    public void mxeSetScalingParams(int mode, int width, int height, float scaleX, float scaleY) {
        log("mxeSetScalingParams " + mode + " " + width + " " + height + " " + scaleX + " " + scaleY);
    }

    public void mxeEventMouseDown(int mouseId) {
        log("mxeEventMouseDown " + mouseId);
    }

    public void mxeEventMouseUp(int mouseId) {
        log("mxeEventMouseUp " + mouseId);
    }

    public void mxeEventMouseMove(int x, int y, int mouseId) {
        log("mxeEventMouseMove " + x + " " + y + " " + mouseId);
    }

    public void mxeExEventWallpaperOffsetChange(float xOffset, float yOffset, float xStep, float yStep,
            int xPixel, int yPixel) {
        log("mxeExEventWallpaperOffsetChange " + xOffset + " " + yOffset + " " + xStep + " " + yStep + " "
                + xPixel + " " + yPixel);
    }

    public void onPause() {
        log("onPause");
    }

    public void onResume() {
        log("onResume");
    }

    public void resumeSounds() {
        log("resumeSounds");
    }

    public void textLayerOnEnterFrame() {
        log("textLayerOnEnterFrame");
    }

    public void textLayerOnExitFrame() {
        log("textLayerOnExitFrame");
    }
}
