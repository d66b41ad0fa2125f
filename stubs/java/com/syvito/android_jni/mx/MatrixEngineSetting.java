/*
 * Stand-in for MatrixEngine's SDK (the native 3D engine, not available here): the settings an
 * app hands to a MatrixEngineView or MatrixEngineWallpaperService.
 */
package com.syvito.android_jni.mx;

public class MatrixEngineSetting {
    public String filename;
    /** Raw, so that callbacks typed for a view and for the wallpaper service both fit. */
    @SuppressWarnings("rawtypes")
    public MatrixEngineCallback callback;
    public int scalingMode;
    public int maxMultiTouch = 1;
    public int renderTextTextureResetMode;
    public boolean convertSJIStoUTF8;
    public int textMode;
    public boolean translucent;
    public int textureRestoreMode;
}
