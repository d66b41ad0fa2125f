/*
 * Host part (Robolectric stands in for the phone): the small music library the phone's media
 * store is seeded with, and the durations MediaPlayer knows for its files.
 */
package lux3dmp.host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class SampleLibrary {
    public static final String ART = new File("stubs/host/sample/blue-album.png").getAbsolutePath();

    /** Inserts the sample songs, the album art of "Blue Skies" and the playlist "Favourites". */
    public static void insert(ContentResolver resolver) {
        Uri morning = addSong(resolver, "Morning Light", "Aria", "Blue Skies", 1, 201000);
        addSong(resolver, "Skyline", "Aria", "Blue Skies", 2, 185000);
        // MediaStore's TRACK value carries the disc number in its thousands, so 2012 reads as disc
        // 2, track 12.
        addSong(resolver, "Cloud Nine", "Aria", "Blue Skies", 2012, 240000);
        Uri neon = addSong(resolver, "Neon", "Bram Koss", "Night Drive", 2, 199000);
        addSong(resolver, "Rock's Road", "Bram Koss", "Night Drive", 1, 222000);
        ContentValues alarm = song("Alarm Beep", "Phone", "Sounds", 1, 3000);
        alarm.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 0);
        alarm.put(MediaStore.Audio.AudioColumns.IS_ALARM, 1);
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, alarm);

        ContentValues art = new ContentValues();
        art.put("album_id", albumId(resolver, morning));
        art.put("_data", ART);
        resolver.insert(Uri.parse("content://media/external/audio/albumart"), art);

        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, "Favourites");
        Uri favourites = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist);
        long playlistId = Long.parseLong(favourites.getLastPathSegment());
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int order = 0;
        for (Uri song : new Uri[] { neon, morning }) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, Long.parseLong(song.getLastPathSegment()));
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++);
            resolver.insert(members, member);
        }
    }

    static ContentValues song(String title, String artist, String album, int track, int duration) {
        String file = "/sdcard/Music/" + artist + "/" + title + ".mp3";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.TRACK, track);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.DATA, file);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, title + ".mp3");
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.SIZE, duration * 16);
        // Robolectric's MediaPlayer takes a source's duration from this registration rather than
        // reading the file, as a phone would.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(duration, 10));
        return values;
    }

    /** Adds a song to the media store, as a scan of a new file would. */
    public static Uri addSong(ContentResolver resolver, String title, String artist, String album, int track,
            int duration) {
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song(title, artist, album, track, duration));
    }

    static long albumId(ContentResolver resolver, Uri song) {
        android.database.Cursor c = resolver.query(song, new String[] { MediaStore.Audio.Media.ALBUM_ID }, null, null,
                null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
