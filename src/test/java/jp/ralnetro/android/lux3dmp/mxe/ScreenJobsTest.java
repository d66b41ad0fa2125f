/*
 * Robolectric tests of the screen around the engine view: texture uploads, the preference panel
 * and back-key handling, the share and about buttons, the ad-free purchase flow, pause and resume,
 * and the settings menu item. Each test builds a fresh Scene, drives it with engine commands,
 * clicks and key events, and moves time forward with Scene.idle. Results are read from Robolectric
 * shadows: the log, toasts, dialogs, started intents, shared preferences and unbound service
 * connections. The purchase tests share buy, which delivers the store's result by calling
 * onActivityResult directly, and cwad, which reads the stored flag.
 */
package jp.ralnetro.android.lux3dmp.mxe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStore;

import jp.ralnetro.android.lux3dmp.AboutUS;
import jp.ralnetro.android.lux3dmp.LUX3DMP;
import jp.ralnetro.android.lux3dmp.R;
import jp.ralnetro.android.lux3dmp.Settings;
import lux3dmp.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static jp.ralnetro.android.lux3dmp.mxe.MXEngineConstants.CommandConstant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen around the engine view. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Reports whether the engine's GL log has a glBindTexture line for this GL texture id; it goes
     * by the logged text, so the message format must match exactly.
     */
    static boolean uploaded(int glTexture) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MatrixEngineGL")) {
            if (item.msg.equals("glBindTexture [3553, " + glTexture + "]")) {
                return true;
            }
        }
        return false;
    }

    static void waitUntilIdle(Scene scene, int texture) throws InterruptedException {
        // Polls at most 1000 times; each round sleeps 5 ms of real time for work off the main
        // thread, then runs 30 ms of main-looper work. It returns without failing when the limit
        // is reached, so the caller's next assertion is what catches a texture that stays busy.
        for (int i = 0; i < 1000 && scene.state(IS_TEX_BUSY, texture) == 1; i++) {
            Thread.sleep(5);
            Scene.idle(30);
        }
    }

    @Test
    public void artworkIsBusyUntilTheNextFrameUploadsIt() throws Exception {
        Scene scene = new Scene();
        // Asks for artwork into texture 5; the same number is then passed to IS_TEX_BUSY and
        // getTextureId to follow that texture.
        scene.setIntArray(GET_ARTWORK, 2, 0, 5);
        assertEquals(1, scene.state(IS_TEX_BUSY, 5));
        // Maps texture 5 to the GL id that the engine view binds, which is the id that uploaded
        // searches the log for.
        int glTexture = scene.engineView.getTextureId(1, 5);
        assertFalse(uploaded(glTexture));
        // The texture stays busy until a frame has bound it, so it is not yet uploaded right after
        // the request and is bound once busy clears.
        waitUntilIdle(scene, 5);
        assertEquals(0, scene.state(IS_TEX_BUSY, 5));
        assertTrue(uploaded(glTexture));

        scene.play(1, 2, 0);
        // Artwork of the item now playing goes into texture 6 through the same busy-then-upload
        // path.
        scene.set(GET_PLAYING_ARTWORK, 6);
        assertEquals(1, scene.state(IS_TEX_BUSY, 6));
        waitUntilIdle(scene, 6);
        assertTrue(uploaded(scene.engineView.getTextureId(1, 6)));
        // Repeats the first request's arguments, so the album-art injector finds the bitmap in its
        // cache and logs a hit.
        scene.setIntArray(GET_ARTWORK, 2, 0, 7);
        waitUntilIdle(scene, 7);
        boolean cacheHit = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AlbumArtInjector")) {
            // The OR keeps the flag set once any log line matches, whatever lines come after it.
            cacheHit |= item.msg.equals("Bitmap cache hit !!!");
        }
        assertTrue(cacheHit);
    }

    @Test
    public void preferencePanelSavesTheMenuSideAndBackClosesItOrAsks() {
        Scene scene = new Scene();
        // The menu side starts at 1, the right side, as the radio buttons below show.
        assertEquals(1, scene.state(GET_MENU_MODE));
        scene.set(OPEN_PREFERENCE, 0);
        Scene.idle(0);
        // The panel takes the engine view's place as rootFrame's first child while the engine view
        // is hidden.
        View panel = ((FrameLayout) scene.activity.findViewById(R.id.rootFrame)).getChildAt(0);
        assertNotNull(panel.findViewById(R.id.radioGroupMenu));
        assertEquals(View.GONE, scene.engineView.getVisibility());
        ((RadioButton) scene.activity.findViewById(R.id.radioLeft)).performClick();
        assertEquals(0, scene.state(GET_MENU_MODE));
        ((RadioButton) scene.activity.findViewById(R.id.radioRight)).performClick();
        assertEquals(1, scene.state(GET_MENU_MODE));

        // The first back press is consumed while the panel is open: it removes the panel and shows
        // the engine view again.
        assertTrue(scene.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, 4)));
        assertNull(scene.activity.findViewById(R.id.radioGroupMenu));
        assertEquals(View.VISIBLE, scene.engineView.getVisibility());

        // With no panel open, back asks for confirmation; the negative button keeps the activity
        // running, and the positive button moves the task to the back instead of finishing it.
        scene.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, 4));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(scene.activity.getString(R.string.back_confirm), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Scene.idle(10);
        assertFalse(scene.activity.isFinishing());
        scene.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, 4));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Scene.idle(10);
        assertTrue(shadowOf(scene.activity).isTaskMovedToBack());
    }

    @Test
    public void shareButtonStartsTheChooserOrToastsWhenNoAppTakesIt() throws Exception {
        Scene scene = new Scene();
        scene.set(OPEN_PREFERENCE, 0);
        Scene.idle(10);
        // No app takes a text/plain send yet, so the click only shows a toast.
        scene.activity.findViewById(R.id.shareButton).performClick();
        Scene.idle(10);
        assertEquals("No application available.", ShadowToast.getTextOfLatestToast());

        // Registers an app that takes a text/plain send, so the next click starts a chooser that
        // wraps the share intent.
        ShareJobsTest.install("org.example.mail", "org.example.mail.Compose");
        scene.activity.findViewById(R.id.shareButton).performClick();
        Scene.idle(10);
        Intent chooser = shadowOf(scene.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(scene.activity.getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        String newline = System.getProperty("line.separator");
        // The text is the message, two platform line separators and then the URL string.
        assertEquals(scene.activity.getString(R.string.share_message) + newline + newline
                + scene.activity.getString(R.string.share_url), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutButtonOpensAboutUsWithTheVersionAndContact() {
        Scene scene = new Scene();
        scene.set(OPEN_PREFERENCE, 0);
        Scene.idle(10);
        scene.activity.findViewById(R.id.aboutUS).performClick();
        Scene.idle(10);
        Intent about = shadowOf(scene.activity).getNextStartedActivity();
        // Builds the about screen from the intent that the click started, as the system would.
        AboutUS aboutUs = Robolectric.buildActivity(AboutUS.class, about).setup().get();
        assertEquals("LUX3D Music Player 1.0", ((TextView) aboutUs.findViewById(R.id.versionInfo)).getText().toString());
        assertEquals("http://www.vendor.example/",
                ((TextView) aboutUs.findViewById(R.id.contactURL)).getText().toString());
    }

    /** Clicks the ad-free button and answers the store screen's result with the given purchase state. */
    static void buy(Scene scene, String purchaseState) {
        scene.activity.findViewById(R.id.addOnFree).performClick();
        Scene.idle(10);
        // The click asks the store for a purchase with request code 1001, which onActivityResult
        // then receives.
        ShadowActivity.IntentSenderRequest request = shadowOf(scene.activity).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        // When no purchase state is given, the answer is the intent that the fake store saved in
        // its pending intent; otherwise it is replaced by purchase data for the addonfree product
        // carrying the given state.
        Intent storeAnswer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        if (purchaseState != null) {
            storeAnswer = new Intent().putExtra("INAPP_PURCHASE_DATA",
                    "{\"productId\":\"addonfree\",\"purchaseState\":" + purchaseState + "}");
        }
        scene.activity.onActivityResult(1001, Activity.RESULT_OK, storeAnswer);
        Scene.idle(10);
    }

    static int cwad(Context context) {
        // Reads the stored flag, and returns -1 when it has never been written; the tests expect 0
        // after an unpaid answer and 1 after a paid one.
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("cwad", -1);
    }

    @Test
    public void adFreePurchaseUnpaidOrCancelledKeepsTheAd() {
        Scene scene = new Scene();
        scene.set(OPEN_PREFERENCE, 0);
        Scene.idle(10);
        RelativeLayout ads = (RelativeLayout) scene.activity.findViewById(R.id.ad_container);
        // The store's own answer carries no paid purchase, so the flag is written as 0, the single
        // ad child stays and the button stays enabled.
        buy(scene, null);
        assertEquals(0, cwad(scene.activity));
        assertEquals(1, ads.getChildCount());
        assertTrue(scene.activity.findViewById(R.id.addOnFree).isEnabled());
        // A cancelled result with no intent changes neither the flag nor the ad.
        scene.activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertEquals(0, cwad(scene.activity));
        assertEquals(1, ads.getChildCount());
    }

    @Test
    public void adFreePaidRemovesTheAdAndIsRemembered() {
        Scene scene = new Scene();
        scene.set(OPEN_PREFERENCE, 0);
        Scene.idle(10);
        // A purchase state of 0 sets the flag to 1, empties the ad container and disables the
        // button.
        buy(scene, "0");
        assertEquals(1, cwad(scene.activity));
        assertEquals(0, ((RelativeLayout) scene.activity.findViewById(R.id.ad_container)).getChildCount());
        assertFalse(scene.activity.findViewById(R.id.addOnFree).isEnabled());

        // A second activity launched from the same intent shows no ad, so the purchase is read
        // back from the stored flag rather than held in the first activity.
        LUX3DMP next = Robolectric.buildActivity(LUX3DMP.class, scene.activity.getIntent()).setup().get();
        Scene.idle(2000);
        assertEquals(0, ((RelativeLayout) next.findViewById(R.id.ad_container)).getChildCount());
    }

    @Test
    public void alreadyOwnedRemovesTheAdAndDisablesTheButton() {
        // The billing binding is replaced through the setup step so that it is in place before the
        // activity starts and binds; this store answers a buy request with a response code of 7
        // and no buy intent.
        Scene scene = new Scene(() -> shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(PhoneHost.BILLING,
                        new ComponentName("com.android.vending", "Owned"),
                        new InAppBillingStore(RuntimeEnvironment.getApplication()) {
                            @Override
                            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                    String developerPayload) {
                                Bundle owned = new Bundle();
                                owned.putInt("RESPONSE_CODE", 7);
                                return owned;
                            }
                        }));
        scene.set(OPEN_PREFERENCE, 0);
        Scene.idle(10);
        Button adFree = (Button) scene.activity.findViewById(R.id.addOnFree);
        // The click removes the ad and disables the button straight away, with no store screen and
        // no result passed to onActivityResult.
        adFree.performClick();
        Scene.idle(10);
        assertEquals(0, ((RelativeLayout) scene.activity.findViewById(R.id.ad_container)).getChildCount());
        assertFalse(adFree.isEnabled());
    }

    @Test
    public void pauseAndResumeSwitchRenderingAndALostContextRestarts() {
        Scene scene = new Scene();
        // Pausing switches to drawing only on request, and resuming switches back to continuous
        // drawing and stops the service's foreground state.
        scene.controller.pause();
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, scene.engineView.getRenderMode());
        scene.controller.resume();
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, scene.engineView.getRenderMode());
        assertTrue(shadowOf(scene.service).isForegroundStopped());

        scene.controller.pause();
        // A new surface reported while paused is handled as a lost GL context: the activity
        // finishes, clears onPauseFlag and starts its own intent again with no animation.
        scene.exCommand.onSurfaceCreated(scene.engineView, scene.engineView.getCurrentGL(), null);
        assertTrue(scene.activity.isFinishing());
        assertFalse(LUX3DMP.onPauseFlag);
        Intent restart = shadowOf(scene.activity).getNextStartedActivity();
        assertSame(scene.activity.getIntent(), restart);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertEquals(0, shadowOf(scene.activity).getPendingTransitionEnterAnimationResourceId());

        scene.controller.stop().destroy();
        // Stopping and destroying the activity unbinds two service connections.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void settingsMenuItemOpensSettingsWithThePanel() {
        Scene scene = new Scene();
        // Menu item 1 opens the Settings screen, which holds the same preference panel.
        assertTrue(shadowOf(scene.activity).clickMenuItem(1));
        Intent settings = shadowOf(scene.activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class, settings).setup();
        Settings screen = controller.get();
        assertNotNull(screen.findViewById(R.id.radioGroupMenu));

        screen.findViewById(R.id.addOnFree).performClick();
        Scene.idle(10);
        // The ad-free button on Settings sends the same store request with code 1001; the button
        // stays enabled because no result is delivered.
        assertEquals(1001, shadowOf(screen).getLastIntentSenderRequest().requestCode);
        assertTrue(screen.findViewById(R.id.addOnFree).isEnabled());
        controller.pause().stop().destroy();
        // Only the Settings screen is destroyed here, and one service connection is unbound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
