package com.teldeto.momolandbaam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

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
    private Playlist build(String id, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, boolean withTracks) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = id;
        if (withTracks) {
            builder = builder.fromResources(context, R.array.Audio359366_track_files, R.array.Audio359366_track_titles,
                    R.array.Audio359366_track_descriptions, R.array.Audio359366_track_types);
        }
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void fromResourcesMakesTypedItemsAndIsExpandableFindsThePodcast() {
        Playlist p = build(ID, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, true);
        assertEquals(3, p.size());
        assertEquals("Audio359366", p.folder);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.getItem(0).isAsset());
        assertEquals("track1.mp3", p.getUri(0));
        assertEquals("Harbour Tone", p.getItem(0).title);
        AudioItem remote = p.getItem(1);
        assertTrue(remote.isUrl() && remote.isCacheable() && !remote.type.isLive());
        AudioItem stream = p.getItem(2);
        assertTrue(stream.isUrl() && stream.type.isLive() && !stream.isCacheable());
        assertEquals(2, p.indexOf(stream.uri));
        assertFalse(Playlist.isExpandable(context, R.array.Audio359366_track_types, R.array.Audio359366_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio359377_track_types, R.array.Audio359377_track_files));
    }

    @Test
    public void sequentialAdvanceAndPreviousAtBothEnds() {
        Playlist p = build(ID, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, true);
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.MANUAL);
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleAdvanceVisitsEachTrackOnceThenStopsOrWraps() {
        Playlist p = build(ID, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF, true);
        p.setCurrentIndex(1);
        p.shuffle();
        Set<Integer> played = new HashSet<>();
        int[] order = new int[3];
        for (int k = 0; k < 3; k++) {
            order[k] = p.getCurrentIndex();
            played.add(order[k]);
            p.advance(Playlist.AdvanceType.AUTOMATIC);
        }
        assertEquals(1, order[0]);
        assertEquals(3, played.size());
        assertEquals(-1, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(order[2]);
        p.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(order[0], p.getCurrentIndex());
        p.previous();
        assertEquals(order[2], p.getCurrentIndex());
        p.previous();
        assertEquals(order[1], p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(order[0]);
        p.previous();
        assertEquals(order[0], p.getCurrentIndex());

        // Set to SHUFFLE by assignment, as the screens set a loaded or expanded playlist: the track
        // after the current one is not always the next in the list (list order 30 times: 2^-30).
        boolean outOfListOrder = false;
        for (int tries = 0; tries < 30 && !outOfListOrder; tries++) {
            Playlist loaded = build(ID, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, true);
            loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            loaded.advance(Playlist.AdvanceType.MANUAL);
            outOfListOrder = loaded.getCurrentIndex() != 1;
        }
        assertTrue(outOfListOrder);
    }

    @Test
    public void matchesComparesIdsAndIsIdenticalAlsoTheItems() {
        Playlist p = build(ID, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, true);
        Playlist same = build(ID, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, true);
        Playlist seed = build(ID, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, false);
        Playlist other = build("Audio359342/playlist_827287_702461_359342", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, true);
        Playlist.normalize();
        assertTrue(p.matches(same) && p.isIdentical(same));
        assertTrue(p.matches(seed));
        assertFalse(p.isIdentical(seed));
        assertFalse(p.matches(other) || p.isIdentical(other));
        assertFalse(p.matches(null) || p.isIdentical(null));
        same.getItem(2).uri = "http://127.0.0.1:1/other";
        assertFalse(p.isIdentical(same));
        assertEquals(-1, p.indexOf(same.getItem(2)));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = build(ID, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF, true).getItem(1);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals(AudioItem.Type.URL, copy.type);
        assertEquals("Album|Artist|2001", copy.album + "|" + copy.artist + "|" + copy.year);
    }

    @Test
    public void timeFormatter() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
