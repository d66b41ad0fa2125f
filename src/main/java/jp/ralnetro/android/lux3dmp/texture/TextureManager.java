/*
 * Static entry point for filling GL textures from bitmaps. setup stores the engine view that every
 * path reads, and assignTexture uploads at once on the calling thread. The resize, trim and async
 * variants each start a new thread that ends by queueing the upload on the engine's GL view. Every
 * assign method ignores a null bitmap.
 */
package jp.ralnetro.android.lux3dmp.texture;

import android.graphics.Bitmap;

import com.syvito.android_jni.mx.MatrixEngineView;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager {
	/**
	 * Package-visible so the worker threads can read it; it stays null until setup runs.
	 */
	static MatrixEngineView mMxe = null;
	
	public static void setup(MatrixEngineView mxe){
		mMxe = mxe;
	}	

	public static void assignTexture(Bitmap bmp, int texid){
		if(bmp != null){
			GL10 gl10 = mMxe.getCurrentGL();
			gl10.glBindTexture(GL10.GL_TEXTURE_2D, texid);
			android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);		
		}
	}	
	
	public static void assignTextureWithResize(Bitmap bmp, int width, int height, int texid, boolean recycle){
		if(bmp != null){
			Thread th = new ResizeTextureThread(bmp,  width,  height, recycle, texid);
			th.start();
		}
	}	
	
	public static void assignTextureWithTrim(Bitmap bmp, int width, int height, int texid, boolean recycle){
		if(bmp != null){
			Thread th = new TrimTextureThread(bmp,  width,  height, recycle, texid);
			th.start();
		}
	}	
	
	public static void assignTextureAsync(final Bitmap bmp, final int texid){
		if(bmp != null){
			final AsyncTextureThread th =  new AsyncTextureThread(texid, bmp);
			th.start();
		}
	}	
}
