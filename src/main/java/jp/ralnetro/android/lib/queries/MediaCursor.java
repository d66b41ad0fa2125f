/*
 * Reads every audio row from the media store into memory and answers count queries from that
 * cache. build runs a MediaQuery whose query step walks the cursor once. It turns each row of the
 * projected columns into an immutable MediaInfo and indexes it twice: by cursor position, which
 * follows ascending title order, and by media id. The resulting MediaCache goes into the public
 * mediaCache field, so build must have run before getCount. debugCursor and debugCursorShowColumns
 * are static logging helpers that work on any cursor, apart from the cache.
 */
package jp.ralnetro.android.lib.queries;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.TreeMap;

import jp.ralnetro.android.lib.subsystems.MusicDatabaseFragment;

public abstract class MediaCursor extends QueryCursor
{
   protected static final String LOGCAT = MediaCursor.class.getSimpleName() ;
   /**
    * Null until build returns; getCount dereferences it.
    */
   public MediaCache mediaCache ;

   @Override
   public Uri getExternalContentProvider()
   {
      return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI ;
   }

   @Override
   public Uri getInternalContentProvider()
   {
      return MediaStore.Audio.Media.INTERNAL_CONTENT_URI ;
   }

   /**
    * Two lookup maps over the same MediaInfo objects, plus the row count the cursor reported.
    */
   public class MediaCache
   {
      /**
       * Keyed by cursor position, 0 to n-1, in ascending title order.
       */
      public final TreeMap< Integer, MediaCursor.MediaInfo > positionMap ;
      /**
       * Keyed by the media _ID column.
       */
      public final TreeMap< Long, MediaCursor.MediaInfo > idMap ;
      public final int mediaCount ;

      public MediaCache( TreeMap< Integer, MediaCursor.MediaInfo > positionMap, TreeMap< Long, MediaCursor.MediaInfo > idMap, int mediaCount )
      {
         this.positionMap = positionMap ;
         this.idMap = idMap ;
         this.mediaCount = mediaCount ;
      }
   }

   /**
    * A snapshot of one audio row taken at build time; all fields are final.
    */
   public class MediaInfo
   {
      /**
       * Equal to the row's key in positionMap.
       */
      public final int playPosition ;
      public final long mediaID ;
      public final String title ;
      public final String artist ;
      public final long artistID ;
      public final String album ;
      public final long albumID ;
      public final String data ;
      public final long duration ;
      public final String displayName ;
      public final String mimeType ;
      public final long size ;
      /**
       * Track number with the disc part removed, so 0 to 99.
       */
      public final int trackNumber ;

      public MediaInfo( int playPosition, long mediaID, String title, String artist, long artistID, String album, long albumID, String data, long duration, String displayName, String mimeType, long size, int trackNumber )
      {
         this.playPosition = playPosition ;
         this.mediaID = mediaID ;
         this.title = title ;
         this.artist = artist ;
         this.artistID = artistID ;
         this.album = album ;
         this.albumID = albumID ;
         this.data = data ;
         this.duration = duration ;
         this.displayName = displayName ;
         this.mimeType = mimeType ;
         this.size = size ;
         this.trackNumber = trackNumber ;
      }
   }

   /**
    * execute runs synchronously, and the field is assigned only after the whole cursor has been
    * read. If the query throws, mediaCache keeps its previous value.
    */
   public void build()
   {
      mediaCache = new MediaQuery< MediaCache >()
      {
         @Override
         protected MediaCache query( Cursor cursor )
         {
            // Columns are looked up by name, so the order in getProjection does not matter; a
            // missing column fails the build with IllegalArgumentException.
            int COLUMN_ID_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media._ID ) ;
            int COLUMN_TITLE_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.TITLE ) ;
            int COLUMN_ARTIST_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.ARTIST ) ;
            int COLUMN_ARTIST_ID_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.ARTIST_ID ) ;
            int COLUMN_ALBUM_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.ALBUM ) ;
            int COLUMN_ALBUM_ID_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.ALBUM_ID ) ;
            int COLUMN_DATA_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.DATA ) ;
            int COLUMN_DURATION_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.DURATION ) ;
            int COLUMN_DISPLAY_NAME_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.DISPLAY_NAME ) ;
            int COLUMN_MIME_TYPE_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.MIME_TYPE ) ;
            int COLUMN_SIZE_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.SIZE ) ;
            int COLUMN_TRACK_INDEX = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.TRACK ) ;

            // Read before iterating; each position is a distinct key, so this equals the size of
            // positionMap.
            int mediaCount = cursor.getCount() ;
            Log.d( LOGCAT, "Media Count :" + mediaCount ) ;
            TreeMap< Integer, MediaCursor.MediaInfo > localPositionMap = new TreeMap<Integer, MediaInfo>() ;
            TreeMap< Long, MediaCursor.MediaInfo > localIDMap = new TreeMap<Long, MediaInfo>() ;

            // An empty cursor makes moveToFirst return false, leaving empty maps and a count of 0.
            if ( cursor.moveToFirst() )
            {
               do
               {
                  Integer position = cursor.getPosition() ;
                  long id = cursor.getLong( COLUMN_ID_INDEX ) ;
                  String title = cursor.getString( COLUMN_TITLE_INDEX ) ;
                  String artist = cursor.getString( COLUMN_ARTIST_INDEX ) ;
                  long artistID = cursor.getLong( COLUMN_ARTIST_ID_INDEX ) ;
                  String album = cursor.getString( COLUMN_ALBUM_INDEX ) ;
                  long albumID = cursor.getLong( COLUMN_ALBUM_ID_INDEX ) ;
                  String data = cursor.getString( COLUMN_DATA_INDEX ) ;
                  long duration = cursor.getLong( COLUMN_DURATION_INDEX ) ;
                  String displayName = cursor.getString( COLUMN_DISPLAY_NAME_INDEX ) ;
                  String mimeType = cursor.getString( COLUMN_MIME_TYPE_INDEX ) ;
                  long size = cursor.getLong( COLUMN_SIZE_INDEX ) ;
                  int trackWithDisk = cursor.getInt( COLUMN_TRACK_INDEX ) ;
                  // the track column may carry the disc number above the last two digits
                  int track = trackWithDisk % 100 ;
                  // For example, a stored track of 2005 becomes 5, while 12 stays 12.
                  MediaInfo mediaInfo = new MediaInfo( position, id, title, artist, artistID, album, albumID, data, duration, displayName, mimeType, size, track ) ;
                  localPositionMap.put( position, mediaInfo ) ;
                  // A repeated id would replace the earlier entry in idMap, while positionMap
                  // still keeps both rows.
                  localIDMap.put( id, mediaInfo ) ;
                  Log.d( LOGCAT, "Caching media " + title + " atPosition " + position + " track : " + track + " albumID :" + albumID ) ;
               } while ( cursor.moveToNext() ) ;

            }
            return new MediaCache( localPositionMap, localIDMap, mediaCount ) ;
         }
      }.execute() ;
   }

   public MediaCursor( MusicDatabaseFragment mDB )
   {
      super( mDB ) ;
   }

   @Override
   public String[] getProjection()
   {
      return new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.TRACK } ;
   }

   @Override
   public String getSortOrder()
   {
      // Positions in positionMap, and so MediaInfo.playPosition, follow this ascending title
      // order.
      return (MediaStore.Audio.Media.TITLE + " ASC") ;
   }

   /**
    * Answers from the cache rather than from a live cursor, so build must have completed first.
    */
   @Override
   public int getCount()
   {
      Log.d(LOGCAT, "MediaCursor getCount :" + mediaCache.mediaCount ) ;
      return mediaCache.mediaCount ;
   }

   /**
    * Logs the column names on the calling thread, then logs the rows on a new thread.
    */
   public static void debugCursor( Cursor cursor )
   {
      // The non-empty guard matters: on an empty cursor isLast never becomes true, so the row loop
      // would not end.
      if ( ( null != cursor ) && ( 0 != cursor.getCount() ) )
      {
         Log.d( LOGCAT, "---------------------------------------------------------------------------------------" ) ;
         debugCursorShowColumns( cursor ) ;
         final Cursor cse = cursor ;
         // The caller returns before row logging finishes, and this thread moves the shared
         // cursor's position while it runs.
         Thread logThread = new Thread( new Runnable()
         {
            @Override
            public void run()
            {
               int col_c = cse.getColumnCount() ;
               // Starting before the first row makes the first moveToNext land on row 0; the loop
               // stops once the last row has been logged.
               cse.moveToPosition( -1 ) ;
               while ( !cse.isLast() )
               {
                  cse.moveToNext() ;
                  StringBuilder sb = new StringBuilder() ;
                  for ( int i = 0; i < col_c; i++ )
                  {
                     String columnEntry = cse.getString( i ) ;
                     sb.append( columnEntry ) ;
                     if ( ( i + 1 ) != col_c ) sb.append( "," ) ;
                  }
                  Log.d( LOGCAT, sb.toString() ) ;
               }
               Log.d( LOGCAT, "---------------------------------------------------------------------------------------------------------" ) ;
            }
         } ) ;
         logThread.start() ;
      }
   }

   /**
    * Joins the upper-cased column names with "    ," into one log line.
    */
   static void debugCursorShowColumns( Cursor cursor )
   {
      int col_c = cursor.getColumnCount() ;
      StringBuilder sb = new StringBuilder() ;
      for ( int i = 0; i < col_c; i++ )
      {
         String columnEntry = cursor.getColumnName( i ).toUpperCase() ;
         sb.append( columnEntry ) ;
         if ( ( i + 1 ) != col_c )
         {
            sb.append( "    ," ) ;
         }
      }
      Log.d( LOGCAT, sb.toString() ) ;
   }
}
