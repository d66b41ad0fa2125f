/*
 * Checks BitmapUtil against known pixels of a half-red, half-blue image, then the thumbnail's
 * centring. It also checks that saveBitmap writes a JPEG and that createEmptyBitmap keeps handing
 * back one 2 x 2 bitmap.
 */
package jp.ralnetro.android.lux3dmp.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest {

    /** 200 x 100, red on the left half, blue on the right. */
    static Bitmap halves() {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(100, 0, 200, 100, blue);
        return bitmap;
    }

    @Test
    public void resizeLetterboxesAndTrimCropsAroundTheCentre() {
        Bitmap resized = BitmapUtil.resize(halves(), 100, 100);
        assertEquals(100, resized.getWidth());
        // Resize keeps the aspect ratio: 200 x 100 into 100 x 100 scales to 100 x 50, centred at
        // rows 25 to 75, so row 10 lies in the black band.
        assertEquals(Color.BLACK, resized.getPixel(50, 10));
        assertEquals(Color.RED, resized.getPixel(20, 50));
        assertEquals(Color.BLUE, resized.getPixel(80, 50));
        assertNull(BitmapUtil.resize(null, 100, 100));

        Bitmap trimmed = BitmapUtil.trim(halves(), 100, 100);
        // Trim cuts out the centre 100 x 100, source columns 50 to 150, so columns below 50 are
        // red and the rest are blue.
        assertEquals(Color.RED, trimmed.getPixel(10, 0));
        assertEquals(Color.BLUE, trimmed.getPixel(90, 99));
        assertNull(BitmapUtil.trim(null, 100, 100));
    }

    @Test
    public void thumbnailCentresASquareAndSaveWritesAJpeg() throws Exception {
        Bitmap green = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        Bitmap thumbnail = BitmapUtil.createModifiedThumbnail(green, 100, 80, 60);
        // The 10 x 10 source is drawn as a 60 square centred in 100 x 80, spanning x 20 to 80 and
        // y 10 to 70; everything outside it stays transparent.
        assertEquals(Color.GREEN, thumbnail.getPixel(50, 40));
        assertEquals(Color.GREEN, thumbnail.getPixel(21, 11));
        assertEquals(0, Color.alpha(thumbnail.getPixel(10, 40)));
        assertEquals(0, Color.alpha(thumbnail.getPixel(50, 5)));

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.jpg");
        BitmapUtil.saveBitmap(green, file.getPath());
        FileInputStream in = new FileInputStream(file);
        // Every JPEG file starts with the start-of-image marker FF D8.
        assertEquals(0xFF, in.read());
        assertEquals(0xD8, in.read());
        in.close();

        Bitmap empty = BitmapUtil.createEmptyBitmap();
        assertSame(empty, BitmapUtil.createEmptyBitmap());
        assertEquals(2, empty.getWidth());
        assertEquals(2, empty.getHeight());
    }
}
