/*
 * A short-lived thread that does no image work itself. It reads the engine's current GL and the
 * engine view's first child, then queues an AsyncTextureRunnable there. TextureManager.setup must
 * have run first, because mMxe is read directly.
 */
package jp.ralnetro.android.lux3dmp.texture;

import android.graphics.Bitmap;

import com.syvito.android_jni.mx.MatrixEngineGLView2_0;

import javax.microedition.khronos.opengles.GL10;

class AsyncTextureThread extends Thread {		
	private final int texid;
	private final Bitmap bmp;
	
	AsyncTextureThread(final int texid, final Bitmap bmp){
		this.texid = texid;
		this.bmp = bmp;
	}
	@Override
	public void run() {
		GL10 gl10 = TextureManager.mMxe.getCurrentGL();		
		
		final MatrixEngineGLView2_0 mxe2 = (MatrixEngineGLView2_0)TextureManager.mMxe.getChildAt(0);
		mxe2.queueEvent(new AsyncTextureRunnable(gl10,texid,bmp));			
	}	
}
