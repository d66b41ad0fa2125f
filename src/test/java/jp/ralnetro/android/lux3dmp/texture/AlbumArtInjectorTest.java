/*
 * Runs AlbumArtInjector.renderText on fresh 256 x 256 textures and reads the fitted label back
 * from the injector's own debug log. It then compares drawn pixels to show that a null title and
 * artist give the same image as the strings No Title and No Artist.
 */
package jp.ralnetro.android.lux3dmp.texture;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The labels drawn on the default texture: long names cut with "...", missing ones replaced. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtInjectorTest {

    /**
     * Walks the log from newest to oldest, so after a renderText call it yields the last label
     * that call fitted. It gives null when no line matches.
     */
    static String lastFittedLabel() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AlbumArtInjector");
        String prefix = "fitLabel adjustments complete : ";
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith(prefix)) {
                return logs.get(i).msg.substring(prefix.length());
            }
        }
        return null;
    }

    static Bitmap texture() {
        return Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void labelsAreFittedOrReplaced() {
        AlbumArtInjector.renderText(texture(), "Blue Skies", "Aria", -1);
        assertEquals("Aria", lastFittedLabel());
        String longName = "The Very Long Name Of An Artist Who Plays Every Instrument In The Band";
        AlbumArtInjector.renderText(texture(), "Blue Skies", longName, -1);
        String fitted = lastFittedLabel();
        assertTrue(fitted.endsWith("..."));
        // The 70-character name must be cut to at most 34 characters plus the three dots.
        assertTrue(fitted.length() <= 34 + 3);
        assertTrue(longName.startsWith(fitted.substring(0, fitted.length() - 3)));

        Bitmap missing = texture();
        AlbumArtInjector.renderText(missing, null, null, -1);
        Bitmap placeholders = texture();
        AlbumArtInjector.renderText(placeholders, "No Title", "No Artist", -1);
        assertTrue(missing.sameAs(placeholders));
        // Rules out a trivial match: rendering with the placeholders changes pixels from a blank
        // texture.
        assertTrue(!missing.sameAs(texture()));
    }
}
