/*
 * Stand-in for MatrixEngine's SDK (the native 3D engine, not available here): the OpenGL ES 2.0
 * surface that a MatrixEngineView holds as its first child.
 */
package com.syvito.android_jni.mx;

import android.content.Context;

public class MatrixEngineGLView2_0 extends MatrixEngineGLView {
    public MatrixEngineGLView2_0(Context context) {
        super(context);
    }
}
