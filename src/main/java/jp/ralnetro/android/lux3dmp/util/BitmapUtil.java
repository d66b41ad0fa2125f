/*
 * Bitmap helpers. resize fits the whole source inside a black width×height canvas, and trim scales
 * the source to cover the canvas and lets the overflow be clipped. createModifiedThumbnail centers
 * the source in a box of about thsize within a transparent canvas. A 2×2 empty bitmap is cached in
 * a static, and saveBitmap writes JPEG files.
 */
package jp.ralnetro.android.lux3dmp.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmapを作るユーティリティクラス
 *
 */
public class BitmapUtil {
	
    /**
     * Created lazily by createEmptyBitmap and then shared; every caller gets this same instance,
     * so recycling it would affect all of them.
     */
    private static Bitmap sBlankBmp = null;    
    
    /**
     * 渡されたBitmapをwidthとheightの中身を変えずにリサイズする
     * @param srcBmp 対象のBitmap
     * @param width 横幅
     * @param height 縦幅
     * @return 完成したビットマップ(対象ビットマップがnullだった場合はnullが返る)
     */
    public static Bitmap resize(final Bitmap srcBmp, final int width, final int height) {
        Bitmap newBmp = null;

        if (srcBmp == null) {
            Log.d("BitmapUtil", "srcBmp is null");
            newBmp = null;
        } else {            	
            final int src_w = srcBmp.getWidth();
            final int src_h = srcBmp.getHeight();
            float scale;

            // The smaller ratio wins so that the whole source fits. Example: 200×100 into 64×64
            // gives min(0.32, 0.64) = 0.32, so w = 64 and h = 32.
            scale = Math.min((float)width/(float)src_w, (float)height/(float)src_h);

            int w = (int)(src_w * scale); 
            int h = (int)(src_h * scale);

            try {
            	// RGB_565 has no alpha, so the bars around the image are opaque black from the
            	// fill below.
            	newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                if (newBmp == null) {
                	newBmp = null;
                } else {
                	final Canvas c = new Canvas(newBmp);
                	final Paint p = new Paint();
                    
                	p.setColor(android.graphics.Color.argb(0xFF, 0x00, 0x00, 0x00));
	               	final Rect clearRect = new Rect(0, 0, width, height);
	               	c.drawRect(clearRect, p);            	
	               	
                    // Centers the scaled image; in the example offs_x = 0 and offs_y = 16, giving
                    // the rect (0, 16, 64, 48). Halving truncates, so an odd leftover goes to the
                    // image, which can stretch it by one pixel.
                    final int offs_x = (width - w) / 2;
                    final int offs_y = (height - h) / 2;	            	                        
                    final RectF scaleRect = new RectF(offs_x, offs_y, width - offs_x, height - offs_y);
                                                				
                	c.drawBitmap(srcBmp, null, scaleRect, null);
                }
            } 
            catch (RuntimeException e) {
            }
            catch (OutOfMemoryError e) {
            }            
        }
        
        return newBmp;
    }
    
    /**
     * 渡されたBitmapをwidthとheightに合わせて中身をくりぬく
     * @param srcBmp srcBmp 対象のBitmap
     * @param width 横幅
     * @param height 縦幅
     * @return 完成したビットマップ(対象ビットマップがnullだった場合はnullが返る)
     */
    public static Bitmap trim(final Bitmap srcBmp, final int width, final int height) {
        Bitmap newBmp = null;

        if (srcBmp == null) {
            Log.d("BitmapUtil", "srcBmp is null");
            newBmp = null;
        } else {            	
            final int src_w = srcBmp.getWidth();
            final int src_h = srcBmp.getHeight();

            int w = width;
            int h = height;

            try {
            	newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (newBmp == null) {
                	newBmp = null;
                } else {
                	float scale;
                	// The larger ratio wins so that the source covers the canvas. Example: 200×100
                	// into 64×64 gives max(0.32, 0.64) = 0.64, so w = 128 and h = 64.
                	scale = Math.max((float)width/(float)src_w, (float)height/(float)src_h);
                	
                	w = (int)(src_w * scale);
                	h = (int)(src_h * scale);
                	
                	Canvas c = new Canvas(newBmp);
                	
                	// The overflow is split evenly; in the example offs_x = 32, so the rect is
                	// (-32, 0, 96, 64) and the canvas clips 32 columns from each side.
                	final int offs_x = (w - width) / 2;
                	final int offs_y = (h - height) / 2;	                	
                	final RectF trimRect = new RectF(-offs_x, -offs_y, -offs_x + w,  -offs_y + h);

                	c.drawBitmap(srcBmp, null, trimRect, null);
                }
            } 
            catch (RuntimeException ex) {
            	// On these failures trim returns null, which TrimTextureThread uses to skip the
            	// upload.
            	newBmp = null;
            }
            catch (OutOfMemoryError ex) {
            	newBmp = null;
            }            
        }
        
        return newBmp;
    }    
    
	/**
	 * 2x2の空ビットマップを作り出す
	 * @return 空ビットマップ
	 */
	public static Bitmap createEmptyBitmap()
	{
		if(sBlankBmp != null)
		{
			return sBlankBmp;
		}
		else
		{
			sBlankBmp = Bitmap.createBitmap(2,2,Bitmap.Config.ARGB_8888);
			return sBlankBmp;
		}
	}
	
	/**
	 * Draws the whole source into a centered box on a transparent wdims×hdims bitmap; returns null
	 * when allocation throws OutOfMemoryError.
	 */
	public static Bitmap createModifiedThumbnail(final Bitmap srcBitmap, final int wdims, final int hdims, final int thsize) {
	    Bitmap result = null;       
        try {
            result = Bitmap.createBitmap(wdims, hdims, Bitmap.Config.ARGB_8888);
            if (result != null) {
                final int sw = wdims - thsize;
                final int sh = hdims - thsize;

                Canvas c = new Canvas(result);
                
                // Example: wdims 100, hdims 80 and thsize 60 give sw 40 and sh 20, so the box is
                // (20, 10, 80, 70), a 60×60 square.
                final RectF clearRect = new RectF(sw / 2, sh / 2, wdims - sw / 2, hdims - sh / 2);
                c.drawBitmap(srcBitmap, null, clearRect, null);
            } 
        }catch (OutOfMemoryError ex) {
            result = null;
        }            

	    return result;
	}	
	
	/**
	 * Writes the bitmap as JPEG at quality 100 to path, replacing any existing file.
	 * Try-with-resources closes the stream, and any exception is only logged.
	 */
	public static void saveBitmap(final Bitmap bmp, final String path) {
	    try (FileOutputStream fos = new FileOutputStream(new File(path))) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	    }catch (Exception e){
	        Log.e("Error", ""+e.toString());
	    }	
	}	
}
