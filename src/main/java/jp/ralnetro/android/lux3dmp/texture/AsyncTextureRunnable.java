/*
 * Binds the texture and uploads the bitmap as level 0 when the event queued by AsyncTextureThread
 * runs; unlike the resize and trim variants it does not recycle the bitmap, so the caller keeps
 * ownership.
 */
package jp.ralnetro.android.lux3dmp.texture;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

class AsyncTextureRunnable implements Runnable {
	private final GL10 gl10;
	private final int texid;
	private final Bitmap bmp;	
	
	AsyncTextureRunnable(final GL10 gl10, final int texid, final Bitmap bmp) {
		this.gl10 = gl10;
		this.texid = texid;
		this.bmp = bmp;
	}
	
	@Override
	public void run() {
		gl10.glBindTexture(GL10.GL_TEXTURE_2D, texid);						
		android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
	}
}
