/*
 * Checks six screens in turn against a fresh AudioServer each. Each pass writes the screen's
 * one-track remote playlist file before launching the screen, then drives the first row's context
 * menu through Host.pick. It asserts the AudioService state after each pick. entries() then lists
 * the menu groups above 10 that the row's menu offers at that moment.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** On every screen the row menu's playback entries follow the player, for a track downloaded from its row menu. */
@RunWith( RobolectricTestRunner.class )
public class CacheMenuTest
{
	/**
	 * Shared with entries(), which builds its menu on the screen of the current pass.
	 */
	private Activity screen;

	@Test
	public void theRowMenuFollowsThePlayer() throws Exception
	{
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		for (Class<? extends Activity> type : List.of( Audio600694.class, Audio601023.class, Audio601143.class,
				Audio601156.class, Audio601164.class, Audio601171.class ))
		{
			AudioServer server = new AudioServer();
			String name = type.getSimpleName();
			Playlist playlist = new Playlist.PlaylistExpander( "remote", "Remote" )
					.addTracks( new String[] { server.url( "/song.mp3" ) }, new String[] { "Song" }, null, new String[] { "remote" } ).build();
			// The file follows the same <screen>_playlist.json name that PlaylistManagerTest
			// passes as the managers' FILENAME.
			new Playlist.PlaylistLoader( playlist ).writePlaylist( Host.application(), name + "_playlist.json" );
			screen = Host.launch( type ).get();
			AudioService audio = (AudioService)Host.service( AudioService.class );
			Host.pick( screen, 0, 12 );
			// The work group 12 starts runs on its own thread, so waitFor keeps settling and
			// polling until the row's menu offers a group 19 entry.
			Host.waitFor( () -> Host.contextItem( screen, 0, 19 ) != null );

			Host.pick( screen, 0, 14 );
			assertTrue( name, audio.isPlaying() );
			assertEquals( name, "[16, 17, 18, 19]", entries() );

			// One second of main-looper time moves the shadow player forward, so the position is
			// above 0 before group 18 is checked for bringing it back to 0.
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
			assertTrue( name, audio.getPosition() > 0 );
			Host.pick( screen, 0, 18 );
			assertEquals( name, 0, audio.getPosition() );

			Host.pick( screen, 0, 16 );
			assertTrue( name, audio.isPaused() );
			assertEquals( name, "[14, 17, 18, 19]", entries() );

			Host.pick( screen, 0, 14 );
			assertTrue( name, audio.isPlaying() );
			Host.pick( screen, 0, 17 );
			assertTrue( name, audio.isStopped() );
			assertEquals( name, "[14, 19]", entries() );
			// Each pass stops its own server, since the next pass binds a new one on another port.
			server.stop();
		}
	}

	/** The groups of the cache and playback entries in the first row's menu. */
	private String entries()
	{
		ContextMenuBuilder menu = new ContextMenuBuilder( screen );
		Host.row( screen, 0 ).createContextMenu( menu );
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem( i ).getGroupId() > 10)
				groups.add( menu.getItem( i ).getGroupId() );
		return groups.toString();
	}
}
