/*
 * Builds plain playlists of files t0, t1, and so on, with no titles or types. It steps them with
 * advance() and previous(), checking both the index and the returned flag, which tells whether a
 * track follows in each repeat and play mode.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** The order rules playback rests on: what follows the end of the list in each mode. */
public class PlaylistTest
{
	private static Playlist tracks( int count )
	{
		String[] files = new String[ count ];
		for (int i = 0; i < count; i++)
			files[ i ] = "t" + i;
		return new Playlist.PlaylistExpander( "id", "title" ).addTracks( files, null, null, null ).build();
	}

	@Test
	public void sequentialOrderStopsOrWrapsAtTheEnd()
	{
		Playlist playlist = tracks( 3 );
		playlist.setCurrentIndex( 2 );
		// At the last of 3 tracks with no repeat, advance returns false and the index stays at 2.
		assertFalse( playlist.advance( Playlist.AdvanceReason.COMPLETED ) );
		assertEquals( 2, playlist.currentIndex() );
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue( playlist.advance( Playlist.AdvanceReason.COMPLETED ) );
		assertEquals( 2, playlist.currentIndex() );
		// ONE_TRACK repeats only on completion, so a manual advance from the last track still
		// returns false.
		assertFalse( playlist.advance( Playlist.AdvanceReason.MANUAL ) );
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue( playlist.advance( Playlist.AdvanceReason.COMPLETED ) );
		assertEquals( 0, playlist.currentIndex() );
		// With ALL_TRACKS, previous() from index 0 wraps back to 2.
		assertTrue( playlist.previous() );
		assertEquals( 2, playlist.currentIndex() );
	}

	@Test
	public void shuffledOrderPlaysEachTrackOnceFromTheCurrentOne()
	{
		Playlist playlist = tracks( 6 );
		playlist.setCurrentIndex( 4 );
		playlist.playMode = Playlist.PlayMode.SHUFFLE;
		// shuffle() runs after the current index is set to 4, and the shuffled order starts from
		// that track.
		playlist.shuffle();
		Set<Integer> played = new HashSet<>();
		played.add( playlist.currentIndex() );
		while (playlist.advance( Playlist.AdvanceReason.COMPLETED ))
			assertTrue( played.add( playlist.currentIndex() ) );
		assertEquals( 6, played.size() );
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue( playlist.advance( Playlist.AdvanceReason.COMPLETED ) );
		// Repeat-all restarts the shuffled order from its first track, which is still 4.
		assertEquals( 4, playlist.currentIndex() );
	}
}
