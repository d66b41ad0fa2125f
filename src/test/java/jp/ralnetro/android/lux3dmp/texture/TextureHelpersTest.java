/*
 * Counts uploads for a texture id by the glBindTexture lines logged under MatrixEngineGL, giving
 * each call its own id because the log only grows. assignTexture uploads at once and uploads
 * nothing for a null bitmap. The async, trim and resize variants upload once, but only after the
 * test thread pumps Scene.idle. Only the resize call passed true recycles the source, so it runs
 * last.
 */
package jp.ralnetro.android.lux3dmp.texture;

import android.graphics.Bitmap;

import jp.ralnetro.android.lux3dmp.mxe.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** TextureManager's uploads to the engine view that LUX3DMP set it up with. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureHelpersTest {

    static int uploads(int texture) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MatrixEngineGL")) {
            // 3553 is GL_TEXTURE_2D, so each matching line is one bind of that texture id.
            if (item.msg.equals("glBindTexture [3553, " + texture + "]")) {
                count++;
            }
        }
        return count;
    }

    /** Lets the helper's thread finish, then runs what it queued on the engine's GL thread. */
    static boolean uploadedOffThread(int texture) throws InterruptedException {
        // Polls up to 1000 times at 5 ms, about 5 s in all, running the queued GL work each round.
        // Requiring exactly one upload also fails on a duplicate upload.
        for (int i = 0; i < 1000 && uploads(texture) == 0; i++) {
            Thread.sleep(5);
            Scene.idle(0);
        }
        return uploads(texture) == 1;
    }

    @Test
    public void uploadsOnTheCallingThreadOrQueuedOnTheGLThread() throws Exception {
        new Scene();
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        TextureManager.assignTexture(source, 901);
        assertTrue(uploads(901) == 1);
        TextureManager.assignTexture(null, 902);
        assertTrue(uploads(902) == 0);

        TextureManager.assignTextureAsync(source, 903);
        assertTrue(uploadedOffThread(903));
        assertFalse(source.isRecycled());
        TextureManager.assignTextureWithTrim(source, 64, 64, 904, false);
        assertTrue(uploadedOffThread(904));
        assertFalse(source.isRecycled());
        TextureManager.assignTextureWithResize(source, 64, 64, 905, true);
        assertTrue(uploadedOffThread(905));
        assertTrue(source.isRecycled());
    }
}
