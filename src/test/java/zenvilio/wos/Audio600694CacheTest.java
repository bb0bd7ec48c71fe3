/*
 * Every test writes a three-track playlist that points at a fresh AudioServer, launches
 * Audio600694 and drives it only through row context menu items picked by group id. It then checks
 * the outcome on the AudioCacheMap, the AudioService, the collected error broadcasts or the
 * notification manager. The menu actions finish later, so each step after a pick waits on its
 * condition through Host.waitFor.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The offline cache through Audio600694's row context menu, on a playlist of remote tracks served from a loopback server. */
@RunWith( RobolectricTestRunner.class )
public class Audio600694CacheTest
{
	/**
	 * Every AudioCache ERROR intent received during the test, in order of arrival.
	 */
	private final List<Intent> errors = new ArrayList<>();
	private final BroadcastReceiver errorReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			errors.add( intent );
		}
	};
	private AudioServer server;
	private Audio600694 screen;

	@Before
	public void setUp() throws Exception
	{
		Host.application();
		// Runs before launch, so the screen and the cache service start from this map state rather
		// than one an earlier test left behind.
		AudioCacheService.putCacheMap( "audio_cache.dat", null );
		// External storage reports as mounted, so writes to it are not refused on account of the
		// storage state.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		server = new AudioServer();
		// Row indexes in the tests follow this order: 0 song, 1 slow, 2 missing.
		String[] paths = { "/song.mp3", "/slow.mp3", "/missing.mp3" };
		String[] uris = new String[ paths.length ];
		for (int i = 0; i < paths.length; i++)
			uris[ i ] = server.url( paths[ i ] );
		Playlist playlist = new Playlist.PlaylistExpander( "remote", "Remote" )
				.addTracks( uris, paths, null, new String[] { "remote", "remote", "remote" } ).build();
		// Must run before Host.launch below, so the screen finds this playlist when it starts.
		new Playlist.PlaylistLoader( playlist ).writePlaylist( Host.application(), "Audio600694_playlist.json" );
		IntentFilter filter = new IntentFilter( "zenvilio.wos.AudioCache.broadcast.ERROR" );
		// The broadcasts carry the DEFAULT category, and a filter without it would not match them.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( Host.application() ).registerReceiver( errorReceiver, filter );
		screen = Host.launch( Audio600694.class ).get();
	}

	@After
	public void tearDown()
	{
		// Stopped after each test, so every test gets a new server.
		server.stop();
	}

	@Test
	public void downloadFromTheRowMenuThenDeleteTheFile() throws Exception
	{
		String uri = server.url( "/song.mp3" );
		pick( 0, 12 );
		// Row 0 offering group 19 is the sign that the download ended.
		Host.waitFor( () -> offers( 0, 19 ) );

		AudioCacheMap map = AudioCacheService.getCacheMap( "audio_cache.dat" );
		assertTrue( map.isCached( uri ) );
		File file = new File( map.getFilePath( uri ) );
		// The file has exactly as many bytes as the server's audio, so the whole body was stored.
		assertEquals( server.audio.length, file.length() );

		pick( 0, 19 );
		// Picking group 19 removes both the file and the map entry, and the menu then offers group
		// 12 again.
		Host.waitFor( () -> !file.exists() && !map.isCached( uri ) );
		assertTrue( offers( 0, 12 ) );
	}

	@Test
	public void playAfterDownloadPlaysTheTrackOnceItIsCached() throws Exception
	{
		String uri = server.url( "/song.mp3" );
		AudioService audio = (AudioService)Host.service( AudioService.class );
		// Group 11 must fetch the track and start playing it, so the test waits on playback alone.
		pick( 0, 11 );
		Host.waitFor( () -> audio.isPlaying() );

		assertEquals( uri, audio.getCurrentItem().uri );
		AudioCacheMap cache = AudioCacheService.getCacheMap( "audio_cache.dat" );
		assertTrue( cache.isCached( uri ) );
		// The player's source is the cached file, not the url, and isStreaming agrees.
		assertEquals( DataSource.toDataSource( cache.getFilePath( uri ) ), shadowOf( audio.adHelper.player ).getDataSource() );
		assertFalse( audio.isStreaming() );
	}

	@Test
	public void cancelFromTheRowMenuStopsTheDownload() throws Exception
	{
		String uri = server.url( "/slow.mp3" );
		pick( 1, 12 );
		AudioCacheMap map = AudioCacheService.getCacheMap( "audio_cache.dat" );
		// The menu checks run while the map still reports DOWNLOADING: then only group 13 is on
		// offer, neither 12 nor 19.
		Host.waitFor( () -> map.getStatus( uri ) == CacheItem.CacheState.DOWNLOADING );
		assertTrue( offers( 1, 13 ) );
		assertFalse( offers( 1, 12 ) || offers( 1, 19 ) );

		pick( 1, 13 );
		Host.waitFor( () -> map.getStatus( uri ) == CacheItem.CacheState.CANCELLED );
		// Cancelling also deletes the partly written file and removes the download notification.
		assertFalse( new File( map.getFilePath( uri ) ).exists() );
		assertTrue( offers( 1, 12 ) );
		assertNull( "download notification", downloadNotification() );
	}

	@Test
	public void aDownloadAnswered404ReportsTheError() throws Exception
	{
		String uri = server.url( "/missing.mp3" );
		pick( 2, 12 );
		// Only the latest error is checked, so errors for other files that came first are ignored.
		Host.waitFor( () -> !errors.isEmpty() && uri.equals( errors.get( errors.size() - 1 ).getStringExtra( "zenvilio.wos.extra.FILE" ) ) );

		// The error message carries the HTTP status of the failed request.
		assertTrue( errors.get( errors.size() - 1 ).getStringExtra( "zenvilio.wos.extra.ERROR_MESSAGE" ).contains( "404" ) );
		assertTrue( offers( 2, 12 ) );
		assertNull( "download notification", downloadNotification() );
	}

	private Notification downloadNotification()
	{
		// Null when nothing is posted under audio_download_notification.
		return shadowOf( (NotificationManager)screen.getSystemService( Context.NOTIFICATION_SERVICE ) ).getNotification( R.id.audio_download_notification );
	}

	private boolean offers( int row, int group )
	{
		// Rebuilds row's context menu and looks for an item of the group.
		return Host.contextItem( screen, row, group ) != null;
	}

	/** Long-presses the row and picks its context menu item of the group. */
	private void pick( int row, int group )
	{
		MenuItem item = Host.contextItem( screen, row, group );
		assertNotNull( "row " + row + " offers group " + group, item );
		// Calls the activity's handler directly, as choosing the item in the menu would.
		screen.onContextItemSelected( item );
	}
}
