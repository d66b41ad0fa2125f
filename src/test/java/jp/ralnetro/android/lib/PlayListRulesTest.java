/*
 * Checks MusicSystemService's next and previous moves over the all-songs list under each repeat
 * mode and with shuffle, on the five-song library PhoneHost installs. setRepeatMode ignores its
 * argument and advances one step on each call, so the repeat state carries over between calls
 * within a test.
 */
package jp.ralnetro.android.lib;

import jp.ralnetro.android.lib.PlayState.PlayListMode;
import jp.ralnetro.android.lib.PlayState.ShuffleMode;
import lux3dmp.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Next and previous over all songs: Cloud Nine, Morning Light, Neon, Rock's Road, Skyline. */
@RunWith(RobolectricTestRunner.class)
public class PlayListRulesTest {
    MusicSystemService service;

    @Before
    public void setUp() {
        service = PhoneHost.install();
    }

    /** setRepeatMode cycles none, single, playlist whatever it is given. */
    void repeat(int steps) {
        for (int i = 0; i < steps; i++) {
            service.setRepeatMode(null);
        }
    }

    void playAt(int position) {
        // Plays the given position of the all-songs list, with titles ordered as in the class
        // comment.
        service.setPlayItem(PlayListMode.ALLSONG, position, 0);
    }

    @Test
    public void noRepeatStepsAndStopsAtBothEnds() {
        // From Morning Light at 1, next gives Neon at 2 and previous returns to 1.
        playAt(1);
        service.goNext();
        assertEquals("Neon", service.getMediaTitle());
        service.goPrevious();
        assertEquals("Morning Light", service.getMediaTitle());
        // At either end without repeat, the position stays and playback stops.
        playAt(4);
        service.goNext();
        assertEquals("Skyline", service.getMediaTitle());
        assertFalse(service.isPlaying());
        playAt(0);
        service.goPrevious();
        assertEquals("Cloud Nine", service.getMediaTitle());
        assertFalse(service.isPlaying());
    }

    @Test
    public void playlistRepeatWrapsAtBothEndsAndSingleRepeatStays() {
        // Two steps from none reach playlist repeat, where both ends wrap.
        repeat(2);
        playAt(4);
        service.goNext();
        assertEquals("Cloud Nine", service.getMediaTitle());
        service.goPrevious();
        assertEquals("Skyline", service.getMediaTitle());
        // Two more steps make four in all; with three modes that is one past none, single repeat,
        // which keeps the song in both directions.
        repeat(2);
        service.goNext();
        assertEquals("Skyline", service.getMediaTitle());
        service.goPrevious();
        assertEquals("Skyline", service.getMediaTitle());
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentSongInEitherDirection() {
        service.setShuffleMode(ShuffleMode.SHUFFLE_ON);
        // Repeat steps add up: the first pass runs with none, the second with 0 + 2 steps,
        // playlist repeat.
        for (int repeatSteps : new int[] { 0, 2 }) {
            repeat(repeatSteps);
            playAt(4);
            for (int i = 0; i < 20; i++) {
                String before = service.getMediaTitle();
                if (i % 2 == 0) {
                    service.goNext();
                } else {
                    service.goPrevious();
                }
                assertNotEquals(before, service.getMediaTitle());
            }
        }
        assertTrue(service.getShuffleMode() == ShuffleMode.SHUFFLE_ON);
    }
}
