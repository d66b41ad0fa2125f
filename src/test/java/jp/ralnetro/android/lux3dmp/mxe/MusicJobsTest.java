/*
 * Runs the app's music features end to end through the engine callback, using the Scene helper's
 * activity, service, exCommand and engine view on the sample library. Each test asks questions by
 * command constant and mode index, and drives one feature: playback, repeat, shuffle and volume,
 * the search dialog and search modes, the foreground notification, a media-scanner broadcast, or
 * audio focus changes. Song ends and delayed steps are reached by idling with Scene.idle, and a
 * song whose data source is set to throw shows how a failed play is handled.
 */
package jp.ralnetro.android.lux3dmp.mxe;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.android.providers.media.MediaProvider;

import jp.ralnetro.android.lux3dmp.LUX3DMP;
import jp.ralnetro.android.lux3dmp.R;
import lux3dmp.host.SampleLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static jp.ralnetro.android.lux3dmp.mxe.MXEngineConstants.CommandConstant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music through the engine's callback. */
@RunWith(RobolectricTestRunner.class)
public class MusicJobsTest {

    @Test
    public void browseCountsAndLabelsTheLibraryInEachMode() {
        Scene scene = new Scene();
        // Mode indexes are 0 for playlists, 1 for all songs, 2 for albums, 3 for artists and 4 for
        // search results; the library has one playlist, two albums and two artists.
        assertEquals(1, scene.state(GET_PLAYLIST_COUNT, 0));
        assertEquals(2, scene.state(GET_PLAYLIST_COUNT, 2));
        assertEquals(2, scene.state(GET_PLAYLIST_COUNT, 3));
        // all songs by title; the alarm is left out
        assertEquals(5, scene.state(GET_PLAYLIST_COUNT, 1));
        // Song queries take a mode, a list index and a song index; in all-songs mode the list
        // index picks the song and the last index stays 0.
        assertEquals("Cloud Nine", scene.string(GET_PLAYLIST_TITLE, 1, 0));
        assertEquals("Aria", scene.string(GET_MUSIC_ARTIST, 1, 0, 0));
        // all songs name the song by the list position
        assertEquals(201000f, scene.number(GET_MUSIC_DURATION, 1, 1, 0), 0);
        // Index 4 is Skyline, track 2.
        assertEquals(2, scene.state(GET_MUSIC_TRACK_NUMBER, 1, 4, 0));
        // an album's songs by track, the disc part cut off
        assertEquals("Blue Skies", scene.string(GET_PLAYLIST_TITLE, 2, 0));
        // Blue Skies holds three songs in track order: Morning Light first, and Cloud Nine third
        // with track 12.
        assertEquals(3, scene.state(GET_MUSIC_COUNT, 2, 0));
        assertEquals("Morning Light", scene.string(GET_MUSIC_TITLE, 2, 0, 0));
        assertEquals("Cloud Nine", scene.string(GET_MUSIC_TITLE, 2, 0, 2));
        assertEquals(12, scene.state(GET_MUSIC_TRACK_NUMBER, 2, 0, 2));
        // Artist 1 is Bram Koss, with two songs, Neon first.
        assertEquals("Bram Koss", scene.string(GET_PLAYLIST_TITLE, 3, 1));
        assertEquals(2, scene.state(GET_MUSIC_COUNT, 3, 1));
        assertEquals("Neon", scene.string(GET_MUSIC_TITLE, 3, 1, 0));
        // The one playlist, Favourites, holds two songs, and its second is by Bram Koss.
        assertEquals("Favourites", scene.string(GET_PLAYLIST_TITLE, 0, 0));
        assertEquals(2, scene.state(GET_MUSIC_COUNT, 0, 0));
        assertEquals("Bram Koss", scene.string(GET_MUSIC_ARTIST, 0, 0, 1));
        // a playlist removed since the count was read has no title
        scene.service.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null);
        // The title query returns an empty string rather than failing.
        assertEquals("", scene.string(GET_PLAYLIST_TITLE, 0, 0));
    }

    @Test
    public void playPauseSeekNextPreviousAndCompletion() {
        Scene scene = new Scene();
        // play takes the same mode, list and song indexes; 1, 1, 0 is Morning Light, 201000 ms
        // long.
        scene.play(1, 1, 0);
        assertEquals(1, scene.state(IS_PLAYING));
        assertEquals("Morning Light", scene.string(GET_PLAYING_TITLE));
        assertEquals("Aria", scene.string(GET_PLAYING_ARTIST));
        assertEquals("Blue Skies", scene.string(GET_PLAYING_ALBUM_TITLE));
        assertEquals(201000f, scene.number(GET_PLAYING_DURATION), 0);
        // After one second of idling, the reported time is at least 990 ms, which leaves a little
        // slack.
        Scene.idle(1000);
        assertTrue(scene.number(GET_PLAYING_TIME) >= 990);

        // PLAYSTOP with 1 resumes a paused song.
        scene.set(PAUSE, 0);
        assertEquals(0, scene.state(IS_PLAYING));
        scene.set(PLAYSTOP, 1);
        assertEquals(1, scene.state(IS_PLAYING));
        // Seeking to 60 s and then idling 10 ms puts the time at or past 60000.
        scene.setFloat(SEEK_TO, 60000f);
        Scene.idle(10);
        assertTrue(scene.number(GET_PLAYING_TIME) >= 60000);

        // next while paused starts the other song's file from its start
        scene.set(PAUSE, 0);
        scene.set(NEXT, 0);
        Scene.idle(20);
        assertEquals("Neon", scene.string(GET_PLAYING_TITLE));
        assertEquals(1, scene.state(IS_PLAYING));
        // A time under 1000 ms confirms the new song starts from zero.
        assertTrue(scene.number(GET_PLAYING_TIME) < 1000);
        // previous while paused starts the other song's file from its start
        scene.setFloat(SEEK_TO, 60000f);
        Scene.idle(10);
        scene.set(PAUSE, 0);
        scene.set(PREVIOUS, 0);
        Scene.idle(20);
        assertEquals("Morning Light", scene.string(GET_PLAYING_TITLE));
        assertEquals(1, scene.state(IS_PLAYING));
        assertTrue(scene.number(GET_PLAYING_TIME) < 1000);

        // the song ends and the next one plays
        Scene.idle(201000);
        // Idling for Morning Light's 201000 ms runs it to completion under the starting repeat
        // mode, and the next list item, Neon, starts.
        assertEquals("Neon", scene.string(GET_PLAYING_TITLE));
        assertEquals(1, scene.state(IS_PLAYING));

        // a song whose file is gone plays nothing, and the app plays on
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/Aria/Skyline.mp3"), new IOException());
        // Skyline's data source now throws IOException, so play(1, 4, 0) leaves nothing playing,
        // yet the next play of Cloud Nine works.
        scene.play(1, 4, 0);
        assertEquals(0, scene.state(IS_PLAYING));
        scene.play(1, 0, 0);
        assertEquals("Cloud Nine", scene.string(GET_PLAYING_TITLE));
        assertEquals(1, scene.state(IS_PLAYING));
    }

    @Test
    public void repeatCyclesShuffleAndVolumeAsTheServiceKeepsThem() {
        Scene scene = new Scene();
        assertEquals(0, scene.state(GET_REPEAT_MODE));
        // SET_REPEAT_MODE ignores its value and steps 0, 1, 2 and back to 0: 7 gives 1, 0 gives 2,
        // and 2 gives 0.
        scene.set(SET_REPEAT_MODE, 7);
        assertEquals(1, scene.state(GET_REPEAT_MODE));
        scene.set(SET_REPEAT_MODE, 0);
        assertEquals(2, scene.state(GET_REPEAT_MODE));
        scene.set(SET_REPEAT_MODE, 2);
        assertEquals(0, scene.state(GET_REPEAT_MODE));
        scene.set(SET_SHUFFLE_MODE, 1);
        assertEquals(1, scene.state(GET_SHUFFLE_MODE));

        AudioManager audio = (AudioManager) scene.service.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume is a fraction of the music stream's maximum, rounded to a step; with a maximum of
        // 15, 0.5 sets step 8 and GET_VOLUME reads back 8/15, about 0.533, not 0.5.
        scene.setFloat(SET_VOLUME, 0.5f);
        assertEquals(Math.round(max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals((float) Math.round(max * 0.5f) / max, scene.number(GET_VOLUME), 0.0001);
    }

    @Test
    public void searchDialogThenSearchModeListsAndPlaysWhatWasFound() {
        Scene scene = new Scene();
        // Value 0 shows no dialog; 1 shows the search dialog under the tag searchMusicFragmentTag.
        scene.set(SHOW_INPUT_FIELD, 0);
        Scene.idle(10);
        assertNull(scene.activity.getSupportFragmentManager().findFragmentByTag("searchMusicFragmentTag"));
        scene.set(SHOW_INPUT_FIELD, 1);
        Scene.idle(10);
        DialogFragment dialog = (DialogFragment) scene.activity.getSupportFragmentManager()
                .findFragmentByTag("searchMusicFragmentTag");
        EditText term = (EditText) dialog.getDialog().findViewById(R.id.searchEditTerm);
        term.setText("rock's");
        // The changed flag reads 1 after typing and 0 again once the text has been read.
        assertEquals(1, scene.state(INPUT_FIELD_CHANGED));
        assertEquals("rock's", scene.string(GET_INPUT_FIELD_TEXT));
        assertEquals(0, scene.state(INPUT_FIELD_CHANGED));
        assertEquals(0, scene.state(INPUT_FIELD_RETURNED));
        // Pressing the search button sets the returned flag and dismisses the dialog.
        dialog.getDialog().findViewById(R.id.doSearch).performClick();
        Scene.idle(10);
        assertEquals(1, scene.state(INPUT_FIELD_RETURNED));
        assertTrue(!dialog.isAdded());

        // A search is the term sent through embeddedSetString, then SEARCH with a mode through
        // SET_INT_ARRAY: 0 for playlists, 1 for songs, 2 for albums, 3 for artists; results are
        // read in mode 4.
        scene.exCommand.embeddedSetString(scene.engineView, SEARCH, "rock's".getBytes());
        scene.setIntArray(SET_INT_ARRAY, SEARCH, 1);
        assertEquals(1, scene.state(GET_PLAYLIST_COUNT, 4));
        assertEquals("Rock's Road", scene.string(GET_PLAYLIST_TITLE, 4, 0));
        scene.play(4, 0, 0);
        assertEquals("Rock's Road", scene.string(GET_PLAYING_TITLE));
        assertEquals(1, scene.state(IS_PLAYING));
        // each result of an all-songs search answers its own values
        scene.exCommand.embeddedSetString(scene.engineView, SEARCH, "n".getBytes());
        scene.setIntArray(SET_INT_ARRAY, SEARCH, 1);
        // The term n matches four titles, Cloud Nine, Morning Light, Neon and Skyline, so result 1
        // is Morning Light, with its 201000 ms and track 1.
        assertEquals(4, scene.state(GET_PLAYLIST_COUNT, 4));
        assertEquals("Morning Light", scene.string(GET_MUSIC_TITLE, 4, 1, 0));
        assertEquals(201000f, scene.number(GET_MUSIC_DURATION, 4, 1, 0), 0);
        assertEquals(1, scene.state(GET_MUSIC_TRACK_NUMBER, 4, 1, 0));

        // Album search ignores case: SKIES finds Blue Skies with its three songs.
        scene.exCommand.embeddedSetString(scene.engineView, SEARCH, "SKIES".getBytes());
        scene.setIntArray(SET_INT_ARRAY, SEARCH, 2);
        assertEquals(1, scene.state(GET_PLAYLIST_COUNT, 4));
        assertEquals("Blue Skies", scene.string(GET_PLAYLIST_TITLE, 4, 0));
        assertEquals(3, scene.state(GET_MUSIC_COUNT, 4, 0));
        assertEquals("Aria", scene.string(GET_MUSIC_ARTIST, 4, 0, 1));
        scene.exCommand.embeddedSetString(scene.engineView, SEARCH, "koss".getBytes());
        scene.setIntArray(SET_INT_ARRAY, SEARCH, 3);
        assertEquals("Bram Koss", scene.string(GET_PLAYLIST_TITLE, 4, 0));
        scene.exCommand.embeddedSetString(scene.engineView, SEARCH, "fav".getBytes());
        scene.setIntArray(SET_INT_ARRAY, SEARCH, 0);
        assertEquals("Favourites", scene.string(GET_PLAYLIST_TITLE, 4, 0));
    }

    @Test
    public void stoppingWhilePlayingPostsTheNotificationAndResumingRemovesIt() {
        Scene scene = new Scene();
        // With nothing played, stopping the activity posts no foreground notification.
        scene.controller.pause().stop();
        assertNull(shadowOf(scene.service).getLastForegroundNotification());
        scene.controller.restart().resume();

        scene.play(1, 1, 0);
        // Stopping while a song plays moves the service to the foreground with a notification.
        scene.controller.pause().stop();
        Notification notification = shadowOf(scene.service).getLastForegroundNotification();
        assertEquals("Playing", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is album, artist and title joined by <>, and the content intent reopens
        // LUX3DMP.
        assertEquals("Blue Skies <> Aria <> Morning Light", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LUX3DMP.class.getName(), open.getComponent().getClassName());
        // the song ends and the notification names the next one once it plays
        Scene.idle(201000);
        notification = shadowOf(scene.service).getLastForegroundNotification();
        assertEquals("Night Drive <> Bram Koss <> Neon", notification.extras.getString(Notification.EXTRA_TEXT));

        // Resuming the activity takes the service out of the foreground.
        scene.controller.restart().resume();
        assertTrue(shadowOf(scene.service).isForegroundStopped());
    }

    @Test
    public void mediaBroadcastStopsPlayThenTheLibraryIsRebuiltOnce() {
        Scene scene = new Scene();
        scene.play(1, 1, 0);
        // Before the rescan, Blue Skies and artist 0 each hold three songs, and only one title
        // contains a.
        assertEquals(3, scene.state(GET_MUSIC_COUNT, 2, 0));
        assertEquals(3, scene.state(GET_MUSIC_COUNT, 3, 0));
        scene.exCommand.embeddedSetString(scene.engineView, SEARCH, "a".getBytes());
        scene.setIntArray(SET_INT_ARRAY, SEARCH, 1);
        assertEquals(1, scene.state(GET_PLAYLIST_COUNT, 4));
        // the card now holds one more song, in a store that keeps each cursor it hands out
        Robolectric.setupContentProvider(CountingMediaProvider.class, "media");
        SampleLibrary.insert(scene.service.getContentResolver());
        // Adds Aurora, track 3 of Blue Skies by Aria, 100000 ms long, so the album, the artist and
        // the all-songs list each grow by one.
        SampleLibrary.addSong(scene.service.getContentResolver(), "Aurora", "Aria", "Blue Skies", 3, 100000);
        // The scanner-finished broadcast for the card stops playback.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
        Scene.idle(10);
        assertEquals(0, scene.state(IS_PLAYING));

        // The update flag reads 1; after a further idle the library is rebuilt with a toast, and
        // afterwards the flag reads 0.
        assertEquals(1, scene.state(IS_NEED_LIBRARY_UPDATE));
        Scene.idle(10);
        assertEquals("Lux3D rescan ...", ShadowToast.getTextOfLatestToast());
        // Counts grow to 6 songs and to 4 each for Blue Skies and artist 0, and searching for a
        // now finds Aurora too.
        assertEquals(6, scene.state(GET_PLAYLIST_COUNT, 1));
        assertEquals(4, scene.state(GET_MUSIC_COUNT, 2, 0));
        assertEquals(4, scene.state(GET_MUSIC_COUNT, 3, 0));
        scene.exCommand.embeddedSetString(scene.engineView, SEARCH, "a".getBytes());
        scene.setIntArray(SET_INT_ARRAY, SEARCH, 1);
        assertEquals(2, scene.state(GET_PLAYLIST_COUNT, 4));
        assertEquals("Aurora", scene.string(GET_PLAYING_TITLE));
        assertEquals(0, scene.state(IS_NEED_LIBRARY_UPDATE));
        // Every cursor the counting provider handed out has been closed.
        for (Cursor cursor : CountingMediaProvider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    /** The phone's media store, keeping each cursor it hands out. */
    public static class CountingMediaProvider extends MediaProvider {
        /**
         * Static, so it holds cursors from every query in the process and the test can check them
         * after the rebuild.
         */
        static final List<Cursor> cursors = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries pass through unchanged; only the cursor is recorded.
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void audioFocusLossTransientLossDuckAndGain() {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records each MediaPlayer made and sets ASSERT, so any call the app makes in a state the
        // player does not allow fails the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        Scene scene = new Scene();
        scene.play(1, 1, 0);
        AudioManager audio = (AudioManager) scene.service.getSystemService(Context.AUDIO_SERVICE);
        // Playing requests lasting focus on the music stream; its listener is driven by hand
        // below.
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        AudioManager.OnAudioFocusChangeListener focus = request.listener;
        // The last player created is the one checked for volume and state.
        MediaPlayer player = players.get(players.size() - 1);

        // Ducking lowers the left volume to 0.1; a transient loss pauses, and a gain resumes and
        // restores volume 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0, scene.state(IS_PLAYING));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1, scene.state(IS_PLAYING));
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);

        // after a permanent loss a new idle player takes the next song
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss releases the player, so it reaches END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, scene.state(IS_PLAYING));
        // a gain then finds no song to resume
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0, scene.state(IS_PLAYING));
        // Playing again works: index 2 is Neon.
        scene.play(1, 2, 0);
        assertEquals(1, scene.state(IS_PLAYING));
        assertEquals("Neon", scene.string(GET_PLAYING_TITLE));
    }
}
