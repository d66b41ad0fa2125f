/*
 * Controls music playback for MusicSystemService by wrapping one android MediaPlayer in an inner
 * delegate that tracks the player's lifecycle in the shared playerState field. The outer public
 * methods forward to the current delegate. Each guarded delegate method checks playerState against
 * a set of allowed states and skips the player call otherwise. doPlay requests audio focus and
 * passes a path to play, which resets, sets the source and prepares asynchronously; the prepared
 * callback then starts playback and refreshes the service's notification. Audio focus changes
 * pause, duck, resume or replace the delegate, and the completion callback asks the service for
 * the next track.
 */
package jp.ralnetro.android.lib.subsystems;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jp.ralnetro.android.lib.MusicSystemService;
import jp.ralnetro.android.notificationservice.NotificationDisplay;

public class MusicPlayerFragment {

    static final String LOGCAT = MusicPlayerFragment.class.getSimpleName();
    final MusicSystemService musicSystem;
    MediaPlayerDelegate mediaPlayerDelegate;
    /**
     * Shared by every delegate because it lives on the outer class. It is null only until the
     * constructor's initMediaPlayer resets the first delegate to IDLE, and a null state matches
     * none of the valid-state sets.
     */
    PlayerState playerState = null;
    /**
     * Bound to the first delegate as an inner instance, but it reads the outer mediaPlayerDelegate
     * field, so after initMediaPlayer swaps delegates it acts on the new one.
     */
    MediaPlayerDelegate.AudioFocusChangeListener audioFocusChangeListener;
    
    public MusicPlayerFragment(final MusicSystemService musicSystem) {
        this.musicSystem = musicSystem;
        // Must run before the next line: the qualified new needs a non-null delegate, and the
        // other order would throw a NullPointerException.
        initMediaPlayer();
        audioFocusChangeListener = mediaPlayerDelegate.new AudioFocusChangeListener();
        Log.d(LOGCAT, "MediaPlayer instance created.");
    }
    
    /**
     * Replaces the delegate with a new MediaPlayer. reset sets playerState to IDLE whatever it was
     * (null at start, END after a release), and attaching the listeners lets the new player report
     * prepare, completion and error.
     */
    final void initMediaPlayer() {
        mediaPlayerDelegate = new MediaPlayerDelegate();
        mediaPlayerDelegate.reset();
        mediaPlayerDelegate.setMediaPlayerListeners();
    }
    
    /**
     * Focus is requested for the music stream with the shared listener, which then receives later
     * focus changes; play follows without reading the request's result.
     */
    public final void doPlay(final String file) {
         ((AudioManager) musicSystem.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(
                 audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
         mediaPlayerDelegate.play(file);
    }
    
    /**
     * Milliseconds from MediaPlayer, or 0 in IDLE, INITIALIZED or PREPARING, before a source is
     * prepared.
     */
    public final int getDuration() {
        return mediaPlayerDelegate.getDuration();
    }
    
    public final void doPause() {
        mediaPlayerDelegate.pause();
    }
    
    /**
     * Resumes only from PREPARED, STARTED, PAUSED or PLAYBACKCOMPLETED; from IDLE or STOPPED
     * nothing happens, so after stop() a new doPlay is needed.
     */
    public final void doPlayResume() {
        mediaPlayerDelegate.start();
    }

    /**
     * Sets the device's music-stream volume, not the per-player gain used for ducking; volume is a
     * fraction of the stream maximum, and the current volume is only logged.
     */
    public final void scaleVolume(final float volume) {
        final int maxVolume = ((AudioManager) musicSystem.getSystemService(Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d(LOGCAT, "Max Volume :" + maxVolume);
        Log.d(LOGCAT, "ScaleVolume :" + volume);
        final int streamVolume = ((AudioManager) musicSystem.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d(LOGCAT, "CurrentStreamVolume :" + streamVolume);
        // Example: max 15 and volume 0.5 give Math.round(7.5) = 8; flags 0 asks for no volume UI
        // or sound on the change.
        final int proposedVolume = Math.round(maxVolume * volume);
        ((AudioManager) musicSystem.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC,
                proposedVolume, 0);
    }
    
    public final void seekTo(final int seek) {
        mediaPlayerDelegate.seekTo(seek);
    }
    
    public final boolean isPlaying() {
        return mediaPlayerDelegate.isPlaying();
    }
    
    public final int getElapsedMediaTime() {
        return mediaPlayerDelegate.getCurrentPosition();
    }

    /**
     * The player is stopped only in PREPARED, STARTED, STOPPED, PAUSED or PLAYBACKCOMPLETED, but
     * the notification is removed in every case.
     */
    public final void stop() {
        mediaPlayerDelegate.stop();
        NotificationDisplay.removeNotification(musicSystem);
    }
    
    /**
     * Inverse of scaleVolume up to rounding: stream volume 8 of max 15 gives about 0.533, so
     * scaleVolume(0.5) reads back as 0.533 rather than 0.5.
     */
    public final float getVolumeScale() {
        final int currentVolume = ((AudioManager) musicSystem.getSystemService(Context.AUDIO_SERVICE))
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        final int maxVolume = ((AudioManager) musicSystem.getSystemService(Context.AUDIO_SERVICE))
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return (float) currentVolume / (float) maxVolume;
    }
    
    /**
     * True only when the delegate's pause() last set PAUSED, as after doPause or a transient focus
     * loss.
     */
    public final boolean isPaused() {
        return mediaPlayerDelegate.isPaused();
    }

    /**
     * Leaves playerState at END, which is in none of the guard sets, so the guarded delegate
     * methods skip their player calls afterwards.
     */
    public final void doRelease() {
        Log.d(LOGCAT, "doRelease");
        mediaPlayerDelegate.release();
    }
    
    /**
     * Tracks the MediaPlayer lifecycle as this code moves it; the delegate compares the current
     * value against its valid-state sets before each guarded player call.
     */
    private static enum PlayerState {

        IDLE, INITIALIZED, STOPPED, PREPARING, PREPARED, STARTED, PAUSED, PLAYBACKCOMPLETED, ERROR, END
    }
    
    /**
     * Holds one MediaPlayer and guards its calls with the shared playerState; the public methods
     * are synchronized on the delegate, so calls through one delegate do not interleave.
     */
    final class MediaPlayerDelegate {

        /**
         * Each set lists the states in which the matching player call is made. In any other state
         * the method logs and returns 0 or false, or does nothing, so the player is never called
         * in a state where it may throw IllegalStateException.
         */
        final Set<PlayerState> getDurationValidStates = new HashSet<>(Arrays.asList(
                PlayerState.PREPARED, PlayerState.STARTED,
                PlayerState.PAUSED, PlayerState.STOPPED,
                PlayerState.PLAYBACKCOMPLETED));
        final Set<PlayerState> stopValidStates = new HashSet<>(Arrays.asList(
                PlayerState.PREPARED, PlayerState.STARTED,
                PlayerState.STOPPED, PlayerState.PAUSED,
                PlayerState.PLAYBACKCOMPLETED));
        final Set<PlayerState> releaseValidStates =
                                                   new HashSet<>(Arrays.asList(PlayerState.values()));
        final Set<PlayerState> resetValidStates = new HashSet<>(Arrays.asList(
                PlayerState.IDLE, PlayerState.INITIALIZED,
                PlayerState.PREPARED, PlayerState.STARTED,
                PlayerState.PAUSED, PlayerState.STOPPED,
                PlayerState.PLAYBACKCOMPLETED, PlayerState.ERROR));
        final Set<PlayerState> isPlayingValidStates = new HashSet<>(Arrays.asList(
                PlayerState.IDLE, PlayerState.INITIALIZED,
                PlayerState.PREPARED, PlayerState.STARTED,
                PlayerState.PAUSED, PlayerState.STOPPED,
                PlayerState.PLAYBACKCOMPLETED));
        final Set<PlayerState> setDatasourceValidStates = new HashSet<>(Arrays.asList(
                PlayerState.IDLE));
        final Set<PlayerState> setVolumeValidStates = new HashSet<>(Arrays.asList(
                PlayerState.IDLE, PlayerState.INITIALIZED,
                PlayerState.STOPPED, PlayerState.PREPARED,
                PlayerState.STARTED, PlayerState.PAUSED,
                PlayerState.PLAYBACKCOMPLETED));
        final Set<PlayerState> pauseValidStates = new HashSet<>(Arrays.asList(
                PlayerState.STARTED, PlayerState.PAUSED));
        final Set<PlayerState> seekToValidStates = new HashSet<>(Arrays.asList(
                PlayerState.PREPARED, PlayerState.STARTED,
                PlayerState.PAUSED, PlayerState.PLAYBACKCOMPLETED));
        final Set<PlayerState> startValidStates = new HashSet<>(Arrays.asList(
                PlayerState.PREPARED, PlayerState.STARTED,
                PlayerState.PAUSED, PlayerState.PLAYBACKCOMPLETED));
        final Set<PlayerState> getCurrentPositionValidStates = new HashSet<>(Arrays.asList(
                PlayerState.IDLE, PlayerState.INITIALIZED,
                PlayerState.PREPARED, PlayerState.STARTED,
                PlayerState.PAUSED, PlayerState.STOPPED,
                PlayerState.PLAYBACKCOMPLETED));
        private final MediaPlayer player = new MediaPlayer();

        public MediaPlayerDelegate() {
            // Routes playback to the music stream, the same stream doPlay requests focus for and
            // scaleVolume adjusts.
            this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        /**
         * Returns 0 in PREPARING, ERROR or END and while the state is null; otherwise returns the
         * player's position in milliseconds.
         */
        public synchronized final int getCurrentPosition() {
            int position;
            if (getCurrentPositionValidStates.contains(playerState)) {
                position = player.getCurrentPosition();
            } else {
                position = 0;
            }
            Log.d(LOGCAT, "getCurrentPosition : " + position);
            return position;
        }

        public synchronized final boolean isPaused() {
            boolean isPaused = playerState == PlayerState.PAUSED;
            Log.d(LOGCAT, "isPaused : " + isPaused);
            return isPaused;
        }

        /**
         * Seeks in IDLE, INITIALIZED, PREPARING or STOPPED are dropped, not queued: seekTo(30000)
         * right after doPlay, while the player is still PREPARING, is lost.
         */
        public synchronized final void seekTo(final int seek) {
            if (seekToValidStates.contains(playerState)) {
                player.seekTo(seek);
                Log.d(LOGCAT, "seekTo : " + seek);
            } else {
                Log.d(LOGCAT, "seekTo unavailable : " + playerState);
            }
        }

        /**
         * Allowed only from STARTED or PAUSED, so a pause during PREPARING is skipped and the
         * prepared callback still starts playback.
         */
        public synchronized final void pause() {
            if (pauseValidStates.contains(playerState)) {
                player.pause();
                playerState = PlayerState.PAUSED;
                Log.d(LOGCAT, "pause");
            } else {
                Log.d(LOGCAT, "pause unavailable : " + playerState);
            }
        }

        /**
         * Per-player gain from 0.0 to 1.0, used for ducking and separate from the stream volume
         * set by scaleVolume.
         */
        public synchronized final void setVolume(final float left, final float right) {
            if (setVolumeValidStates.contains(playerState)) {
                player.setVolume(left, right);
                Log.d(LOGCAT, "setVolume left : " + left + " right : " + right);
            } else {
                Log.d(LOGCAT, "setVolume unavailable : " + playerState);
            }
        }

        /**
         * Returns false without asking the player in PREPARING, ERROR, END or a null state.
         */
        public synchronized final boolean isPlaying() {
            boolean playing = false;
            if (isPlayingValidStates.contains(playerState)) {
                playing = player.isPlaying();
                Log.d(LOGCAT, "isPlaying : " + playing);
            } else {
                Log.d(LOGCAT, "isPlaying unavailable " + playerState + " returning false");
            }
            return playing;
        }

        public synchronized final int getDuration() {
            long duration = 0;
            if (getDurationValidStates.contains(playerState)) {
                duration = player.getDuration();
                Log.d(LOGCAT, "getDuration : " + duration);
            } else {
                Log.d(LOGCAT, "getDuration unavailable " + playerState + " returning false");
            }
            return (int) duration;
        }

        /**
         * Sequence is reset (unless already IDLE), setDataSource, then prepareAsync. setDataSource
         * is only accepted in IDLE, so skipping the reset would leave the old source playing. A
         * source that could not be set is not prepared, and the player stays IDLE.
         */
        public synchronized final void play(final String dataSource) {
            if (playerState != PlayerState.IDLE) {
                reset();
            }
            setDataSource(dataSource);
            if (playerState == PlayerState.INITIALIZED) {
                prepareAsync();
            }
        }

        /**
         * The state becomes PREPARING at once, and the onPrepared listener later sets PREPARED and
         * starts, so play returns before playback begins.
         */
        private synchronized final void prepareAsync() {
            player.prepareAsync();
            playerState = PlayerState.PREPARING;
        }

        public synchronized final void stop() {
            if (stopValidStates.contains(playerState)) {
                player.stop();
                playerState = PlayerState.STOPPED;
            }
        }

        public synchronized final void release() {
            if (player != null) {
                player.release();
            }
            playerState = PlayerState.END;
        }

        /**
         * Runs in any state and always leaves IDLE, the only state setDataSource accepts; play,
         * initMediaPlayer and the error listener rely on that.
         */
        public synchronized final void reset() {
            player.reset();
            playerState = PlayerState.IDLE;
        }

        /**
         * It also serves as resume after doPause().
         */
        public synchronized final void start() {
            // After pause() set PAUSED, this resumes from the same position and sets STARTED; from
            // STOPPED it is skipped because MediaPlayer needs a new prepare.
            if (startValidStates.contains(playerState)) {
                player.start();
                playerState = PlayerState.STARTED;
            } else {
                Log.d(LOGCAT, "start unavailable : " + playerState);
            }
        }

        public synchronized final void setDataSource(final String dataSource) {
            if (setDatasourceValidStates.contains(playerState)) {
                try {
                    player.setDataSource(dataSource);
                    playerState = PlayerState.INITIALIZED;
                    Log.d(LOGCAT, "MediaPlayer preparing dataSource : " + dataSource);
                } catch (final IllegalArgumentException e) {
                    debug(e);
                } catch (IllegalStateException e) {
                    debug(e);
                } catch (IOException e) {
                    debug(e);
                }
            } else {
                Log.d(LOGCAT, "setDataSource unavailable (" + dataSource + ")" + playerState);
            }
        }

        /**
         * An exception from setDataSource fails only this play request: the state stays IDLE, so a
         * bad path never reaches prepareAsync.
         */
        private void debug(Exception e) {
            e.printStackTrace();
        }

        final synchronized void setMediaPlayerListeners() {
            // The end of a track hands control to the service's goNext; playerState is not changed
            // here, so it stays STARTED until something else sets it.
            player.setOnCompletionListener((MediaPlayer mp) -> {
                Log.d(LOGCAT, "mediaPlayer onCompletion callback received.");
                musicSystem.goNext();
            });

            // Resets to IDLE so the next play can set a source; returning false reports the error
            // as unhandled, which under MediaPlayer's contract also fires the completion callback
            // and therefore goNext.
            player.setOnErrorListener((MediaPlayer mp, int what, int extra) -> {
                Log.d(LOGCAT, "MediaPlayer ERROR " + what + "  -  " + extra);
                reset();
                return false;
            });

            // Preparation is asynchronous, so playback starts from this callback, which moves the
            // state from PREPARING through PREPARED to STARTED; the notification then shows the
            // song that started.
            player.setOnPreparedListener((MediaPlayer mp) -> {
                Log.d(LOGCAT, "MediaPlayer prepared. Starting.");
                playerState = PlayerState.PREPARED;
                start();
                musicSystem.updateNotificationDisplay();
            });
        }

        /**
         * Maps focus changes to resume, teardown, pause or duck of the current delegate; other
         * focus codes fall through the switch and do nothing.
         */
        class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

            @Override
            public final void onAudioFocusChange(final int focusChange) {

                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.d(LOGCAT, "audioFocusGain");

                        // A null delegate is replaced by a fresh one in IDLE with no source, so
                        // nothing plays until doPlay().
                        if (mediaPlayerDelegate == null) {
                            initMediaPlayer();
                        } else if (!mediaPlayerDelegate.isPlaying()) {
                            // Resumes a player paused by a transient loss; in IDLE or STOPPED
                            // start is skipped, so regaining focus after a permanent loss plays
                            // nothing.
                            mediaPlayerDelegate.start();
                        }

                        // Restores full per-player gain, undoing the 0.1 duck below; it runs even
                        // when nothing is playing.
                        mediaPlayerDelegate.setVolume(1.0f, 1.0f);
                        break;

                    // Permanent loss frees the native player and leaves a new idle delegate, so
                    // later outer calls find a player.
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.d(LOGCAT, "audioFocusLoss");

                        // The stop happens only while playing, but release then runs in either
                        // case.
                        if (mediaPlayerDelegate.isPlaying()) {
                            mediaPlayerDelegate.stop();
                        }
                        mediaPlayerDelegate.release();
                        initMediaPlayer();
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Log.d(LOGCAT, "audioFocusLossTransient");

                        // Pausing sets PAUSED, which startValidStates allows, so the next
                        // AUDIOFOCUS_GAIN resumes at the same position.
                        if (mediaPlayerDelegate.isPlaying()) {
                            mediaPlayerDelegate.pause();
                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Log.d(LOGCAT, "audioFocusLossTransientCanDuck");

                        if (mediaPlayerDelegate.isPlaying()) {
                            // Drops only this player to 10% gain and leaves the stream volume
                            // alone; a later AUDIOFOCUS_GAIN sets it back to 1.0.
                            mediaPlayerDelegate.setVolume(0.1f, 0.1f);
                        }
                        break;
                }
            }
        }
    }
}
