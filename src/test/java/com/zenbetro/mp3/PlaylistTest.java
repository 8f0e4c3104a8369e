/*
 * Tests Playlist's movement rules directly, on tracks built with PlaylistBuilder. moveToNext and
 * moveToPrevious return whether play goes on, which with ONE_TRACK can be true while the index
 * stays put. A shuffle changes the play order but not the items at each index.
 */
package com.zenbetro.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The play-order rules the player follows: repeat modes at the ends, and shuffling.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist playlist(int size) {
		List<AudioItem> tracks = new ArrayList<AudioItem>();
		for (int i = 0; i < size; i++) {
			tracks.add(new AudioItem("track" + i + ".ogg", "Track " + i, "", MediaSource.ASSET, null, null, null));
		}
		return new PlaylistBuilder(RuntimeEnvironment.getApplication()).setFolder("folder").setTracks(tracks).build();
	}

	/**
	 * Three tracks at index 2. With repeat off, an automatic next returns false and stays.
	 * ALL_TRACKS wraps next to 0 and previous back to 2. ONE_TRACK keeps index 2 on automatic
	 * advance, refuses a manual next from the end, and still steps back to 1.
	 */
	@Test
	public void repeatModesDecideWhatFollowsTheEnds() {
		Playlist p = playlist(3);
		p.setCurrentIndex(2);
		assertFalse(p.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());

		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertTrue(p.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(2, p.getCurrentIndex());

		p.setRepeatMode(RepeatMode.ONE_TRACK);
		assertTrue(p.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.moveToNext(AdvanceMode.MANUAL));
		assertTrue(p.moveToPrevious());
		assertEquals(1, p.getCurrentIndex());
	}

	/**
	 * Shuffling from index 4 puts 4 first in the order and leaves getItem(3) unchanged; walking on
	 * visits each of the six indexes once. Back in SEQUENTIAL the order is 0 to 5 again.
	 */
	@Test
	public void shuffleReordersPlayButNotTheListing() {
		Playlist p = playlist(6);
		p.setCurrentIndex(4);
		AudioItem third = p.getItem(3);

		p.setPlaylistMode(PlaylistMode.SHUFFLE);
		p.shuffle();

		assertEquals(4, p.getOrder()[0]);
		assertEquals(third, p.getItem(3));
		List<Integer> visited = new ArrayList<Integer>();
		visited.add(p.getCurrentIndex());
		while (p.moveToNext(AdvanceMode.MANUAL)) {
			visited.add(p.getCurrentIndex());
		}
		assertEquals(6, visited.size());
		assertTrue(visited.containsAll(java.util.Arrays.asList(0, 1, 2, 3, 4, 5)));

		p.setPlaylistMode(PlaylistMode.SEQUENTIAL);
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, p.getOrder());
	}
}
