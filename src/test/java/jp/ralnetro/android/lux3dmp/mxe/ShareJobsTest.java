/*
 * Robolectric tests of sharing what is playing on Twitter and Facebook. Each test installs the
 * send handlers it needs with install, starts a Scene, picks a song with play, and triggers
 * sharing through the TWEET and FACEBOOK engine commands, then reads the intents that were
 * started. The tweet path goes straight to the Twitter client when it is installed, falls back to
 * a chooser when only other send handlers exist, and shows a toast when there are none. Facebook
 * sharing is followed into FacebookShareActivity, whose posts are checked through the
 * RequestAsyncTask log. The last test checks how long titles are cut to fit each message.
 */
package jp.ralnetro.android.lux3dmp.mxe;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;

import jp.ralnetro.android.lux3dmp.R;
import jp.ralnetro.android.sharemedialibrary.FacebookShareActivity;
import lux3dmp.host.SampleLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static jp.ralnetro.android.lux3dmp.mxe.MXEngineConstants.CommandConstant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing what plays on Twitter and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    @Before
    public void signedOut() {
        // Clears the active Facebook session before each test, so that no signed-in state carries
        // over from another test.
        Session.setActiveSession(null);
    }

    static void install(String packageName, String activity) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, activity);
        // Registers the activity, with a filter for a text/plain ACTION_SEND in the default
        // category, so that intent resolution finds it as a send handler.
        packages.addActivityIfNotPresent(component);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        packages.addIntentFilterForActivity(component, send);
    }

    @Test
    public void tweetStartsTheTwitterClientWithTheMessageAndTheArt() throws Exception {
        install("com.twitter.android", "com.twitter.android.PostActivity");
        install("org.example.notes", "org.example.notes.Share");
        Scene scene = new Scene();
        scene.play(1, 1, 0);
        // With the Twitter client installed, the tweet starts it directly even though another send
        // handler exists.
        scene.set(TWEET, 0);
        Scene.idle(10);
        Intent tweet = shadowOf(scene.activity).getNextStartedActivity();
        assertEquals("com.twitter.android.PostActivity", tweet.getComponent().getClassName());
        assertEquals("Now playing \"Morning Light\" by Aria.  #LUX3DMP", tweet.getStringExtra(Intent.EXTRA_TEXT));
        Uri art = tweet.getParcelableExtra(Intent.EXTRA_STREAM);
        // The art is shared as a MediaStore image; an is_pending value of 0 means it is already
        // published and readable.
        Cursor image = scene.activity.getContentResolver().query(art,
                new String[] { MediaStore.Images.Media.TITLE, "is_pending" }, null, null, null);
        assertTrue(image.moveToFirst());
        assertEquals(0, image.getInt(1));
        image.close();
        assertNotNull(MediaStore.Images.Media.getBitmap(scene.activity.getContentResolver(), art));

        // a song whose album has no art shares text only
        scene.play(1, 2, 0);
        scene.set(TWEET, 0);
        Scene.idle(10);
        assertNull(shadowOf(scene.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        // so does a phone that can't store the art's image
        File images = new File(scene.activity.getCacheDir(), "images");
        for (File stored : images.listFiles()) {
            stored.delete();
        }
        images.delete();
        images.createNewFile();
        scene.play(1, 1, 0);
        scene.set(TWEET, 0);
        Scene.idle(10);
        tweet = shadowOf(scene.activity).getNextStartedActivity();
        assertEquals("Now playing \"Morning Light\" by Aria.  #LUX3DMP", tweet.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(tweet.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tweetFallsBackToTheChooserThenToAToastAndNothingPlayingSharesNothing() throws Exception {
        Scene scene = new Scene();
        // Nothing has been played yet and no send handler is installed, so the tweet only shows a
        // toast.
        scene.set(TWEET, 0);
        Scene.idle(10);
        assertEquals("No application available.", ShadowToast.getTextOfLatestToast());
        install("org.example.notes", "org.example.notes.Share");
        scene.set(TWEET, 0);
        Scene.idle(10);
        // Without the Twitter client, a plain send handler is reached through the chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(scene.activity).getNextStartedActivity().getAction());

        scene.activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        // Deleting every song and unmounting storage marks the library for update; after that,
        // neither TWEET nor FACEBOOK starts anything.
        scene.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        Scene.idle(10);
        assertEquals(1, scene.state(IS_NEED_LIBRARY_UPDATE));
        scene.set(TWEET, 0);
        scene.set(FACEBOOK, 0);
        Scene.idle(10);
        assertNull(shadowOf(scene.activity).getNextStartedActivity());
    }

    @Test
    public void facebookPreviewsSignsInAndPostsThePhotoWithTheEditedText() {
        Scene scene = new Scene();
        scene.play(1, 1, 0);
        scene.set(FACEBOOK, 0);
        Scene.idle(10);
        // Facebook sharing starts FacebookShareActivity for a result with its own request code.
        ShadowActivity.IntentForResult started = shadowOf(scene.activity).getNextStartedActivityForResult();
        assertEquals(FacebookShareActivity.FacebookRequestCode, started.requestCode);
        Intent intent = started.intent;
        String message = "Now playing \"Morning Light\" by Aria.";
        // Each of the four text extras carries the same message, without the tag that the tweet
        // adds.
        for (String key : new String[] { "name", "message", "caption", "description" }) {
            assertEquals(message, intent.getStringExtra(key));
        }
        // The art is passed as bytes under source, which the preview and the photo post use.
        assertNotNull(intent.getByteArrayExtra("source"));

        FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
        ImageView preview = (ImageView) share.findViewById(R.id.albumArt);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertNotNull(preview.getDrawable());
        TextView text = (TextView) share.findViewById(R.id.nowPlayingText);
        assertEquals(message, text.getText().toString());
        View post = share.findViewById(R.id.postButton);
        // Posting stays disabled until the login button has been clicked.
        assertFalse(post.isEnabled());
        share.findViewById(R.id.loginButton).performClick();
        assertTrue(post.isEnabled());

        // The text posted is whatever the field holds when post is clicked, not the message passed
        // in.
        text.setText("Listen to this");
        post.performClick();
        Scene.idle(10);
        assertEquals("Post OK !", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
        String posted = ShadowLog.getLogsForTag("RequestAsyncTask").get(0).msg;
        assertTrue(posted, posted.startsWith("POST me/photos "));
        // A share with art posts to me/photos with the image source and the edited message, then
        // shows a toast and finishes.
        assertTrue(posted, posted.contains("source") && posted.endsWith("message=Listen to this"));
    }

    @Test
    public void facebookWithoutArtHidesThePreviewAndPostsOnlyTheMessageToTheFeed() {
        Scene scene = new Scene();
        scene.play(1, 2, 0);
        scene.set(FACEBOOK, 0);
        Scene.idle(10);
        Intent intent = shadowOf(scene.activity).getNextStartedActivityForResult().intent;
        // With no art, no source bytes are passed, the preview is hidden and the post goes to
        // me/feed with the message only.
        assertNull(intent.getByteArrayExtra("source"));
        FacebookShareActivity share = Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
        assertEquals(View.GONE, share.findViewById(R.id.albumArt).getVisibility());
        share.findViewById(R.id.loginButton).performClick();
        share.findViewById(R.id.postButton).performClick();
        Scene.idle(10);
        assertEquals("POST me/feed [message] message=Now playing \"Neon\" by Bram Koss.",
                ShadowLog.getLogsForTag("RequestAsyncTask").get(0).msg);
        // a later token update posts nothing more
        Session.getActiveSession().requestNewPublishPermissions(
                new Session.NewPermissionsRequest(share, Arrays.asList("publish_actions")));
        Scene.idle(10);
        // The log still holds the single request, so the permission update posted nothing further.
        assertEquals(1, ShadowLog.getLogsForTag("RequestAsyncTask").size());

        FacebookShareActivity cancelled = Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
        // The cancel button finishes the screen without posting.
        cancelled.findViewById(R.id.cancelButton).performClick();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void messagesKeepToTheLengthBudgets() throws Exception {
        StringBuilder title = new StringBuilder("Y");
        // The title becomes a Y followed by 109 x characters, 110 in all; the long title is a
        // 110-character copy starting with Z followed by the original, 220 characters.
        while (title.length() < 110) {
            title.append('x');
        }
        String longTitle = title.toString().replace('Y', 'Z') + title;
        Scene scene = new Scene();
        SampleLibrary.addSong(scene.service.getContentResolver(), title.toString(), "Aria", "Long", 1, 1000);
        SampleLibrary.addSong(scene.service.getContentResolver(), longTitle, "Aria", "Long", 2, 1000);
        // The scanner-finished broadcast marks the library for update so that the two added songs
        // can be picked.
        scene.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
        Scene.idle(10);
        assertEquals(1, scene.state(IS_NEED_LIBRARY_UPDATE));

        scene.play(1, 5, 0);
        // No send handler is installed yet, so the tweet only shows a toast and the started intent
        // read below is Facebook's.
        scene.set(TWEET, 0);
        scene.set(FACEBOOK, 0);
        Scene.idle(10);
        // without the tag Facebook's budget still holds the artist
        assertEquals("Now playing \"" + title + "\" by Aria.",
                shadowOf(scene.activity).getNextStartedActivity().getStringExtra("message"));
        install("org.example.notes", "org.example.notes.Share");
        scene.set(TWEET, 0);
        Scene.idle(10);
        Intent tweet = shadowOf(scene.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Through the chooser, the tweet drops the artist: the prefix, quoted title, period and
        // tag make 135 characters, where keeping the artist would make 143.
        assertEquals("Now playing \"" + title + "\".  #LUX3DMP", tweet.getStringExtra(Intent.EXTRA_TEXT));

        scene.play(1, 6, 0);
        scene.set(TWEET, 0);
        scene.set(FACEBOOK, 0);
        Scene.idle(10);
        // the last started comes first
        assertEquals("Now playing " + ("\"" + longTitle).substring(0, 127),
                shadowOf(scene.activity).getNextStartedActivity().getStringExtra("message"));
        tweet = shadowOf(scene.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The tweet keeps 117 characters of the quoted title before two spaces and the tag, which
        // also makes 139 characters.
        assertEquals("Now playing " + ("\"" + longTitle).substring(0, 117) + "  #LUX3DMP",
                tweet.getStringExtra(Intent.EXTRA_TEXT));
    }
}
