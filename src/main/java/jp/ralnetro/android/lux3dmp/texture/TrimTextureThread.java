/*
 * Center-crops the bitmap with BitmapUtil.trim on its own thread. When that succeeds, it queues a
 * TrimTextureRunnable on the engine view's first child to upload and recycle the crop.
 */
package jp.ralnetro.android.lux3dmp.texture;

import android.graphics.Bitmap;

import com.syvito.android_jni.mx.MatrixEngineGLView2_0;

import javax.microedition.khronos.opengles.GL10;

import jp.ralnetro.android.lux3dmp.util.BitmapUtil;

class TrimTextureThread extends Thread {
	private final Bitmap bmp;
	private final int width;
	private final int height;
	private final boolean recycle;
	private final int texid;
	
	TrimTextureThread(final Bitmap bmp, final int width, final int height, final boolean recycle, final int texid){
		this.bmp = bmp;
		this.width = width;
		this.height = height;
		this.recycle = recycle;
		this.texid = texid;
	}
	@Override
	public void run() {
		GL10 gl10 = TextureManager.mMxe.getCurrentGL();	
		
		final Bitmap b = BitmapUtil.trim(bmp,  width,  height);
		if(b!=null){
			// Unlike the resize path, the source is freed only after a successful crop; on failure
			// it survives and the texture is left untouched.
			if(recycle) bmp.recycle();
			final MatrixEngineGLView2_0 mxe2 = (MatrixEngineGLView2_0)TextureManager.mMxe.getChildAt(0);
			mxe2.queueEvent(new TrimTextureRunnable(gl10,texid,b));
		}		
	}	
}
