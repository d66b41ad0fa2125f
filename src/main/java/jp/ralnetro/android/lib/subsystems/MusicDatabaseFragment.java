/*
 * Answers questions about the music library, such as titles, artists, counts, album and artist
 * IDs, durations and track numbers, given a play-list mode and one or two positions. The
 * constructor builds four top-level loaders, each handed this instance. Per-album, per-artist and
 * per-playlist track lists are fetched through static factories on every call, never cached. In
 * PLAYSEARCH mode each query branches again on the stored searchPlayListMode and rebuilds the
 * matching loader from searchTerm, so both setters must run before any search query.
 * playListPosition picks an entry of the top-level list, and playPosition picks a track inside it,
 * except in all-songs modes, where playListPosition is itself the track.
 */
package jp.ralnetro.android.lib.subsystems;

import android.content.Context;
import android.util.Log;

import jp.ralnetro.android.lib.PlayState;
import jp.ralnetro.android.lib.queries.metacollections.AlbumLoader;
import jp.ralnetro.android.lib.queries.metacollections.ArtistLoader;
import jp.ralnetro.android.lib.queries.metacollections.PlayListLoader;
import jp.ralnetro.android.lib.queries.playablecollections.PlayList;
import jp.ralnetro.android.lib.queries.playablecollections.types.AlbumMediaLoader;
import jp.ralnetro.android.lib.queries.playablecollections.types.AllMediaLoader;
import jp.ralnetro.android.lib.queries.playablecollections.types.ArtistMediaLoader;
import jp.ralnetro.android.lib.queries.playablecollections.types.PlayListMediaLoader;

public class MusicDatabaseFragment  {

	private static final String LOGCAT = MusicDatabaseFragment.class.getSimpleName();

	/**
	 * Filter text passed to every getFromSearchTerm factory while in PLAYSEARCH mode; it is only
	 * changed through setSearchTerm.
	 */
	private String searchTerm;
	/**
	 * Second-level mode that decides which loader a PLAYSEARCH query uses. It stays null until
	 * setSearchPlayListMode runs, and switching on a null enum throws NullPointerException.
	 */
	private PlayState.PlayListMode searchPlayListMode;
	/**
	 * The four loaders below are built once and reused for every non-search query; search queries
	 * build fresh ones instead.
	 */
	private final AllMediaLoader allMediaLoader;
	private final AlbumLoader albumLoader;
	private final ArtistLoader artistLoader;
	private final PlayListLoader playListLoader;

	private final Context context;

	/**
	 * Each loader is given this instance, so the context field is assigned before they are built.
	 */
	public MusicDatabaseFragment (Context context) {

		Log.d(LOGCAT, "onCreate MusicDatabaseFragment");
		this.context = context;

		allMediaLoader = new AllMediaLoader(this);
		albumLoader = new AlbumLoader(this);
		artistLoader = new ArtistLoader(this);
		playListLoader = new PlayListLoader(this);

	}

	/**
	 * Fetches a fresh track list for one album per call; getMusicCount, getPlayList and
	 * getArtistID reach albums through it.
	 */
	public final AlbumMediaLoader getAlbumPlayListFromAlbumID(long albumID) {
		return AlbumMediaLoader.getFromAlbumID(this, albumID);
	}

	private final ArtistMediaLoader getArtistPlayListFromArtistID(long artistID) {
		return ArtistMediaLoader.getFromArtistID(this, artistID);
	}

	private final PlayListMediaLoader getPlayListPlayListFromPlayListID(long playListID) {
		return PlayListMediaLoader.getFromPlayListID(this, playListID);
	}

	/**
	 * The all-media loader is itself the play list, so all-songs mode indexes tracks directly by
	 * playListPosition.
	 */
	public final PlayList getAllMediaPlayList() {
		return allMediaLoader;
	}

	public final AlbumLoader getAlbums() {
		return albumLoader;
	}

	public final ArtistLoader getArtists() {
		return artistLoader;
	}

	public final PlayListLoader getPlayLists() {
		return playListLoader;
	}

	public final Context getContext() {
		return context;
	}

	/**
	 * All-songs, plain or searched, indexes the title by playListPosition; every other mode
	 * resolves the list through getPlayList and indexes by playPosition. For example, ALLSONG with
	 * positions (5, 0) gives track 5, while PLAYALBUM with (2, 3) gives the fourth track of the
	 * third album.
	 */
	public final String getMusicTitle(PlayState.PlayListMode playListMode, int playListPosition, int playPosition) {
		// Every reachable branch overwrites this value.
		String title = "fallThrough";
		switch (playListMode) {
			case ALLSONG: title = getPlayList(playListMode, playListPosition).getMusicTitle(playListPosition); break;
			case PLAYSEARCH:
				switch (searchPlayListMode) {
					case ALLSONG: title = getPlayList(playListMode, playListPosition).getMusicTitle(playListPosition); break;
					// In search-album mode, getPlayList resolves the album at playListPosition
					// among the search results; playPosition then picks the track in it.
					case PLAYALBUM:title = getPlayList(playListMode, playListPosition).getMusicTitle(playPosition); break;
					default: title = getPlayList(playListMode, playListPosition).getMusicTitle(playPosition); break;
				}
				break;
			default: title = getPlayList(playListMode, playListPosition).getMusicTitle(playPosition); break;
		}
		Log.d(LOGCAT,"getMusicTitle playListMode : "+playListMode+" playListPosition : "+playListPosition+" playPosition : "+playPosition);
		return title;
	}

	/**
	 * Gives the label of the entry at playlistPosition in the top-level list for the mode; for
	 * all-songs that entry is a single track, so its music title is used.
	 */
	public final String getPlayListTitle(PlayState.PlayListMode playListMode, int playlistPosition) {
		String title = "";

		switch (playListMode) {
			case PLAYLIST: title = getPlayLists().getPlayListTitleAtPosition(playlistPosition); break;
			case ALLSONG:title = getAllMediaPlayList().getMusicTitle(playlistPosition); break;
			case PLAYALBUM: title = getAlbums().getAlbumTitleAtPosition(playlistPosition); break;
			case PLAYARTIST: title = getArtists().getArtistAtPosition(playlistPosition); break;
			// Every branch here builds a new search loader from searchTerm rather than reusing the
			// cached loaders. A searchPlayListMode of PLAYSEARCH leaves the title empty.
			case PLAYSEARCH:{
				switch(searchPlayListMode) {
					case PLAYLIST: title = PlayListLoader.getFromSearchTerm(this, searchTerm).getPlayListTitleAtPosition(playlistPosition);break;
					case ALLSONG: title = AllMediaLoader.getFromSearchTerm(this, searchTerm).getMusicTitle(playlistPosition);break;
					case PLAYALBUM:title = AlbumLoader.getFromSearchTerm(this, searchTerm).getAlbumTitleAtPosition(playlistPosition);break;
					case PLAYARTIST: title = ArtistLoader.getFromSearchTerm(this, searchTerm).getArtistAtPosition(playlistPosition);break;
					case PLAYSEARCH:break;
					default:title = "DEFAULT";
				}
			}
			default: break;
		}
		// Logged for every mode, not only default ones.
		Log.d(LOGCAT, "getPlayListTitle default " + title);
		return title;
	}

	/**
	 * Mirrors getMusicTitle: all-songs modes index by playListPosition and ignore position, while
	 * the rest index the resolved list by position.
	 */
	public final String getMusicArtist(PlayState.PlayListMode playListMode, int playListPosition, int position) {
		String artist = "";
		switch (playListMode) {
			case ALLSONG: artist = getAllMediaPlayList().getMusicArtist((playListPosition));break;
			case PLAYSEARCH:
				Log.d(LOGCAT, "getMusicArtist   searchPlayListMode : " + searchPlayListMode);
				switch (searchPlayListMode) {
					case ALLSONG: artist = AllMediaLoader.getFromSearchTerm(this, searchTerm).getMusicArtist((playListPosition)); break;
					default: artist = getPlayList(playListMode, playListPosition).getMusicArtist(position);
				}
				break;
			default: artist = getPlayList(playListMode, playListPosition).getMusicArtist(position); break;
		}
		Log.d(LOGCAT,"getMusicArtist playListMode : "+playListMode+" playListPosition "+playListPosition+" playPosition "+position+" musicArtist "+artist);
		return artist;
	}

	/**
	 * @param playListMode playList mode : media type Default Loader etc .
	 * @return number of items
	 */
	public final int getPlayListCount(PlayState.PlayListMode playListMode) {
		// Counts top-level entries for the mode, meaning playlists, albums, artists or all tracks,
		// not the tracks inside one entry; getMusicCount gives that figure.
		int playListCount = 0;

		switch (playListMode) {
			case PLAYLIST: playListCount = getPlayLists().getCount();break;
			case ALLSONG:playListCount = getAllMediaPlayList().getCount();break;
			case PLAYALBUM:playListCount = getAlbums().getCount();break;
			case PLAYARTIST:playListCount = getArtists().getCount();break;
			case PLAYSEARCH:
				// A PLAYSEARCH value for searchPlayListMode matches no inner case and leaves the
				// count at 0.
				Log.d(LOGCAT, "getPlayListCount   searchPlayListMode : " + searchPlayListMode);
				switch (searchPlayListMode) {
					case PLAYLIST:playListCount = PlayListLoader.getFromSearchTerm(this, searchTerm).getCount();break;
					case ALLSONG:playListCount = AllMediaLoader.getFromSearchTerm(this, searchTerm).getCount();break;
					case PLAYALBUM:playListCount = AlbumLoader.getFromSearchTerm(this, searchTerm).getCount();break;
					case PLAYARTIST:playListCount = ArtistLoader.getFromSearchTerm(this, searchTerm).getCount();break;
				}
			default:break;
		}
		Log.d(LOGCAT, "getPlayListCount playListMode : " + playListMode+" count :"+playListCount);
		return playListCount;
	}

	/**
	 * @param playListMode playList mode : media type Default Loader etc .
	 * @param playListPosition  position of the playlist item
	 * @return number of items
	 */
	public final int getMusicCount(PlayState.PlayListMode playListMode, int playListPosition) {
		// Counts the tracks inside the entry at playListPosition, each branch first turning the
		// position into an ID and then loading that entry's track list. For all-songs the whole
		// library count is returned whatever the position.
		int count = 0;

		switch (playListMode) {
			case PLAYLIST:
				long id = getPlayLists().getPlayListIDAtPosition(playListPosition);
				PlayListMediaLoader pl = getPlayListPlayListFromPlayListID(id);
				count = pl.getCount();
				break;
			case ALLSONG:count = getAllMediaPlayList().getCount(); break;
			case PLAYALBUM:
				long albumID = getAlbumID(playListMode, playListPosition);
				AlbumMediaLoader pa = getAlbumPlayListFromAlbumID(albumID);
				count = pa.getCount();
				break;
			case PLAYARTIST:
				long artistID = getArtists().getArtistIDAtPosition(playListPosition);
				ArtistMediaLoader artist = getArtistPlayListFromArtistID(artistID);
				count = artist.getCount();
				Log.d(LOGCAT, "getMusicCount PLAYARTIST :" + count);
				break;
			case PLAYSEARCH:
				// Every search sub-mode defers to getPlayList, which applies the search-aware ID
				// lookups.
				switch (searchPlayListMode) {
					default:count = getPlayList(playListMode, playListPosition).getCount(); break;
				}
				break;
			default: break;
		}
		Log.d(LOGCAT,"getMusicCount playListMode : "+playListMode+" playListPosition "+playListPosition+" musicCount : "+count);
		return count;
	}

	/**
	 * @param playListMode playList mode : media type Default Loader etc .
	 * @param playListPosition  position of the playlist item
	 * @return album ID
	 */
	public final long getAlbumID(PlayState.PlayListMode playListMode, int playListPosition) {
		// -1 is returned where the mode gives no album, which is PLAYLIST, PLAYARTIST and any
		// search sub-mode other than PLAYALBUM.
		long albumID = -1;
		switch (playListMode) {
			case PLAYLIST: break;
			case ALLSONG:   albumID = getAllMediaPlayList().getAlbumID(playListPosition);break;
			case PLAYALBUM:
				Log.d(LOGCAT, "playAlbum mode");
				albumID = getAlbums().getAlbumIDAtPosition(playListPosition);
				break;
			case PLAYARTIST: break;
			case PLAYSEARCH:
				switch(searchPlayListMode) {
					// Albums are indexed in the search results, so the same position can give a
					// different ID than in plain PLAYALBUM mode.
					case PLAYALBUM: albumID = AlbumLoader.getFromSearchTerm(this, searchTerm).getAlbumIDAtPosition(playListPosition);break;
					default:break;
				}
				break;
			default:
				break;
		}
		Log.d(LOGCAT,"getAlbumID playListMode :"+playListMode+" playListPosition :"+playListPosition);
		return albumID;
	}

	/**
	 * @param playListMode playList mode : media type Default Loader etc .
	 * @param playListPosition  position of the playlist item
	 * @param playPosition position of the music id
	 * @return duration
	 */
	public final float getMusicDuration(PlayState.PlayListMode playListMode, int playListPosition, int playPosition) {
		// songPosition picks which index reaches the list, keeping duration in step with
		// getMusicTitle for all-songs modes.
		float musicDuration = getPlayList(playListMode, playListPosition).getMusicDuration(songPosition(playListMode, playListPosition, playPosition));
		Log.d(LOGCAT, "getMusicDuration  playListMode : " +playListMode+" playListPosition : "+playListPosition+" playPosition "+playPosition+" musicDuration :"+musicDuration);
		return musicDuration;
	}

	/**
	 * @param playListMode playList mode : media type Default Loader etc .
	 * @param playListPosition  position of the playlist item
	 * @return PlayList
	 */
	public final PlayList getPlayList(PlayState.PlayListMode playListMode, int playListPosition) {
		// Stays null when no case matches, for example PLAYSEARCH with searchPlayListMode set to
		// PLAYSEARCH.
		PlayList playList = null;
		switch (playListMode) {
			case PLAYLIST:
				long id = getPlayLists().getPlayListIDAtPosition(playListPosition);
				playList = getPlayListPlayListFromPlayListID(id);
				break;
			case ALLSONG: playList =  getAllMediaPlayList(); break;
			case PLAYALBUM:
				long albumId = getAlbumID(playListMode, playListPosition);
				playList = getAlbumPlayListFromAlbumID(albumId);
				break;
			case PLAYARTIST:
				long artistId = getArtistID(playListMode, playListPosition);
				playList = getArtistPlayListFromArtistID(artistId);
				break;
			case PLAYSEARCH:
				switch(searchPlayListMode) {
					case ALLSONG:playList = AllMediaLoader.getFromSearchTerm(this, searchTerm); break;
					case PLAYALBUM:
						// getAlbumID is called with the PLAYSEARCH mode, so it looks the position
						// up among the search results rather than in the full album list.
						long albId = getAlbumID(playListMode, playListPosition);
						playList = getAlbumPlayListFromAlbumID(albId);
						break;
					case PLAYARTIST:
						long artId = getArtistID(playListMode, playListPosition);
						playList = getArtistPlayListFromArtistID(artId);
						break;
					case PLAYLIST:
						// Playlists are looked up in the search results first, and the ID then
						// loads that playlist's tracks.
						long playListId = PlayListLoader.getFromSearchTerm(this, searchTerm).getPlayListIDAtPosition(playListPosition);
						playList = getPlayListPlayListFromPlayListID(playListId);
						break;
					default:break;
				}
				break;
			default:
				break;
		}
		Log.d(LOGCAT, "getPlayList playListMode : " +playListMode+" playListPosition :"+playListPosition);
		return playList;
	}

	/**
	 * @param playListMode playList mode : media type Default Loader etc .
	 * @param playListPosition  position of the playlist item
	 * @return Artist ID
	 */
	private final long getArtistID(PlayState.PlayListMode playListMode, int playListPosition) {
		// -1 is returned where no artist can be found, which is PLAYLIST and search sub-modes
		// other than PLAYARTIST.
		long id = -1;
		switch (playListMode) {
			case PLAYLIST:  break;
			case ALLSONG:   id = getAllMediaPlayList().getArtistID(playListPosition);break;
			case PLAYALBUM:
				long albumID = getAlbumID(playListMode, playListPosition);
				AlbumMediaLoader pa = getAlbumPlayListFromAlbumID(albumID);
				// An album's artist is taken from its first track, index 0, so the album must hold
				// at least one track.
				id = pa.getArtistID(0);
				break;
			case PLAYARTIST:id = getArtists().getArtistIDAtPosition(playListPosition);break;
			case PLAYSEARCH:
				switch(searchPlayListMode) {
					case PLAYARTIST: id = ArtistLoader.getFromSearchTerm(this, searchTerm).getArtistIDAtPosition(playListPosition);break;
					default:break;
				}
				break;
			default:
				break;
		}
		Log.d(LOGCAT,"getArtistID playListMode :"+playListMode+" playListPosition : "+playListPosition+" artistID "+id);
		return id;
	}

	/**
	 * @param playListMode playList mode : media type Default Loader etc .
	 * @param playListPosition  position of the playlist item
	 * @param trackPosition position of the track in the playlist
	 * @return track number
	 */
	public final int getMusicTrackNumber(PlayState.PlayListMode playListMode, int playListPosition, int trackPosition) {
		// The list is resolved once and then indexed the same way as in getMusicDuration.
		PlayList playList = getPlayList(playListMode, playListPosition);
		int trackNumber = playList.getMusicTrackNumber(songPosition(playListMode, playListPosition, trackPosition));
		Log.d(LOGCAT, "getMusicTrackNumber playListMode : " +playListMode+" playListPosition : "+playListPosition + " playPosition : "+trackPosition+" trackNumber :"+trackNumber);
		return trackNumber;
	}

	/**
	 * All songs, searched or not, name the song by playListPosition, as getMusicTitle reads it;
	 * the other modes by the track position.
	 */
	private final int songPosition(PlayState.PlayListMode playListMode, int playListPosition, int playPosition) {
		// For example, PLAYSEARCH with searchPlayListMode ALLSONG and positions (4, 0) returns 4,
		// while PLAYALBUM with (4, 2) returns 2.
		boolean allSongs = playListMode == PlayState.PlayListMode.ALLSONG
				|| (playListMode == PlayState.PlayListMode.PLAYSEARCH && searchPlayListMode == PlayState.PlayListMode.ALLSONG);
		return allSongs ? playListPosition : playPosition;
	}

	/**
	 * Must be called before any PLAYSEARCH query. It does not reset searchTerm, so the two can be
	 * set in either order.
	 */
	public final void setSearchPlayListMode(PlayState.PlayListMode searchPlayListMode) {
		Log.d(LOGCAT, "setSearchPlayListMode : " + searchPlayListMode);
		this.searchPlayListMode = searchPlayListMode;
	}

	/**
	 * The term is read lazily, so a later change affects the next query without rebuilding
	 * anything here.
	 */
	public final void setSearchTerm(String searchTerm) {
		Log.d(LOGCAT, "setSearchTerm : "+searchTerm);
		this.searchTerm = searchTerm;
	}

	public PlayState.PlayListMode getSearchPlayListMode() {
		Log.d(LOGCAT, "getSearchPlayListMode :"+searchPlayListMode);
		return searchPlayListMode;
	}
}
