/*
 * Turns album artwork into OpenGL textures without stalling rendering. scheduleTextureReplacement
 * marks a texture slot busy and hands the work to one background thread. That thread takes the
 * bitmap from an LRU cache, from the media store's album art, or from a default image labelled
 * with album and artist, and queues it. injectTextures, called on the GL thread, drains that queue
 * within a short time budget, uploads each bitmap to the slot's texture id and clears the busy
 * mark. setContext must run first, because it creates both the cache and the executor.
 */
package jp.ralnetro.android.lux3dmp.texture;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.ParcelFileDescriptor;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.syvito.android_jni.mx.MatrixEngineView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

import jp.ralnetro.android.lib.MusicSystemService;
import jp.ralnetro.android.lux3dmp.R;
import jp.ralnetro.android.lux3dmp.util.BitmapUtil;

public class AlbumArtInjector {
	static final String LOGCAT = AlbumArtInjector.class.getSimpleName();
	/**
	 * This is the hand-off between the background loader that adds jobs and the GL thread that
	 * polls them, hence a concurrent queue.
	 */
	static Queue<TextureBindJob> textureSwapQueue = new ConcurrentLinkedQueue<AlbumArtInjector.TextureBindJob>();
	/**
	 * Maps a slot index to an album id for jobs not yet bound. Both threads touch it, so every
	 * access locks the map itself. Scheduling a slot again overwrites its album id.
	 */
	private static Map<Integer, Long> scheduledTextureReplacements = new TreeMap<Integer, Long>();
	private static LruCache<Long, Bitmap> bitmapCache;
	private static final int scaledBitmapSize = 512;
	private static Bitmap noArtworkBitmap = null;
	// Divisor of the memory class used for the bitmap cache size
	static final int cacheMemorySlice = 16;
	private static ExecutorService executorService;
	private static BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
	static {
		// Decode resources without density scaling
	    bitmapFactoryOptions.inScaled = false;
	}
	public static void setContext(Activity activity) {
		initCache(activity);
		executorService = Executors.newSingleThreadExecutor();
	}

	static final String ellipseString ="...";
	/**
	 * The width of the ellipsis is measured once at the paint's initial text size, not at the
	 * sizes renderText later sets.
	 */
	final static float measureTextEllipse; 

	final static Paint textPaint;
	static {
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		measureTextEllipse = textPaint.measureText(ellipseString);
	}

	private static void initCache(Context context) {
		int memClassInt = ((ActivityManager)context.getSystemService(
			Context.ACTIVITY_SERVICE)
		).getMemoryClass();
		// Use 1/16th of the available memory for this memory cache.
	    int cacheSize = 1024 * 1024 * memClassInt / cacheMemorySlice;
	    // With a memory class of 64 the cache holds 64 * 1024 * 1024 / 16 = 4,194,304 bytes.
	    // sizeOf counts bytes, so a 512 x 512 ARGB_8888 bitmap (2048 row bytes x 512 = 1 MiB)
	    // fills a quarter of it.
	    bitmapCache = new LruCache<Long, Bitmap>(cacheSize) {
	    	@Override
	    	protected int sizeOf(Long key, Bitmap value) {
	    		return value.getRowBytes() * value.getHeight();
	    	}
	    };
	    Log.d(LOGCAT, "Bitmap cacheSize :"+bitmapCache);
	}

	public static void debugDisplayTextures(MatrixEngineView mxe,GL10 gl) {
		// Asks for ids with first argument 1 and index 0 to 998, treating zero as no texture, and
		// stops after 12 hits. Each hit is overwritten with a grey bitmap naming its id.
		int countStopThreshold = 999;
		int debugTexturesMaxDisplay = 12;
		int i = 0;
		int texN = 0;
		do {
			int texid =		mxe.getTextureId(1, i);
			i++;
			if (texid != 0) {
				texN++;
				//Texture display debug 
				Bitmap bmp = getDebugBitmap(texid);

				gl.glBindTexture(GL10.GL_TEXTURE_2D, texid);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);

			}
		} while (i < countStopThreshold && texN < debugTexturesMaxDisplay);
	}

	public static void debugTexturesInUse(MatrixEngineView mxe) {
		int countStopThreshold = 999;

		Log.d(LOGCAT, "Texture dump :"); 
		int i = 0;
		do {
			int texid =	mxe.getTextureId(1, i);
			i++;
			if (texid != 0) {
				Log.d(LOGCAT, i+" : "+texid);
			}
		} while (i < countStopThreshold);

	}

	private static Bitmap getDebugBitmap(int texid) {
		// Produces a 256 x 256 light grey image with the id drawn in black at 24 px.
		Bitmap tex = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tex);
		canvas.drawColor(0xffcccccc);

		Paint paint = new Paint();
		paint.setColor(0x00000000);
		paint.setColor(0xff000000);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(24);
		String text = "ID " + texid;
		canvas.drawText(text, 0, 256, paint);
		return tex;
	}

	public static Paint getRandomPaint() {
		Paint paintRandom;
		// Each channel falls in 0 to 255 because Math.random stays below 1, and alpha is fully
		// opaque.
		int r = (int) (Math.random() * 256);
		int g = (int) (Math.random() * 256);
		int b = (int) (Math.random() * 256);
		paintRandom = new Paint();
		paintRandom.setARGB(255, r, g, b);
		return paintRandom;
	}

	/**
	 * Built when the class loads, labelled ID -1.
	 */
	public static Bitmap staticDefaultBitmap = getDebugBitmap(-1);
	static class TextureBindJob {
		final int textureToReplace;
		final Bitmap bitmap;

		TextureBindJob(int textureToReplace, Bitmap bitmap) {
			this.textureToReplace = textureToReplace;
			this.bitmap = bitmap;
		}
	}

	public static void scheduleTextureReplacement(
		final Context context,
		final int textureToReplace,
		final long albumID,
		final MusicSystemService mService) {
		// The slot is marked busy before the work is queued, so isTexBusy answers true from the
		// moment of scheduling until injectTextures binds the slot.
		synchronized (scheduledTextureReplacements) {
			scheduledTextureReplacements.put(textureToReplace, albumID);
		}

		// The single-thread executor runs jobs in scheduling order, so two jobs for one slot bind
		// in that order and the later album wins.
		executorService.execute(new Runnable() {
			public void run() {
				long startTimer = System.currentTimeMillis();
				Log.d(LOGCAT, "Scheduling texture replacement. albumID "
					+ albumID + " textureID :" + textureToReplace);
				Bitmap bitmap = getCachedBitmap(context,albumID,mService);
				TextureBindJob textureBindJob = new TextureBindJob(textureToReplace, bitmap);
				textureSwapQueue.add(textureBindJob);
				
				long convertTime = System.currentTimeMillis() - startTimer;
				Log.d(LOGCAT, "Bitmap conversion time :" + convertTime);
			}
		});
	}

	public static Bitmap getCachedBitmap(
		final Context context,
		final long albumID,
		final MusicSystemService mService) {
		
		Bitmap bitmap;			
		// Only real album art is cached. A miss with no art builds and labels a new copy of the
		// default image each time.
		bitmap = bitmapCache.get(albumID);
		if(bitmap!=null){			
			Log.d(LOGCAT,"Bitmap cache hit !!!");			
		}			
		else{			
			Log.d(LOGCAT,"Bitmap cache fail.");
			Bitmap albumBitmap = getAlbumBitmap(context, albumID);
			if (albumBitmap != null) {
				Log.d(LOGCAT, "Album art found.");
				bitmap = BitmapUtil.resize(albumBitmap,scaledBitmapSize,scaledBitmapSize);
				// The full-size decode is released after resizing, and the cache keeps the 512 x
				// 512 copy keyed by album id.
				albumBitmap.recycle();
				bitmapCache.put(albumID, bitmap);
			} else {
				Log.d(LOGCAT,"Album art not found. Loading default texture.");
				Bitmap defaultPlainTexture = getNoArtworkBitmap(context);
				// A mutable copy is made before text is drawn onto it, which keeps the shared
				// default image blank for the next album.
				bitmap = defaultPlainTexture.copy(
					defaultPlainTexture.getConfig(), true
				);		
				drawMediaDetails(bitmap,albumID,mService);
			}
		}
		return bitmap;
	}


	private static void drawMediaDetails(
		final Bitmap bitmap,
		final long albumID,
		final MusicSystemService mService) {
		Log.d(LOGCAT,"drawMediaDetails");
		String albumName = mService.getAlbumTitle(albumID);
		String artistName = mService.getArtistFromAlbumID(albumID);		
		// -1 as an ARGB int is opaque white.
		AlbumArtInjector.renderText(bitmap,albumName,artistName,-1);
	}

	private static Bitmap getNoArtworkBitmap(Context context) {
		Log.d(LOGCAT,"getNoArtworkBitmap");
		Resources res = context.getResources();
		// Decoded once on first use and then reused, so callers must copy it before drawing on it.
		if(noArtworkBitmap==null){
			noArtworkBitmap = BitmapFactory.decodeResource(
				res, R.raw.defaulttexture,bitmapFactoryOptions
			);
		}
        return noArtworkBitmap;
	}


	public static void injectTextures(MatrixEngineView mxe,GL10 gl) {
		// Jobs are taken only while less than 20 ms have passed since the start. The check comes
		// before each job, so one slow upload can overrun the budget, and leftover jobs wait for
		// the next call.
		long malleableTimeSlice = 20;
		long startTimer = System.currentTimeMillis();
		long finishTimer = startTimer + malleableTimeSlice; 	
		while (System.currentTimeMillis() < finishTimer) {
			TextureBindJob textureBindJob = textureSwapQueue.poll();
			if (textureBindJob == null) {
				break;
			}
			long textureBindStartTimer = System.currentTimeMillis();

			int textureToReplace = textureBindJob.textureToReplace;
			Bitmap b = textureBindJob.bitmap;
			// The slot index is mapped to the GL texture name at bind time, not when the job was
			// queued.
			int glTexID = mxe.getTextureId(1, textureToReplace);
			
			// A failed upload is only logged. The slot is still cleared below, so it does not stay
			// busy.
			try{
				gl.glBindTexture(GL10.GL_TEXTURE_2D, glTexID);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
			}
			catch(Exception e){
				Log.d(LOGCAT, "BINDING EXCEPTION");
			}
			Log.d(LOGCAT, "Binding. Argument texture :" + textureToReplace
					+ " OpenGLTex :" + glTexID);
			long textureBindTimer = System.currentTimeMillis()
					- textureBindStartTimer;
			Log.d(LOGCAT, "GPU Bind time : " + textureBindTimer);
			synchronized (scheduledTextureReplacements) {
				// Clears the busy mark for the slot by key alone, whatever album id the map now
				// holds for it.
				scheduledTextureReplacements.remove(textureToReplace);
			}
		}
	}

	public static boolean isTexBusy(int texID) {
		boolean isTexBusy;
		synchronized (scheduledTextureReplacements) {
			isTexBusy = scheduledTextureReplacements.containsKey(texID);
		}
		Log.d(LOGCAT, "isTexBusy texID :" + texID + "  " + isTexBusy);
		return isTexBusy;
	}

	private static final Bitmap getAlbumBitmap(Context context, long albumID) {
		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

		Bitmap bm = null;
		if (albumID > 0) {
			Uri uri = ContentUris.withAppendedId(sArtworkUri, (int) albumID);
			Log.d(LOGCAT, "AlbumArt URI :" + uri);
			// Missing artwork shows up as an IOException or a null descriptor, and both leave bm
			// null, which callers treat as no art.
			try {
				ParcelFileDescriptor pfd = context.getContentResolver()
						.openFileDescriptor(uri, "r");
				if (pfd != null) {
					FileDescriptor fd = pfd.getFileDescriptor();

					bm = BitmapFactory.decodeFileDescriptor(fd);
					pfd.close();
				}
			} catch (IOException ex) {
			}
		}
		return bm;
	}

	public static boolean isOriginalAlbumArtAvailable(Activity activity,
		long albumID, MusicSystemService mService) {
		boolean isAlbumArtAvailable;
		// Decodes the full image just to test for it, and the result is not kept.
		Bitmap albumBitmap = getAlbumBitmap(activity, albumID);
		if (albumBitmap != null) {
			isAlbumArtAvailable = true;
		} else {
			isAlbumArtAvailable = false;
		}
		return isAlbumArtAvailable;
	}

	
	static void renderText(
		final Bitmap tex,
		final String albumName,
		final String artistName,
		final int color) {
		
		Canvas canvas = new Canvas(tex);
		// textPaint is shared and changed here, so renderText calls must not overlap.
		AlbumArtInjector.textPaint.setColor(color);
		String adjustedAlbumName;
		AlbumArtInjector.textPaint.setTextSize(16);
		if(albumName!=null){
			// The album line is drawn at 16 px at x 20, baseline 34, and is first cut to 29
			// characters. The artist line below uses 12 px at x 24, baseline 52, with a cap of 34
			// characters.
			adjustedAlbumName = AlbumArtInjector.fitLabel(albumName, 29);
		}
		else{
			// Null names fall back to fixed placeholders and are not fitted.
			adjustedAlbumName = "No Title"; 
		}
		canvas.drawText(adjustedAlbumName, 20, 34,
				AlbumArtInjector.textPaint);

		
		String adjustedArtistName;
		AlbumArtInjector.textPaint.setTextSize(12);
		if(artistName!=null){
			adjustedArtistName = AlbumArtInjector.fitLabel(artistName, 34);
		}
		else{
			adjustedArtistName = "No Artist"; 
		}
		canvas.drawText(adjustedArtistName, 24, 52,
				AlbumArtInjector.textPaint);
	}
	
	private static String fitLabel(final String name,final int maxCharForEllipse) {
		String adjustedName = name;
		int measureTextMax = 208;
		float measureText;
		boolean isTooWide;
		boolean isFit=false;
		boolean isTrimmed=false;
		int defaultCharTakeNo = maxCharForEllipse;
		int charTakeNo = defaultCharTakeNo;
		// The name is first cut to the character cap and counted as trimmed, so the ellipsis width
		// is included from the first measurement.
		if(adjustedName.length()>charTakeNo){
			Log.d(LOGCAT,"fitLabel trim");
			adjustedName = adjustedName.substring(0,charTakeNo);
			isTrimmed = true;
		}
		
		do{			
			measureText = textPaint.measureText(adjustedName);
			if(isTrimmed)measureText+=measureTextEllipse;
				
			Log.d(LOGCAT, "fitLabel "+ adjustedName+ "... Length : " + measureText);
			// For example, if the text measures 200 px and the ellipsis 10 px, 210 exceeds 208, so
			// one character is dropped and the text is measured again. A short label that fits on
			// the first pass returns unchanged.
			isTooWide = (measureText>measureTextMax);
			if(isTooWide){
				isTrimmed = true;
				//drop one character at a time until the label fits
				adjustedName = adjustedName.substring(0,adjustedName.length()-1);
			}
			else{
				isFit = true;
			}
			Log.d(LOGCAT, "fitLabel Oversize. measureTextMax :"+ measureTextMax + " measureText : "+ measureText);
		}
		while(!isFit);
		
		// The ellipsis is appended once, after fitting, to any label that was cut.
		if(isTrimmed){
			adjustedName+=ellipseString;
		}
		Log.d(LOGCAT,"fitLabel adjustments complete : "+adjustedName);
		
		return adjustedName;
	}
}
