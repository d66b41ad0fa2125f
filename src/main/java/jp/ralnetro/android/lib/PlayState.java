/*
 * Holds the player's current state in one mutable object: the current track's
 * MediaCursor.MediaInfo, plus a stopped flag, playlist mode and position, repeat and shuffle modes
 * and an elapsed time. All the track getters except getArtistID read through the stored MediaInfo
 * and fall back to -1, 0, "" or null while none is set. The modes and counters are plain fields
 * that are set and read independently, and nothing here ties them to each other or to the track.
 * toString joins a summary of both parts into one pipe-separated line for logging.
 */
package jp.ralnetro.android.lib;

import android.util.Log;

import jp.ralnetro.android.lib.queries.MediaCursor;

public class PlayState
{
   private  final static String LOGCAT = PlayState.class.getSimpleName() ;
   /**
    * Current track, null until setMediaInfo is called; it is replaced as a whole and never edited
    * in place.
    */
   private MediaCursor.MediaInfo mediaInfo = null ;
   private boolean isStopped = false ;
   private PlayListMode playListMode = PlayListMode.ALLSONG ;
   /**
    * Stored exactly as given, with no range check against any playlist size.
    */
   private int playListPosition = 0 ;
   private RepeatMode repeatMode = RepeatMode.NO_REPEAT ;
   private ShuffleMode shuffleMode = ShuffleMode.SHUFFLE_OFF ;
   /**
    * Elapsed time is kept here and not in MediaInfo; it stays 0 until setElapsedMediaTime is
    * called.
    */
   private int elapseMediaTime ;

   public enum PlayListMode
   {
      ALLSONG,
      PLAYALBUM,
      PLAYARTIST,
      PLAYLIST,
      PLAYSEARCH
   };

   public enum RepeatMode
   {
      NO_REPEAT,
      PLAYLIST_REPEAT,
      SINGLE_REPEAT
   };

   public enum ShuffleMode
   {
      SHUFFLE_OFF,
      SHUFFLE_ON
   };

   public PlayState( )
   {
      super() ;
   }

   /**
    * Returns -1 as the "no track" value and logs which branch was taken.
    */
   public long getAlbumID()
   {
      long result = -1 ;
      if ( mediaInfo != null )
      {
         Log.d( LOGCAT, "getAlbumID mediaInfo available" ) ;
         result = mediaInfo.albumID ;
      }
      else
      {
         Log.d( LOGCAT, "getAlbumID mediaInfo not initialised." ) ;
      }
      return result ;
   }

   public long getArtistID()
   {
      return mediaInfo.artistID ;
   }

   /**
    * Returns a fixed half volume that no state here affects.
    */
   public float getVolumeScale()
   {
      return .5f ;
   }

   public boolean isStopped()
   {
      return isStopped ;
   }

   /**
    * A null argument clears the current track, so the track getters return their defaults
    * afterwards. Old-to-new values are logged only when both the old and the new track exist; a
    * null old album is printed as an empty string.
    */
   public void setMediaInfo( MediaCursor.MediaInfo mediaInfo )
   {
      Log.d( LOGCAT, "setMediaInfo" ) ;
      if ( ( this.mediaInfo != null ) && ( mediaInfo != null ) )
      {
         String oldAlbum = ( this.mediaInfo.album == null ) ? "" : this.mediaInfo.album ;
         Log.d( LOGCAT, "Album " + oldAlbum + "->" + mediaInfo.album ) ;
         Log.d( LOGCAT, "AlbumID " + this.mediaInfo.albumID + "->" + mediaInfo.albumID ) ;
         Log.d( LOGCAT, "Artist " + this.mediaInfo.artist + "->" + mediaInfo.artist ) ;
         Log.d( LOGCAT, "ArtistID " + this.mediaInfo.artistID + "->" + mediaInfo.artistID ) ;
         Log.d( LOGCAT, "Data " + this.mediaInfo.data + "->" + mediaInfo.data ) ;
         Log.d( LOGCAT, "Duration " + this.mediaInfo.duration + "->" + mediaInfo.duration ) ;
         Log.d( LOGCAT, "PlayPosition " + this.mediaInfo.playPosition + "->" + mediaInfo.playPosition ) ;
         Log.d( LOGCAT, "Title " + this.mediaInfo.title + "->" + mediaInfo.title ) ;
      }
      this.mediaInfo = mediaInfo ;
   }

   public void setStopped( boolean isStopped )
   {
      this.isStopped = isStopped ;
   }

   public PlayListMode getPlayListMode()
   {
      return playListMode ;
   }

   public void setPlayListMode( PlayListMode playListMode )
   {
      this.playListMode = playListMode ;
      Log.d( LOGCAT, "setPlayListMode : " + playListMode ) ;
   }

   public int getPlayListPosition()
   {
      return playListPosition ;
   }

   public void setPlayListPosition( int playListPosition )
   {
      this.playListPosition = playListPosition ;
   }

   public RepeatMode getRepeatMode()
   {
      return repeatMode ;
   }

   public void setRepeatMode( RepeatMode repeatMode )
   {
      this.repeatMode = repeatMode ;
   }

   public ShuffleMode getShuffleMode()
   {
      return shuffleMode ;
   }

   public void setShuffleMode( ShuffleMode shuffleMode )
   {
      this.shuffleMode = shuffleMode ;
   }

   public String getDataSource()
   {
      // The DATA column of the current track, or null when no track is set.
      return ( mediaInfo != null ) ? mediaInfo.data : null ;
   }

   public int getElapsedMediaTime()
   {
      return elapseMediaTime ;
   }

   public void setElapsedMediaTime( int elapseMediaTime )
   {
      this.elapseMediaTime = elapseMediaTime ;
   }

   /**
    * The long duration is narrowed to int by the cast; it is 0 when no track is set.
    */
   public int getDuration()
   {
      return ( mediaInfo != null ) ? (int)mediaInfo.duration : 0 ;
   }

   /**
    * The cursor row at which the track was cached, or 0 when no track is set.
    */
   public int getPlayPosition()
   {
      return ( mediaInfo != null ) ? mediaInfo.playPosition : 0 ;
   }

   /**
    * With no track set, this yields "||null|ALB -1|ART -1|null|STP false|PLP 0|RPT NO_REPEAT|SHF
    * SHUFFLE_OFF", because the album and title fall back to "" while the artist and data fall back
    * to null.
    */
   @Override
   public String toString()
   {
      String album = ( getMediaAlbumTitle() ) ;
      String title = ( getMediaTitle() ) ;
      String artist = ( getMediaArtist() ) ;
      String albumID = ( "ALB " + getAlbumID() ) ;
      // Does its own null check instead of calling getArtistID, so it gives -1 like getAlbumID.
      String artistID = ( "ART " + ( ( mediaInfo != null ) ? mediaInfo.artistID : -1 ) ) ;
      String data = ( getDataSource() ) ;
      String stopped = ( "STP " + isStopped ) ;
      String playPosition = ( "PLP " + getPlayPosition() ) ;
      String repeat = ( "RPT " + repeatMode ) ;
      String shuffle = ("SHF "  + shuffleMode ) ;
      return album + "|" + title + "|" + artist + "|" + albumID + "|" + artistID + "|" + data + "|" + stopped + "|" + playPosition + "|" + repeat + "|" + shuffle ;
   }


   public String getMediaAlbumTitle()
   {
      return ( mediaInfo != null ) ? mediaInfo.album : "" ;
   }

   public String getMediaTitle()
   {
      return ( mediaInfo != null ) ? mediaInfo.title : "" ;
   }

   /**
    * Unlike the album and title getters, this falls back to null rather than "".
    */
   public String getMediaArtist()
   {
      return ( mediaInfo != null ) ? mediaInfo.artist : null ;
   }

}
