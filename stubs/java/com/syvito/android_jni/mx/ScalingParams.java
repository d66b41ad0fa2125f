/*
 * Stand-in for MatrixEngine's SDK (the native 3D engine, not available here): the scale from the
 * content's stage size to the size it is shown at.
 */
package com.syvito.android_jni.mx;

public class ScalingParams {
    public float scaleX = 1;
    public float scaleY = 1;

    /** Mode 1 scales to the fixed size, mode 2 to the view size, any other mode not at all. */
    public ScalingParams calcParams(int mode, int stageW, int stageH, int viewW, int viewH, int fixedW, int fixedH) {
        scaleX = 1;
        scaleY = 1;
        if (mode == 1) {
            scaleX = (float) fixedW / stageW;
            scaleY = (float) fixedH / stageH;
        } else if (mode == 2) {
            scaleX = (float) viewW / stageW;
            scaleY = (float) viewH / stageH;
        }
        return this;
    }
}
