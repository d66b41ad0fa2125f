/*
 * Stand-in for MatrixEngine's SDK (the native 3D engine, not available here): the engine's GL
 * surface. There is no GPU: its GL10 is a no-op GL that logs each call, and the engine's GL
 * thread is the main looper.
 */
package com.syvito.android_jni.mx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

public class MatrixEngineGLView extends View {
    public static boolean DEBUG = false;
    static final String LOGCAT = "MatrixEngineGL";

    final Handler glThread = new Handler(Looper.getMainLooper());
    final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    Log.d(LOGCAT, method.getName() + " " + (args == null ? "[]" : Arrays.toString(args)));
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    return type.isPrimitive() && type != void.class ? (Object) 0 : null;
                }
            });

    public MatrixEngineGLView(Context context) {
        super(context);
    }

    public void queueEvent(Runnable r) {
        glThread.post(r);
    }
}
