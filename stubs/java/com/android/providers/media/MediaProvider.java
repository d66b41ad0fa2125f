/*
 * Stand-in for the phone's media store (the "media" content provider, not available here): songs,
 * playlists, playlist members, album art and images on SQLite. Albums and artists are derived
 * from the songs; the internal volume holds nothing unless something is inserted there.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaProvider extends ContentProvider {
    static final String AUDIO_COLUMNS = "_data TEXT, _display_name TEXT, _size INTEGER, mime_type TEXT, "
            + "title TEXT, artist TEXT, album TEXT, artist_id INTEGER, album_id INTEGER, duration INTEGER, "
            + "track INTEGER, is_music INTEGER DEFAULT 1, is_alarm INTEGER DEFAULT 0, "
            + "is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0";
    static final String ALBUMS = "(SELECT album_id AS _id, album, artist, volume, COUNT(*) AS numsongs, "
            + "(SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art "
            + "FROM audio WHERE is_music != 0 GROUP BY volume, album_id)";
    static final String ARTISTS = "(SELECT artist_id AS _id, artist, volume, COUNT(DISTINCT album_id) "
            + "AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio WHERE is_music != 0 "
            + "GROUP BY volume, artist_id)";
    static final String MEMBERS = "(SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order, a.volume, "
            + "a._data, a._display_name, a._size, a.mime_type, a.title, a.artist, a.album, a.artist_id, "
            + "a.album_id, a.duration, a.track, a.is_music, a.is_alarm, a.is_notification, a.is_podcast, "
            + "a.is_ringtone FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // With a null name, SQLiteOpenHelper keeps the database in memory, so each provider
        // instance starts empty. The phone's provider keeps its database on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, "
                        + AUDIO_COLUMNS + ")");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
                db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, "
                        + "name TEXT, _data TEXT)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, "
                        + "_display_name TEXT, title TEXT, description TEXT, mime_type TEXT, date_added INTEGER, "
                        + "date_modified INTEGER, is_pending INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table behind a URI: volume/audio/media, albums, artists, playlists[/id/members], albumart, images/media. */
    private String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String kind = path.size() > 2 ? path.get(1) + "/" + path.get(2) : "";
        if (kind.equals("audio/playlists") && path.size() == 5 && path.get(4).equals("members")) {
            return MEMBERS;
        }
        if (kind.equals("audio/media")) {
            return "audio";
        } else if (kind.equals("audio/albums")) {
            return ALBUMS;
        } else if (kind.equals("audio/artists")) {
            return ARTISTS;
        } else if (kind.equals("audio/playlists")) {
            return "playlists";
        } else if (kind.equals("audio/albumart")) {
            return "album_art";
        } else if (kind.equals("images/media")) {
            return "images";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String table = table(uri);
        builder.setTables(table);
        List<String> path = uri.getPathSegments();
        if (!table.equals("album_art")) {
            builder.appendWhere("volume = ");
            builder.appendWhereEscapeString(path.get(0));
        }
        if (table.equals(MEMBERS)) {
            builder.appendWhere(" AND playlist_id = " + Long.parseLong(path.get(3)));
        } else if (path.size() == 4) {
            builder.appendWhere(" AND _id = " + Long.parseLong(path.get(3)));
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private long idOf(String table, String column, String name) {
        Cursor c = db.query(table, new String[] { "_id" }, column + " = ?", new String[] { String.valueOf(name) },
                null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues row = new ContentValues();
        row.put(column, String.valueOf(name));
        return db.insert(table, null, row);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        List<String> path = uri.getPathSegments();
        if (table.equals(MEMBERS)) {
            row.put("playlist_id", Long.parseLong(path.get(3)));
            return ContentUris.withAppendedId(uri, db.insert("audio_playlists_map", null, row));
        }
        if (table.equals("album_art")) {
            db.replace(table, null, row);
            return ContentUris.withAppendedId(uri, row.getAsLong("album_id"));
        }
        row.put("volume", path.get(0));
        if (table.equals("audio")) {
            row.put("album_id", idOf("albums", "album", row.getAsString("album")));
            row.put("artist_id", idOf("artists", "artist", row.getAsString("artist")));
        }
        long id = db.insert(table, null, row);
        if (table.equals("images")) {
            File file = new File(new File(getContext().getCacheDir(), "images"), id + ".jpg");
            file.getParentFile().mkdirs();
            ContentValues data = new ContentValues();
            data.put("_data", file.getPath());
            db.update(table, data, "_id = ?", new String[] { String.valueOf(id) });
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        String where = path.size() == 4 ? "_id = " + Long.parseLong(path.get(3)) : selection;
        // Update and delete here notify no observers, unlike insert above. The phone's provider
        // reports changes after them.
        return db.update(table(uri), values, where, path.size() == 4 ? null : selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        String where = path.size() == 4 ? "_id = " + Long.parseLong(path.get(3)) : selection;
        return db.delete(table(uri), where, path.size() == 4 ? null : selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives a null MIME type here, where the phone's provider answers with the
        // audio, playlist or image types.
        return null;
    }

    /** Serves album art by album id and image files by image id. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String table = table(uri);
        List<String> path = uri.getPathSegments();
        if (path.size() != 4) {
            throw new FileNotFoundException(uri.toString());
        }
        String key = table.equals("album_art") ? "album_id" : "_id";
        Cursor c = db.query(table, new String[] { "_data" }, key + " = ?", new String[] { path.get(3) }, null, null,
                null);
        try {
            if (!c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }
}
