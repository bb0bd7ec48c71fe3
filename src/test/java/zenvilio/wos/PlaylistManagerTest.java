/*
 * Runs the same two scenarios against six playlist manager services. Each manager is paired with
 * its screen through a Manager record of method references, since the managers name their status
 * reader and playlist setter differently. expand() imitates a screen by storing a trackless
 * playlist with the screen's id and then starting EXPAND with the ids of the screen's resource
 * arrays. Host.settle() then delivers the queued intents and runs their work. Results are read
 * through each manager's status method and through the AudioService instance Host keeps.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/** The six playlist managers' EXPAND, as each screen's expandPlaylist() sends it. */
@RunWith( RobolectricTestRunner.class )
public class PlaylistManagerTest
{
	/** A manager with its screen and the names it gives its status, current playlist and load intent. */
	private static final class Manager
	{
		final Class<?> screen;
		final Class<? extends Service> type;
		/**
		 * Reads the manager's saved status from a context; depending on the manager, this is
		 * getStatus or readStatus.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		final Consumer<Playlist> setCurrent;
		final BiFunction<Context, String, Intent> load;

		Manager( Class<?> screen, Class<? extends Service> type, Function<ContextWrapper, PlaylistStatus> status,
				Consumer<Playlist> setCurrent, BiFunction<Context, String, Intent> load )
		{
			this.screen = screen;
			this.type = type;
			this.status = status;
			this.setCurrent = setCurrent;
			this.load = load;
		}

		String prefix()
		{
			// Actions and broadcasts are this prefix plus their name, for example
			// zenvilio.wos.Audio600694.PlaylistManager.action.EXPAND.
			return "zenvilio.wos." + screen.getSimpleName() + ".PlaylistManager.";
		}
	}

	private static final Manager[] MANAGERS = {
			new Manager( Audio600694.class, Audio600694_PlaylistManager.class, Audio600694_PlaylistManager::getStatus,
					Audio600694_PlaylistManager::setCurrentPlaylist, Audio600694_PlaylistManager::createLoadIntent ),
			new Manager( Audio601023.class, Audio601023_PlaylistManager.class, Audio601023_PlaylistManager::readStatus,
					Audio601023_PlaylistManager::setCurrentPlaylist, Audio601023_PlaylistManager::createLoadIntent ),
			new Manager( Audio601143.class, Audio601143_PlaylistManager.class, Audio601143_PlaylistManager::getStatus,
					Audio601143_PlaylistManager::setCurrentPlaylist, Audio601143_PlaylistManager::createLoadIntent ),
			new Manager( Audio601156.class, Audio601156_PlaylistManager.class, Audio601156_PlaylistManager::readStatus,
					Audio601156_PlaylistManager::setCurrentPlaylist, Audio601156_PlaylistManager::createLoadIntent ),
			new Manager( Audio601164.class, Audio601164_PlaylistManager.class, Audio601164_PlaylistManager::readStatus,
					Audio601164_PlaylistManager::setLastPlaylist, Audio601164_PlaylistManager::createLoadIntent ),
			new Manager( Audio601171.class, Audio601171_PlaylistManager.class, Audio601171_PlaylistManager::readStatus,
					Audio601171_PlaylistManager::setCurrentPlaylist, Audio601171_PlaylistManager::createLoadIntent ) };

	/** The screen's resource array of the kind (files, titles, descriptions, types). */
	private static int array( Manager manager, String kind )
	{
		// The array is looked up by name, for example Audio600694_track_titles; getIdentifier
		// returns 0 when no such array exists.
		return Host.application().getResources().getIdentifier( manager.screen.getSimpleName() + "_track_" + kind, "array",
				"zenvilio.wos" );
	}

	/** What the screen's expandPlaylist() does: hands over a trackless playlist with its id, then asks for EXPAND. */
	private static void expand( Manager manager )
	{
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( Host.application() );
		builder.id = manager.screen.getName();
		// The trackless playlist is stored before EXPAND is queued, and the intent itself is
		// delivered only at the next Host.settle().
		manager.setCurrent.accept( builder.build() );
		Host.application().startService( new Intent( manager.prefix() + "action.EXPAND", null, Host.application(), manager.type )
				.putExtra( "zenvilio.wos.PlaylistManager.extra.FILES_RES_ID", array( manager, "files" ) )
				.putExtra( "zenvilio.wos.PlaylistManager.extra.TITLES_RES_ID", array( manager, "titles" ) )
				.putExtra( "zenvilio.wos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", array( manager, "descriptions" ) )
				.putExtra( "zenvilio.wos.PlaylistManager.extra.TRACK_TYPES_RES_ID", array( manager, "types" ) )
				.putExtra( "zenvilio.wos.PlaylistManager.extra.FILENAME", manager.screen.getSimpleName() + "_playlist.json" )
				.putExtra( "zenvilio.wos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true ) );
	}

	@Test
	public void anExpandCancelledBeforeItStartsEndsCancelledWithOneErrorBroadcast()
	{
		for (Manager manager : MANAGERS)
		{
			// A one-element array lets the anonymous receiver count into a final local.
			final int[] errors = { 0 };
			IntentFilter filter = new IntentFilter( manager.prefix() + "broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			// A new receiver is registered for each manager. Its filter holds only that manager's
			// error action, so the counts of different managers never mix.
			LocalBroadcastManager.getInstance( Host.application() ).registerReceiver( new BroadcastReceiver() {
				@Override
				public void onReceive( Context context, Intent intent )
				{
					errors[ 0 ]++;
				}
			}, filter );

			// CANCEL is queued before EXPAND, and settle() delivers both in queue order, so the
			// cancel arrives before the expand starts.
			Host.application().startService( new Intent( manager.prefix() + "action.CANCEL", null, Host.application(), manager.type ) );
			expand( manager );
			Host.settle();
			String name = manager.type.getSimpleName();
			assertEquals( name, PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply( Host.application() ) );
			// The cancelled expand must produce exactly one error broadcast.
			assertEquals( name, 1, errors[ 0 ] );
		}
	}

	@Test
	public void aPlayWaitingForAPlaylistGoesOnWithTheExpandedOne()
	{
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( Host.TRACK_MILLIS, 0 ) );
		// One AudioService instance serves all six managers in turn, since nothing in the loop
		// relaunches or clears Host's services.
		AudioService audio = (AudioService)Host.service( AudioService.class );
		for (Manager manager : MANAGERS)
		{
			String name = manager.type.getSimpleName();
			String id = manager.screen.getName();
			// The load intent names the screen's playlist file, wrapped as the PendingIntent the
			// play intent carries.
			PendingIntent load = PendingIntent.getService( Host.application(), 0,
					manager.load.apply( Host.application(), manager.screen.getSimpleName() + "_playlist.json" ), 0 );
			audio.onStartCommand( new Intent( audio.getPlayAction() ).putExtra( "zenvilio.wos.extra.TRACK_INDEX", 1 )
					.putExtra( "zenvilio.wos.extra.PLAYLIST_ID", id )
					.putExtra( "zenvilio.wos.extra.PLAYLIST_LOAD_INTENT", load ), 0, 1 );
			Host.settle();
			// Until the expand runs, the manager reports NOT_FOUND for the playlist the play asked
			// for.
			assertEquals( name, PlaylistStatus.NOT_FOUND, manager.status.apply( Host.application() ) );

			// Expanding with SAVE_AFTER_EXPANDING lets the waiting play go on with the full
			// playlist.
			expand( manager );
			Host.settle();
			Playlist held = audio.getPlaylist();
			assertNotNull( name, held );
			String[] titles = Host.application().getResources().getStringArray( array( manager, "titles" ) );
			assertEquals( name, titles.length, held.size() );
			// Index 1 is the TRACK_INDEX the play intent asked for, so titles[1] is the title
			// expected to be current.
			assertEquals( name, 1, held.currentIndex() );
			assertEquals( name, titles[ 1 ], audio.getCurrentItem().title );
			assertFalse( name, audio.isStopped() );
		}
	}
}
