package jp.ralnetro.android.lib.subsystems;

/**
 * Media broadcast part of MusicSystemService; the service's own SD card receiver handles the
 * broadcasts.
 */
public class MediaBroadcastReceiverFragment {
}
