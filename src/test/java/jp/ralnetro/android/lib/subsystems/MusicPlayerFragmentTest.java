/*
 * Walks MusicPlayerFragment through its states. Seek and pause before any play are ignored. Play
 * reports playing and a duration only after the main looper runs. Stop keeps the duration and
 * clears pause, and release resets the duration to 0.
 */
package jp.ralnetro.android.lib.subsystems;

import jp.ralnetro.android.lib.MusicSystemService;
import lux3dmp.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The player's state sets: calls outside them are refused, not passed to MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerFragmentTest {

    @Test
    public void callsFollowThePlayerStates() {
        MusicSystemService service = PhoneHost.install();
        MusicPlayerFragment player = new MusicPlayerFragment(service);
        player.seekTo(5000);
        player.doPause();
        assertFalse(player.isPaused());
        assertEquals(0, player.getElapsedMediaTime());
        assertEquals(0, player.getDuration());

        // Play is asynchronous: until the looper idles, the duration is still 0 and nothing plays.
        player.doPlay("/sdcard/Music/Aria/Skyline.mp3");
        assertEquals(0, player.getDuration());
        assertFalse(player.isPlaying());
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(player.isPlaying());
        assertEquals(185000, player.getDuration());

        player.doPause();
        // A second pause leaves the player paused.
        player.doPause();
        assertTrue(player.isPaused());
        player.stop();
        assertFalse(player.isPaused());
        assertEquals(185000, player.getDuration());
        player.doRelease();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getDuration());
    }
}
