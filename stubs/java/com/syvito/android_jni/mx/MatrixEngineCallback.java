/*
 * Stand-in for MatrixEngine's SDK (the native 3D engine, not available here): the callback through
 * which the engine's content asks the app for data and commands. T is the engine's host, a
 * MatrixEngineView or the wallpaper service.
 */
package com.syvito.android_jni.mx;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface MatrixEngineCallback<T> {
    void onEnterDrawFrame(T mxe, GL10 gl);

    void onExitDrawFrame(T mxe, GL10 gl);

    void onSurfaceChanged(T mxe, GL10 gl, int width, int height);

    void onSurfaceCreated(T mxe, GL10 gl, EGLConfig config);

    void contentsFinished(T mxe, int err);

    boolean embeddedGetState(T mxe, int cmd, int[] rslt);

    boolean embeddedSetState(T mxe, int cmd, int state);

    int embeddedGetByteString(T mxe, int cmd, byte[] rslt);

    boolean embeddedGetString(T mxe, int cmd, byte[][] rslt);

    boolean embeddedSetString(T mxe, int cmd, byte[] string);

    boolean embeddedGetFloat(T mxe, int cmd, float[] rslt);

    boolean embeddedSetFloat(T mxe, int cmd, float state);

    int embeddedGetFloatArray(T mxe, int cmd, float[] args);

    int embeddedGetIntArray(T mxe, int cmd, int[] args);

    int embeddedGetStringArray(T mxe, int cmd, byte[][] args);

    int embeddedSetFloatArray(T mxe, int cmd, float[] values);

    int embeddedSetIntArray(T mxe, int cmd, int[] values);

    int embeddedSetStringArray(T mxe, int cmd, byte[][] args);
}
