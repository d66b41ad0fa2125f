/*
 * Bridges integer-coded requests from the engine side, which uses MXEngineConstants values, to the
 * MusicSystemService, and returns the service's answers as plain ints, floats, Strings and
 * booleans. Mode arguments are translated from engine constants to PlayState enums before each
 * service call, and service enums are translated back on the way out. Artwork requests name a
 * texture ID, which is passed to AlbumArtInjector with the album ID the service reports. Sharing
 * builds a short message and, when possible, an image URI, then hands both to ShareExecutor. The
 * activity, service and preferences are fixed at construction and shared by every method.
 */
package jp.ralnetro.android.lux3dmp.mxe;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import jp.ralnetro.android.lib.MusicSystemService;
import jp.ralnetro.android.lib.PlayState.PlayListMode;
import jp.ralnetro.android.lib.PlayState.RepeatMode;
import jp.ralnetro.android.lib.PlayState.ShuffleMode;
import jp.ralnetro.android.lux3dmp.Preferences;
import jp.ralnetro.android.lux3dmp.texture.AlbumArtInjector;
import jp.ralnetro.android.sharemedialibrary.ShareExecutor;
import jp.ralnetro.android.sharemedialibrary.ShareExecutor.Network;

/**
 * Stateless apart from its three final references, so each call depends only on its arguments and
 * on what the service reports at that moment.
 */
public class MusicServiceDelegate {
    
    //Log String.
    final static String LOGCAT = MusicServiceDelegate.class.getSimpleName();
    

    
    /**
     * Receives every playback, query and mode call and is also handed to AlbumArtInjector so it
     * can resolve album art.
     */
    private final MusicSystemService mService;
    
    /**
     * Serves as the Context for texture scheduling and sharing, supplies the ContentResolver for
     * the MediaStore insert, and provides the UI thread for the rescan toast.
     */
    final FragmentActivity activity;
    
    
    /**
     * Read only by getMenuMode.
     */
    private final Preferences preferences;
    
    /**
     * Adds this delegate's service to the injector call, so getPlayingArtwork and getArtwork only
     * have to supply a texture ID and an album ID.
     */
    public void scheduleTextureReplacement(Context context, int textureToReplace, long albumID) {
        AlbumArtInjector.scheduleTextureReplacement(context, textureToReplace, albumID,mService);
    }
    
    public MusicServiceDelegate(FragmentActivity activity, MusicSystemService musicSystemService,Preferences preferences) {
        this.activity = activity;
        this.mService = musicSystemService;
        this.preferences = preferences;
    }
   
    /**
     * The result goes through the out-parameter: value[0] is set to 1 when the service reports
     * playing and 0 otherwise, and any other slots are left untouched. The caller must pass an
     * array of length at least one; a null or empty array throws before anything is written.
     */
    final void isPlaying(int[] value) {
        int isPlaying;
        if (mService.isPlaying()){
            //return 1 as true
            isPlaying = 1;
            Log.d(LOGCAT,"IS_PLAYING TRUE");
        }else {
            //return 0 as false
            isPlaying = 0;
            Log.d(LOGCAT,"IS_PLAYING FALSE");
        }
        
        value[0] =isPlaying;
    }

    final void playPause(int value) {
        if (value == MXEngineConstants.PlayConstant.PLAY) {
            mService.doPlayResume();
            Log.d(LOGCAT,"PLAY");
        }else {
            mService.doPlayResume();
            Log.d(LOGCAT,"RESUME");
        }
        
    }

    /**
     * value is the texture ID to fill, and the album comes from the service's current item.
     * Compare getArtwork, which picks the album by mode and position.
     */
    final void getPlayingArtwork(int value) {
        long albumID = mService.getAlbumID();
        scheduleTextureReplacement(activity, value, albumID);
        
        Log.d(LOGCAT,"GET_PLAYING_ARTWORK -> Texture ID :" + value);
        
    }
    
    final void previous() {
        mService.goPrevious();
        
        Log.d(LOGCAT,"PREVIOUS");
    }
        
    final void next() {
        mService.goNext();
        Log.d(LOGCAT,"NEXT");
    }

    final void pause() {
        mService.doPause();
        Log.d(LOGCAT,"PAUSE");
    }
    
    final String getPlayingAlbumTitle() {
        String mediaLabel = mService.getMediaAlbumTitle();
        
        Log.d(LOGCAT,"GET_PLAYING_ALBUM :" + mediaLabel);
        return mediaLabel;
    }

    final String getPlayingArtist() {
        String mediaLabel = mService.getMediaArtist();
        
        Log.d(LOGCAT,"GET_PLAYING_ARTIST :" + mediaLabel);
        return mediaLabel;
    }
    
    final String getPlayingTitle() {
        String mediaLabel = mService.getMediaTitle();
        
        Log.d(LOGCAT,"GET_PLAYING_TITLE :" + mediaLabel);
        return mediaLabel;
    }
    
    /**
     * テクスチャにアートワークを送ります
     */
    public final void getArtwork(int playListModeConstant,int playListPosition, int texid) {
        // An unrecognised constant falls back to ALLSONG, so the position is then read against the
        // all-songs list.
        PlayListMode playListMode = getPlayListModeFromConstant(playListModeConstant);
        
        
        // The album ID depends on both the mode and the position, so the same position can give
        // different art in different modes.
        long albumID = mService.getAlbumID(playListMode,playListPosition);
        scheduleTextureReplacement(activity, texid, albumID);
        
        Log.d(LOGCAT,"GET_ARTWORK ALL_SONG : playListMode  " + playListMode + "    playListPosition "+ playListPosition + " albumID" + albumID + " texid " + texid);
        
    }
    
    /*
    * 再生楽曲数をCワールドへ返します
    */
    public final int getMusicCount(int playlistModeConstant, int playListPosition) {
        PlayListMode playListMode = getPlayListModeFromConstant(playlistModeConstant);
        // The count is for the list at playListPosition within the chosen mode, not for the mode
        // as a whole.
        int musicCount = mService.getMusicCount(playListMode,playListPosition);
        Log.d(LOGCAT,"GET_MUSIC_COUNT  : " + playListMode + "  "  + playListPosition);
        
        return musicCount;
    }
      
    /**
     * 経過時間をCワールドへ返します
     */
    public final float getElapsedMediaTime() {
        // The service returns an int, which is widened to float on return without any unit
        // conversion.
        int elapsedMediaTime = mService.getElapsedMediaTime();
        Log.d(LOGCAT,"GET_ELAPSED_MEDIA_TIME : " + elapsedMediaTime);
        return elapsedMediaTime;
    }

    /**
     * 再生時間をCワールドへ返します
     */
    public final float getAvailablePlayingTime() {
        // Same as above: the service's int duration is returned unchanged as a float.
        int availablePlayingTime = mService.getDuration();
        Log.d(LOGCAT,"GET_AVAILABLE_PLAYING_TIME : " + availablePlayingTime);
        
        return availablePlayingTime;
    }
    
    /**
     * プレイリストの再生件数をCワールドへ返します
     */
    public final int getPlayListCount(int playListModeConstant) {
        PlayListMode playListMode = getPlayListModeFromConstant(playListModeConstant);
        int playListCount = mService.getPlayListCount(playListMode);
        Log.d(LOGCAT,"GET_PLAYLIST_COUNT  : " + playListMode + "  " + playListCount);
        
        return playListCount;
    }
    
    /**
     * リピートモードをCワールドへ返します
     */
    public final int getRepeatModeConstant() {
        // Switching on an enum throws NullPointerException if the service returns null, before the
        // default branch is reached.
        RepeatMode repeatMode = mService.getRepeatMode();
        int repeatModeConstant;
        switch (repeatMode) {
            case NO_REPEAT:
                repeatModeConstant = MXEngineConstants.RepeatModeConstant.NO_REPEAT;
                break;
            case SINGLE_REPEAT:
                repeatModeConstant = MXEngineConstants.RepeatModeConstant.SINGLE_REPEAT;
                break;
            case PLAYLIST_REPEAT:
                repeatModeConstant = MXEngineConstants.RepeatModeConstant.PLAYLIST_REPEAT;
                break;
            default:
                repeatModeConstant = MXEngineConstants.RepeatModeConstant.NO_REPEAT;
                break;
        }
        
        Log.d(LOGCAT,"GET_REPEAT_MODE : " + repeatModeConstant);
        return repeatModeConstant;
    }
    
    /**
     * リピートモードをセットします
     */
    public final void setRepeatMode(int value) {
        RepeatMode repeatMode;
        // Every input yields a valid mode. For example, an unknown value such as 99 falls to
        // default and sets NO_REPEAT.
        switch (value) {
            case MXEngineConstants.RepeatModeConstant.NO_REPEAT:
                repeatMode = RepeatMode.NO_REPEAT;
                break;
            case MXEngineConstants.RepeatModeConstant.SINGLE_REPEAT:
                repeatMode = RepeatMode.SINGLE_REPEAT;
                break;
            case MXEngineConstants.RepeatModeConstant.PLAYLIST_REPEAT:
                repeatMode = RepeatMode.PLAYLIST_REPEAT;
                break;
            default:
                repeatMode = RepeatMode.NO_REPEAT;
                break;
        }
        
        mService.setRepeatMode(repeatMode);
        
        Log.d(LOGCAT,"SET RepeatMode. Incremented.");
   }

    /**
     * シャッフルモードを設定します。
     */
    public final void setShuffleMode(int value) {
        // There is no default branch, so any value other than the two constants leaves the
        // service's shuffle mode unchanged and logs nothing.
        switch (value) {
            case MXEngineConstants.ShuffleModeConstant.SHUFFLE_OFF:
                mService.setShuffleMode(ShuffleMode.SHUFFLE_OFF);
                Log.d(LOGCAT,"setShuffleMode SHUFFLE_OFF");
                break;
            case MXEngineConstants.ShuffleModeConstant.SHUFFLE_ON:
                mService.setShuffleMode(ShuffleMode.SHUFFLE_ON);
                Log.d(LOGCAT,"setShuffleMode SHUFFLE_ON");
                break;
        }
    }

    
    /**
     * シャッフルモードを取得します
     */
    public final int getShuffleMode() {
        ShuffleMode shuffleMode = mService.getShuffleMode();
        int shuffleModeConstant;
        // Only SHUFFLE_ON maps to the on constant, and every other service value is reported as
        // off.
        switch (shuffleMode) {
            case SHUFFLE_ON:
                shuffleModeConstant = MXEngineConstants.ShuffleModeConstant.SHUFFLE_ON;
                Log.d(LOGCAT,"getShuffleMode SHUFFLE_ON");
                break;
            default:
                shuffleModeConstant = MXEngineConstants.ShuffleModeConstant.SHUFFLE_OFF;
                Log.d(LOGCAT,"getShuffleMode SHUFFLE_OFF");
                break;
        }
        
        
        return shuffleModeConstant;
    }

    /**
     * ボリュームを設定します。
     */
    public final void setVolume(float volume) {
        mService.setVolume(volume);
    }
    
    /**
     * ボリュームを取得します。
     */
    
    public final float getVolume() {
     return mService.getVolume();
    }
    
    /**
     * プレイモードを設定します。
     */
    public final void setPlayMode(int playListModeConstant) {
        // Uses the same mapping as the other mode arguments, so an unknown constant switches the
        // service to ALLSONG.
        PlayListMode playListType = getPlayListModeFromConstant(playListModeConstant);
        mService.setPlayListMode(playListType);
    }

    /**
     * プレイモードを取得します
     */
    public final int getPlayListMode() {
        PlayListMode playListMode = mService.getPlayListMode();
        // Any service mode outside the five handled cases is reported as ALLSONG.
        return getPlayListModeConstantFromMode(playListMode);
    }

   
    /**
     * シークします。
     */
    public final void seekTo(float seekToTime) {
        mService.seekToTime(seekToTime);
    }

    /**
     * 音楽タイトルを返します。
     */
    public final String getMusicTitle(int playListModeConstant,int playListPosition, int playPosition) {
        PlayListMode playListMode = getPlayListModeFromConstant(playListModeConstant);
        // The track is addressed by three coordinates: the mode, the list within that mode, and
        // the track within that list. The sibling getters below take the same triple.
        String musicTitle = mService.getMusicTitle(playListMode, playListPosition, playPosition);
        Log.d(LOGCAT,"GET_MUSIC_TITLE : " + playListModeConstant + "  " + playListPosition + "  playPosition  :" + musicTitle);
        
        return musicTitle;
    }

    //サービスのPlayListModeをLux側の定義に合わせた定数に変換します。
    private final int getPlayListModeConstantFromMode(PlayListMode playListMode) {
        int playListModeConstant;
        switch (playListMode) {
            case ALLSONG:
                playListModeConstant = MXEngineConstants.PlaybackModeConstant.ALLSONG;
                break;
            case PLAYLIST:
                playListModeConstant = MXEngineConstants.PlaybackModeConstant.PLAYLIST;
                break;
            case PLAYALBUM:
                playListModeConstant = MXEngineConstants.PlaybackModeConstant.PLAYALBUM;
                break;
            case PLAYARTIST:
                playListModeConstant = MXEngineConstants.PlaybackModeConstant.PLAYARTIST;
                break;
            case PLAYSEARCH:
                playListModeConstant = MXEngineConstants.PlaybackModeConstant.PLAYSEARCH;
                break;
            default:
                playListModeConstant = MXEngineConstants.PlaybackModeConstant.ALLSONG;
                break;
        }
        return playListModeConstant;
    }
    
    
    //Lux側の定義に合わせたPlayListMode定数をサービスのものに変換します。
    private final PlayListMode getPlayListModeFromConstant(int playListModeConstant) {
        PlayListMode playListType;
        switch (playListModeConstant) {
            case MXEngineConstants.PlaybackModeConstant.PLAYLIST:
                playListType = PlayListMode.PLAYLIST;
                break;
            case MXEngineConstants.PlaybackModeConstant.ALLSONG:
                playListType = PlayListMode.ALLSONG;
                break;
            case MXEngineConstants.PlaybackModeConstant.PLAYALBUM:
                playListType = PlayListMode.PLAYALBUM;
                break;
            case MXEngineConstants.PlaybackModeConstant.PLAYARTIST:
                playListType = PlayListMode.PLAYARTIST;
                break;
            case MXEngineConstants.PlaybackModeConstant.PLAYSEARCH:
                playListType = PlayListMode.PLAYSEARCH;
                break;
            default:
                playListType = PlayListMode.ALLSONG;
                break;
        }
        return playListType;
    }
    
    
    /**
     * プレイリストの名前を返します。
     */
    public final String getPlayListTitle(int playListModeConstant, int playListPosition) {
        PlayListMode playListMode = getPlayListModeFromConstant(playListModeConstant);
        
        // Takes only mode and list position because it names the whole list, not one track.
        String playListTitle = mService.getPlayListTitle(playListMode, playListPosition);
        Log.d(LOGCAT,"GET_PLAYLIST_TITLE : " + playListModeConstant + "  " + playListPosition + "  playPosition  :" + playListTitle);
        
        return playListTitle;
    }

    /**
     * 音楽のアーティスト名を返します。
     */
    public final String getMusicArtist(int playListModeConstant, int playListPosition, int playPosition) {
        PlayListMode playListMode = getPlayListModeFromConstant(playListModeConstant);
        String musicArtist = mService.getMusicArtist(playListMode, playListPosition, playPosition);
        Log.d(LOGCAT,"GET_MUSIC_ARTIST : " + playListModeConstant + "  " + playListPosition + "  " + playPosition + " : " + musicArtist);
        
        
        return musicArtist;
    }

    /**
     * 一時的にビジーとみなす必要があるか
     */
    public final boolean getIsTexBusy(int texID) {
        // Busy state is kept inside AlbumArtInjector per texture ID, so this reflects replacements
        // started through scheduleTextureReplacement.
        return AlbumArtInjector.isTexBusy(texID);
    }

    /**
     * 再生時間を返します。
     */
    public final float getMusicDuration(int playListModeConstant, int playListPosition,
            int playPosition) {
        PlayListMode playListMode = getPlayListModeFromConstant(playListModeConstant);
        
        float musicDuration = mService.getMusicDuration(playListMode, playListPosition, playPosition);
        Log.d(LOGCAT,"GET_MUSIC_DURATION : " + musicDuration);
        
        return musicDuration;
    }

    /**
     * 再生対象を設定します。
     */
    public final void setPlayItem(int playListModeConstant,int playListPosition, int playPosition) {
        PlayListMode playListMode = getPlayListModeFromConstant(playListModeConstant);
        // Uses the same coordinate triple as the getters, and an unknown mode constant selects a
        // track from ALLSONG.
        mService.setPlayItem(playListMode,playListPosition, playPosition);
        Log.d(LOGCAT,"SET_PLAYITEM " + "   " + playListModeConstant + "  " + playListPosition + "  " + playPosition);
       
    }
   
    /**
     * 再生中の楽曲をソーシャルネットワークにシェアします
     */
    public final void shareMedia(Network socialNetwork) {
        //現在再生状態がチェックする
        String title = mService.getMediaTitle();
        String artist = mService.getMediaArtist();
        String albumTitle = mService.getMediaAlbumTitle();
        
        boolean isPlaying;
        
        // The item counts as playing when any one of title, artist or album title is non-empty.
        // The service's isPlaying flag is not consulted, so a paused track with metadata still
        // gets shared.
        if (title != null && title.length() > 0){
            isPlaying = true;
        }else if (artist != null && artist.length() > 0){
            isPlaying = true;
        }else if (albumTitle != null && albumTitle.length() > 0){
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }
        
        //再生状態でなければスキップします。
        if(!isPlaying) {
            Log.d(LOGCAT,"shareMedia isPlaying FALSE");
            // With all three labels null or empty, nothing is posted and no image is inserted.
            return;
        }
        
        Log.d(LOGCAT,"shareMedia isPlaying TRUE");
        // Other networks get an empty suffix, so their message has no hashtag and gets 10 more
        // characters of room before truncation.
        String endSearchTermTag = "";
        if (socialNetwork == Network.TWITTER) {
            //ソーシャルネットワークがTWITTERならハッシュタグをつけます
            endSearchTermTag = "  #LUX3DMP";
            
        }
        
        //ソーシャルネットワーク投稿時のメッセージを生成します。
        String message = getTwitterMessage(title,artist,albumTitle,endSearchTermTag);
        
        //Uriのイメージ部分をセットします
        Uri bitmapURI = null;
        long albumID = mService.getAlbumID();
        // This decides whether an image is attached at all. The art lookup uses the same current
        // album ID as getPlayingArtwork.
        boolean isAlbumArtAvailable = AlbumArtInjector.isOriginalAlbumArtAvailable(activity, albumID,mService);
        // The image is added to the MediaStore, titled with the share message, only when the album
        // has its own artwork. Otherwise, or when the image can't be stored, bitmapURI stays null
        // and the share intent carries text only.
        if (isAlbumArtAvailable) {
            Bitmap cachedBitmap= AlbumArtInjector.getCachedBitmap(activity, albumID, mService);
            String bitmapPath =
                    Media.insertImage(activity.getContentResolver(), cachedBitmap,message , null);
            
            if (bitmapPath != null) bitmapURI = Uri.parse(bitmapPath);
        }
        
        //インテントを作成してシェアします
        ShareExecutor shareExecutor = new ShareExecutor(activity);
        // bitmapURI may still be null here, and the same call builds the intent in both the
        // text-only and the image cases.
        Intent intent =  ShareExecutor.getShareIntentForMedia(message,bitmapURI);
        shareExecutor.doShareIntent(intent,socialNetwork);
    }
    
    //ソーシャルネットワークのポスト時のメッセージを返します
    private String getTwitterMessage(String title, String artist, String albumTitle,
            String endSearchTermTag) {
        
        // The message always starts with this 12-character prefix, and the budget below is
        // measured against it.
        String message = "Now playing ";

        String originalTrackMessage = "\"" + title + "\"";
        String trackMessage = originalTrackMessage +" by " + artist + ".";
        
        // Example: for TWITTER the 10-character tag gives 139 - 12 - 10 = 117, and for other
        // networks the budget is 127. Each branch keeps the whole message at 139 characters or
        // fewer.
        int maxLength = 139 - message.length() - endSearchTermTag.length();
        
        // Example: title Song and artist Band give a trackMessage of 15 characters, which is under
        // 117, so the message is Now playing followed by the quoted title, by Band, and the tag,
        // for 37 characters in total.
        if(trackMessage.length() < maxLength) {
            message += trackMessage + endSearchTermTag;
            
        }else if (originalTrackMessage.length() < maxLength ) {
            // If the artist part does not fit, only the quoted title plus a period is used, which
            // is at most maxLength characters.
            message += originalTrackMessage +"." + endSearchTermTag;
        }else {
            //長いタイトルは切り詰めます
            message +=  originalTrackMessage.substring(0, maxLength) + endSearchTermTag;
        }
        
        
        
        Log.d(LOGCAT,"Social network message : " + message);
        
        
        return message;
    }

    public final int getMusicTrackNumber(int playListModeConstant, int playListPosition,
            int playPosition) {
        PlayListMode playListMode = getPlayListModeFromConstant(playListModeConstant);
        
        // Uses the same coordinate triple and ALLSONG fallback as the other per-track getters, and
        // returns the service's value unchanged.
        return mService.getMusicTrackNumber(playListMode, playListPosition, playPosition);
    }
    

    
    public final int getMenuMode() {
        // Comes from preferences rather than the service, so it does not change with playback
        // state.
        return preferences.getPreferencesMenuMode();
    }


    /**
     * 検索時の再生モードを設定します
     */
    public final void setSearchPlayModeConstant(int playListModeConstant) {
        // Only the search mode is set here; the active playback mode set by setPlayMode is left
        // alone.
        PlayListMode searchPlayListMode = getPlayListModeFromConstant(playListModeConstant);
        mService.setSearchPlayListMode(searchPlayListMode);
    }
    
    /**
     * 検索文字列を設定します。
     */
    public final void setSearchTerm(String searchTerm) {
        mService.setSearchTerm(searchTerm);
    }
    

    public void setNotificationsEnabled(boolean isNotificationsEnabled) {
        Log.d(LOGCAT,"onLuxResume");
        // Passes the flag straight to the service without any other state change.
        mService.setNotificationsEnabled(isNotificationsEnabled);
    }

    public boolean getIsNeedLibraryUpdate() {
        // Read once into a final local so the toast decision and the return value agree for this
        // call.
        final boolean isNeedLibraryUpdate = mService.getIsNeedLibraryUpdate();
        if (isNeedLibraryUpdate) {
           // A Toast must be shown on the UI thread, and this method may be called from elsewhere,
           // so the toast is posted there. The flag is returned at once without waiting for the
           // toast, and a toast appears on every call while the service reports true.
           activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    Toast mediaChangedToast=Toast.makeText(activity,"Lux3D rescan ...", Toast.LENGTH_LONG);
                    mediaChangedToast.show();
                }
            });
         
        }
        return isNeedLibraryUpdate;
    }

}
