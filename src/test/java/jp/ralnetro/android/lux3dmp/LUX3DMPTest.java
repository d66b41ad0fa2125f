/*
 * Launches the LUX3DMP activity under Robolectric after PhoneHost.install. The launcher case
 * checks that a splash image comes first and the music service is started, then that after two
 * seconds on the main looper the frame holds only the engine view, wired to the activity's
 * exCommand, with an ad view in its container. The second case gives an intent with extras but no
 * file and expects an error log and a finishing activity.
 */
package jp.ralnetro.android.lux3dmp;

import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.socdm.d.adgeneration.ADG;
import com.syvito.android_jni.mx.MatrixEngineView;

import jp.ralnetro.android.lib.MusicSystemService;
import lux3dmp.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LUX3DMPTest {

    @Test
    public void launcherShowsSplashThenEngineViewWithExCommandAndAd() {
        PhoneHost.install();
        // Starts from the package's own launcher intent rather than a plain component intent,
        // unlike the second test.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.ralnetro.android.lux3dmp");
        LUX3DMP activity = Robolectric.buildActivity(LUX3DMP.class, launcher).setup().get();
        FrameLayout rootFrame = (FrameLayout) activity.findViewById(R.id.rootFrame);
        assertTrue(rootFrame.getChildAt(0) instanceof ImageView);
        assertEquals(MusicSystemService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // Two seconds on the main looper is enough for the splash to be replaced.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);

        assertEquals(1, rootFrame.getChildCount());
        MatrixEngineView engineView = (MatrixEngineView) rootFrame.getChildAt(0);
        // The view's setting holds the activity's own exCommand instance as its callback.
        assertSame(activity.exCommand, engineView.getSetting().callback);
        RelativeLayout adContainer = (RelativeLayout) activity.findViewById(R.id.ad_container);
        assertTrue(adContainer.getChildAt(0) instanceof ADG);
    }

    @Test
    public void intentWithExtrasButNoFileLogsAndFinishes() {
        PhoneHost.install();
        // An extra without a file is enough to end the activity during create.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LUX3DMP.class).putExtra("scene", 1);
        LUX3DMP activity = Robolectric.buildActivity(LUX3DMP.class, intent).create().get();
        assertTrue(activity.isFinishing());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LUX3DMP")) {
            logged |= item.type == android.util.Log.ERROR && item.msg.equals("mxra file not found.");
        }
        assertTrue(logged);
    }
}
