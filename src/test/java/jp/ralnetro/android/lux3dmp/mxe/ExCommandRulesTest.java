/*
 * Tests ExCommand and its MusicServiceDelegate on the sample library PhoneHost installs.
 * Out-of-range indexes and unhandled commands are dropped. Mode constants 0 to 4 map to the
 * service's play list modes, with unknown ones treated as all songs. Search selections per mode
 * match case-insensitively and accept a single quote.
 */
package jp.ralnetro.android.lux3dmp.mxe;

import jp.ralnetro.android.lib.MusicSystemService;
import lux3dmp.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static jp.ralnetro.android.lux3dmp.mxe.MXEngineConstants.CommandConstant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ExCommand's guards, the mode-constant mapping and the search selections, on the sample library. */
@RunWith(RobolectricTestRunner.class)
public class ExCommandRulesTest {
    MusicSystemService service;
    ExCommand exCommand;

    @Before
    public void setUp() {
        service = PhoneHost.install();
        // Built with null for the other arguments; the tests also pass null engine views.
        exCommand = ExCommand.getInstance(null, service, null);
    }

    /**
     * Sends an int array through SET_INT_ARRAY, its first value naming the query and the rest
     * holding its arguments.
     */
    void query(int... values) {
        exCommand.embeddedSetIntArray(null, SET_INT_ARRAY, values);
    }

    /**
     * Returns the byte length ExCommand writes for cmd into a 1024-byte buffer, or 0 when it
     * writes nothing.
     */
    int bytes(int cmd) {
        return exCommand.embeddedGetByteString(null, cmd, new byte[1024]);
    }

    @Test
    public void guardsDropWhatIsPastTheCounts() {
        // Position 3 is past the three songs of album 0 in mode 2, so nothing plays and the title
        // is unchanged.
        exCommand.embeddedSetIntArray(null, SET_PLAYITEM, new int[] { 2, 0, 3 });
        assertFalse(service.isPlaying());
        assertEquals("Cloud Nine", service.getMediaTitle());

        query(GET_PLAYLIST_COUNT, 2);
        // After the count query reports 2, index 2 gets nothing although the all-songs list has
        // five entries; index 1 returns Morning Light's 13 bytes.
        query(GET_PLAYLIST_TITLE, 1, 2);
        assertEquals(0, bytes(GET_PLAYLIST_TITLE));
        query(GET_PLAYLIST_TITLE, 1, 1);
        assertEquals("Morning Light".length(), bytes(GET_PLAYLIST_TITLE));
        query(GET_MUSIC_ARTIST, 1, 2, 0);
        assertEquals(0, bytes(GET_MUSIC_ARTIST));

        float[] untouched = { 7f };
        // An unknown float command still returns true but leaves the array as it was.
        assertTrue(exCommand.embeddedGetFloat(null, 0x12345, untouched));
        assertEquals(7f, untouched[0], 0);
        int[] returned = new int[1];
        assertFalse(exCommand.embeddedGetState(null, INPUT_FIELD_RETURNED, returned));
        assertEquals(0, returned[0]);
        assertFalse(exCommand.embeddedSetState(null, SET_SHUFFLE_MODE, 1));
    }

    @Test
    public void modeConstantsMapBothWaysAndUnknownOnesMeanAllSongs() {
        MusicServiceDelegate delegate = exCommand.mDelegate;
        // Counts per constant are 1 playlist, 5 songs, 2 albums and 2 artists; 9 gives the song
        // count.
        int[] counts = { 1, 5, 2, 2 };
        for (int mode = 0; mode < counts.length; mode++) {
            assertEquals(counts[mode], delegate.getPlayListCount(mode));
        }
        assertEquals(5, delegate.getPlayListCount(9));
        for (int mode = 0; mode <= 4; mode++) {
            delegate.setPlayMode(mode);
            assertEquals(mode, delegate.getPlayListMode());
        }
        // -1 maps to 1, the all-songs mode.
        delegate.setPlayMode(-1);
        assertEquals(1, delegate.getPlayListMode());
    }

    @Test
    public void searchSelectionsIgnoreCaseAndTakeQuotes() {
        MusicServiceDelegate delegate = exCommand.mDelegate;
        // A lone quote matches only in song mode, finding Rock's Road, and breaks none of the
        // other selections.
        int[] quoteCounts = { 0, 1, 0, 0 };
        delegate.setSearchTerm("'");
        for (int mode = 0; mode < quoteCounts.length; mode++) {
            delegate.setSearchPlayModeConstant(mode);
            assertEquals(quoteCounts[mode], delegate.getPlayListCount(4));
        }
        delegate.setSearchTerm("nEoN");
        delegate.setSearchPlayModeConstant(1);
        assertEquals(1, delegate.getPlayListCount(4));
        assertEquals("Neon", delegate.getPlayListTitle(4, 0));
        // With the term i, one artist and two albums match; the second album holds 2 songs.
        delegate.setSearchTerm("i");
        delegate.setSearchPlayModeConstant(3);
        assertEquals(1, delegate.getPlayListCount(4));
        delegate.setSearchPlayModeConstant(2);
        assertEquals(2, delegate.getPlayListCount(4));
        assertEquals(2, delegate.getMusicCount(4, 1));
    }
}
