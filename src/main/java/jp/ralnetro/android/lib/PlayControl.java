/*
 * Playback commands that MusicSystemService implements: play or resume, pause, stop, volume, seek
 * in milliseconds, and track stepping.
 */
package jp.ralnetro.android.lib;

public interface PlayControl {

	public abstract void doPlayResume();
	public abstract void doPause();
	public abstract void doStop();
	public abstract void doVolumeChange(float value);
	public abstract void doSeek(int msec);
	public abstract void goNext();
	public abstract void goPrevious();
}
