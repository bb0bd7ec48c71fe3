/*
 * Runs each of the six screen activities under Robolectric and checks two things: each shuffle and
 * repeat mode gives its indicator a look of its own, and shuffle picked from the options menu is
 * still on after the screen is launched again. With shuffle on, playback must visit every track
 * once but not in list order. Every click goes through click, which settles queued work so the
 * views show the new mode before look reads them.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/** The shuffle and repeat indicators and the shuffled order, on each of the six screens. */
@RunWith( RobolectricTestRunner.class )
public class ShuffleRepeatTest
{
	private static final List<Class<? extends Activity>> SCREENS = List.of( Audio600694.class, Audio601023.class,
			Audio601143.class, Audio601156.class, Audio601164.class, Audio601171.class );

	/**
	 * Clicks the view, then lets Host.settle run the work the click queued, so callers can read
	 * the result straight away.
	 */
	private static void click( Activity screen, int id )
	{
		screen.findViewById( id ).performClick();
		Host.settle();
	}

	/** What an indicator shows: its image and the colour it is tinted in. */
	private static List<Object> look( Activity screen, int id )
	{
		ImageView indicator = screen.findViewById( id );
		// Two looks compare equal only when both the drawable's resource id, read through its
		// Robolectric shadow, and the colour filter match, so a change of either image or tint
		// counts as a new look.
		return List.of( shadowOf( indicator.getDrawable() ).getCreatedFromResId(), indicator.getColorFilter() );
	}

	@Test
	public void theIndicatorsTellTheModesApart()
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = Host.launch( type ).get();
			List<Object> shuffleOff = look( screen, R.id.indicator_shuffle );
			click( screen, R.id.indicator_shuffle );
			assertNotEquals( type.getSimpleName(), shuffleOff, look( screen, R.id.indicator_shuffle ) );

			HashSet<List<Object>> repeatLooks = new HashSet<>();
			// The click sits in the loop update, so a look is taken before each of three clicks:
			// the starting mode, then after one click, then after two. A set of three distinct
			// looks means no two repeat modes look alike.
			for (int mode = 0; mode < 3; mode++, click( screen, R.id.indicator_repeat ))
				repeatLooks.add( look( screen, R.id.indicator_repeat ) );
			assertEquals( type.getSimpleName(), 3, repeatLooks.size() );
		}
	}

	@Test
	public void shuffleStillShufflesAfterARestart()
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = Host.launch( type ).get();
			screen.onOptionsItemSelected( Host.optionsMenu( screen ).findItem( R.id.shuffle_mode_on ) );
			screen = Host.launch( type ).get();
			// Seeding the shuffle's random source with 0 before any track is played makes the
			// order the same on every run, so the asserts below cannot pass or fail by chance.
			ReflectionHelpers.setStaticField( Playlist.class, "random", new Random( 0 ) );
			AudioService audio = (AudioService)Host.service( AudioService.class );
			List<Integer> played = new ArrayList<>();
			click( screen, R.id.play );
			// Records the current index once for each track, clicking next after each record, so
			// the list holds the whole order of play.
			for (int track = 0; track < audio.getPlaylist().size(); track++, click( screen, R.id.next ))
				played.add( audio.getPlaylist().currentIndex() );
			// As many distinct indices as tracks means each track was played exactly once.
			assertEquals( type.getSimpleName(), audio.getPlaylist().size(), new HashSet<>( played ).size() );
			List<Integer> listOrder = new ArrayList<>( played );
			Collections.sort( listOrder );
			// The sorted copy is the plain list order, so an equal played order would mean shuffle
			// had no effect.
			assertNotEquals( type.getSimpleName(), listOrder, played );
		}
	}
}
