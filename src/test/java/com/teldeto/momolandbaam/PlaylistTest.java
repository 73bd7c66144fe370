/*
 * Checks how Playlist's advance and previous move the current index under each shuffle and repeat
 * mode, at both ends of a three-track list. build makes a fresh list from the Audio359366 arrays
 * each time, with the modes set on the builder. The tests then change repeatMode and shuffleMode
 * by assigning the fields mid-test, reaching each case from a known index.
 */
package com.teldeto.momolandbaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String ID = "Audio359366/playlist_827287_702461_359366";
    private final Context context = RuntimeEnvironment.getApplication();

    // Built as Audio359366 builds its list: asset, url, stream.
    private Playlist build(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = ID;
        builder = builder.fromResources(context, R.array.Audio359366_track_files, R.array.Audio359366_track_titles,
                R.array.Audio359366_track_descriptions, R.array.Audio359366_track_types);
        // AUTOMATIC creation mode; the builder starts from the same three resource arrays in every
        // test.
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void sequentialAdvanceAndPreviousAtBothEnds() {
        Playlist p = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // At index 0 with repeat OFF, previous stays on 0 instead of going below it.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.MANUAL);
        // 0 → 1 → 2; manual and automatic advance move the same way under SEQUENTIAL.
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        // An automatic advance past the last track with repeat OFF leaves no current track (-1).
        assertEquals(-1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.MANUAL);
        // A manual advance from -1 starts again at the first track.
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on automatic advance; a manual advance still moves 0 → 1.
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps in both directions: 2 → 0 on advance, then 0 → 2 and 2 → 1 on previous.
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleAdvanceVisitsEachTrackOnceThenStopsOrWraps() {
        Playlist p = build(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(1);
        // Shuffling after setting index 1 keeps track 1 first in the shuffled order, as order[0]
        // confirms.
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        int[] order = new int[3];
        // Three automatic advances visit 0, 1 and 2 once each in shuffled order, then end on -1
        // under repeat OFF.
        for (int k = 0; k < 3; k++) {
            order[k] = p.getCurrentIndex();
            played.add(order[k]);
            p.advance(Playlist.AdvanceType.AUTOMATIC);
        }
        assertEquals(1, order[0]);
        assertEquals(3, played.size());
        assertEquals(-1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last track of the shuffled order, ALL_TRACKS wraps to the first of that order,
        // and previous walks the shuffled order backwards, not list order.
        p.setCurrentIndex(order[2]);
        p.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(order[0], p.getCurrentIndex());
        p.previous();
        assertEquals(order[2], p.getCurrentIndex());
        p.previous();
        assertEquals(order[1], p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        // Under repeat OFF, previous from the first track of the shuffled order stays put.
        p.setCurrentIndex(order[0]);
        p.previous();
        assertEquals(order[0], p.getCurrentIndex());

        // Set to SHUFFLE by assignment, as the screens set a loaded or expanded playlist: the track
        // after the current one is not always the next in the list (list order 30 times: 2^-30).
        boolean outOfListOrder = false;
        for (int tries = 0; tries < 30 && !outOfListOrder; tries++) {
            Playlist loaded = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
            loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            loaded.advance(Playlist.AdvanceType.MANUAL);
            // Starting from index 0, list order would make 1 the next track.
            outOfListOrder = loaded.getCurrentIndex() != 1;
        }
        assertTrue(outOfListOrder);
    }
}
