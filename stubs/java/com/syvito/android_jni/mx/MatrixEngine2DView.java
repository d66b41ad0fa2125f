/*
 * Stand-in for MatrixEngine's SDK (the native 3D engine, not available here): the layer the engine
 * draws its text on. It draws nothing here.
 */
package com.syvito.android_jni.mx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MatrixEngine2DView extends View {
    public MatrixEngine2DView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
