/*
 * Checks how Playlist moves its current index under each repeat mode and advance trigger, and that
 * shuffling keeps the playing track while every track still plays once per round. threeTracks
 * builds a three-track playlist, then sets the repeat mode and the index directly on the result.
 */
package com.SolroRex.sansinternet;

import static org.junit.Assert.assertEquals;

import com.SolroRex.sansinternet.Playlist.AdvanceTrigger;
import com.SolroRex.sansinternet.Playlist.RepeatMode;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class PlaylistTest {
    private static Playlist threeTracks(RepeatMode repeat, int current) {
        String[] files = {"a.ogg", "b.ogg", "c.ogg"};
        String[] types = {"asset", "asset", "asset"};
        Playlist p = new Playlist.PlaylistExpander("key", "Three").addTracks(files, files, files, types).build();
        p.repeatMode = repeat;
        p.setCurrentIndex(current);
        return p;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With OFF at the last index, a manual next stays at 2, but the end of the track drops the
        // index to -1, meaning nothing is current.
        Playlist off = threeTracks(RepeatMode.OFF, 2);
        off.next(AdvanceTrigger.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.next(AdvanceTrigger.END_OF_TRACK);
        assertEquals(-1, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // With OFF, previous at index 0 stays at 0 rather than wrapping.
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist one = threeTracks(RepeatMode.ONE_TRACK, 1);
        // ONE_TRACK holds index 1 only when the track ends; a manual next still moves from 1 to 2.
        one.next(AdvanceTrigger.END_OF_TRACK);
        assertEquals(1, one.getCurrentIndex());
        one.next(AdvanceTrigger.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist all = threeTracks(RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS wraps both ways: 2 goes to 0 when the track ends, and previous from 0 goes
        // back to 2.
        all.next(AdvanceTrigger.END_OF_TRACK);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceARoundAndKeepsTheCurrentOne() {
        Playlist p = threeTracks(RepeatMode.ALL_TRACKS, 1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertEquals(current, p.getCurrentItem());
        // With the index at -1, the first next lands on 0, so each round of three must visit 0, 1
        // and 2 and three distinct uris. The second round also proves the wrap from 2 to 0 after
        // shuffling.
        p.setCurrentIndex(-1);
        for (int round = 0; round < 2; round++) {
            Set<String> played = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                p.next(AdvanceTrigger.END_OF_TRACK);
                assertEquals(i, p.getCurrentIndex());
                played.add(p.getCurrentItem().uri);
            }
            assertEquals(3, played.size());
        }
    }
}
