/*
 * Queued by ResizeTextureThread, it binds the texture, uploads the resized copy as level 0, then
 * recycles that copy, since the copy is made only for this upload.
 */
package jp.ralnetro.android.lux3dmp.texture;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

class ResizeTextureRunnable implements Runnable {
	private final GL10 gl10;
	private final int texid;
	private final Bitmap b;
	
	ResizeTextureRunnable(GL10 gl10, int texid, Bitmap b) {
		this.gl10 = gl10;
		this.texid = texid;
		this.b = b;
	}
	
	@Override
	public void run() {
		gl10.glBindTexture(GL10.GL_TEXTURE_2D, texid);
		android.opengl.GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);	
		b.recycle();		
	}
}
