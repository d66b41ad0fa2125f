/*
 * Sets the GL view's static DEBUG flag according to whether the installed app is marked
 * debuggable. If the package cannot be found, it counts as not debuggable.
 */
package com.syvito.android_jni.mx;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** duties for Android with matrixengine */
public class MxUtil {
    protected static void setDebugConfigs(Context context) {
    	final boolean bDebug = isDebuggable(context);
    	
    	MatrixEngineGLView.DEBUG = bDebug;
    }
    protected static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;
    
        PackageManager pm = ctx.getPackageManager();
        ApplicationInfo appinfo = new ApplicationInfo();
        try {
            appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return debuggable;
        }
        // FLAG_DEBUGGABLE reflects android:debuggable in the manifest.
        debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
    
        return debuggable;
    }
}
