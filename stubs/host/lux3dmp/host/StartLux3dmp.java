/*
 * The start (host part, Robolectric stands in for the phone): launches LUX3DMP with its launcher
 * intent on the phone of PhoneHost, lets the 2 s splash pass, prints the app's log and saves a
 * screenshot of the window to target/lux3dmp-start.png. Run: see README.
 */
package lux3dmp.host;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import jp.ralnetro.android.lux3dmp.LUX3DMP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLux3dmp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        PhoneHost.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LUX3DMP activity = Robolectric.buildActivity(LUX3DMP.class, launcher).setup().get();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        FileOutputStream out = new FileOutputStream("target/lux3dmp-start.png");
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/lux3dmp-start.png");
    }
}
