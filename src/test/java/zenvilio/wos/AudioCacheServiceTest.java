/*
 * Tests AudioCacheService by sending it intents through a ServiceController and watching the local
 * broadcasts it sends, with audio served by a loopback AudioServer. runUntil drives the work: it
 * hands each service the cache starts to a controller of its own and runs pending tasks and the
 * main looper until a condition holds. Every test starts with empty static cache maps and mounted
 * storage. restart destroys the service, empties the maps and clears the broadcasts, so the next
 * start must read its state back from files. Start ids are counted across send and runUntil so
 * that each command gets a new one.
 */
package zenvilio.wos;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline cache through AudioCacheService's intents and methods, with audio served from a loopback server. */
@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
	/**
	 * Every broadcast action this test listens for is this prefix followed by a name such as
	 * SAVED.
	 */
	private static final String BROADCAST = "zenvilio.wos.AudioCache.broadcast.";
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * One controller per started service class, created on first use and destroyed in teardown.
	 */
	private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			broadcasts.add( intent );
		}
	};
	private AudioServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;
	private int startId;

	@Before
	public void setUp() throws Exception
	{
		// A new device: nothing an earlier test left answers this one's broadcasts
		Host.application();
		AudioCacheService.putCacheMap( "audio_cache.dat", null );
		AudioCacheService.putCacheMap( "Audio600694_cache.dat", null );
		// The download writes to external storage, which must read as mounted.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		server = new AudioServer();
		IntentFilter filter = new IntentFilter();
		for (String what : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "LOADED", "SAVED" })
			filter.addAction( BROADCAST + what );
		// The filter also lists the default category, so broadcasts that carry it still match.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( app ).registerReceiver( receiver, filter );
	}

	@After
	public void tearDown()
	{
		// Every test calls startCache, so controller is set here.
		controller.destroy();
		for (ServiceController<? extends Service> helper : helpers.values())
			helper.destroy();
		server.stop();
	}

	@Test
	public void downloadCachesTheFileAndItStaysCachedAfterARestart() throws Exception
	{
		String uri = server.url( "/song.mp3" );
		startCache( "audio_cache.dat" );
		download( uri );
		// The download notification is up while the file is still being fetched.
		assertNotNull( "notification while downloading", downloadNotification() );
		runUntil( () -> received( "SAVED" ) != null );

		assertEquals( uri, received( "DOWNLOADED" ).getStringExtra( "zenvilio.wos.extra.FROM_URI" ) );
		assertTrue( cache.isCached( uri ) );
		assertEquals( CacheItem.CacheState.DOWNLOADED, cache.getCacheItem( uri ).state );
		File file = new File( cache.getFilePath( uri ) );
		assertArrayEquals( server.audio, Files.readAllBytes( file.toPath() ) );
		// Once the file is saved, the notification is gone.
		assertNull( "notification after the download", downloadNotification() );

		restart( "audio_cache.dat" );
		runUntil( () -> cache.isCached( uri ) );
		assertEquals( file.getPath(), cache.getFilePath( uri ) );

		// Asked again, the file is already there: no download and no notification left behind
		download( uri );
		// The service sees the file already cached and answers without downloading.
		assertNotNull( received( "ALREADY_IN_CACHE" ) );
		assertNull( downloadNotification() );
	}

	@Test
	public void anOldScreenCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception
	{
		String uri = server.url( "/song.mp3" );
		// A cache saved under the old per-screen name
		startCache( "Audio600694_cache.dat" );
		// Its first load finds no file
		runUntil( () -> received( "ERROR" ) != null );
		// Marks the entry as downloaded by hand so that the old file has something to save.
		cache.setItemFlag( uri, true );
		cache.setItemStatus( uri, CacheItem.CacheState.DOWNLOADED );
		send( "zenvilio.wos.AudioCache.action.SAVE_CACHE", null );
		runUntil( () -> received( "SAVED" ) != null );
		File old = app.getFileStreamPath( "Audio600694_cache.dat" );
		assertTrue( old.exists() );

		// What a screen does once connected
		restart( "audio_cache.dat" );
		// Reads the old file into the shared map and deletes it; the wait ends only when both have
		// happened.
		cache.mergeAndDelete( "Audio600694_cache.dat" );
		runUntil( () -> cache.isCached( uri ) && !old.exists() );
		send( "zenvilio.wos.AudioCache.action.SAVE_CACHE", null );
		runUntil( () -> received( "SAVED" ) != null );
		assertEquals( "audio_cache.dat", received( "SAVED" ).getStringExtra( "zenvilio.wos.extra.FILENAME" ) );

		restart( "audio_cache.dat" );
		runUntil( () -> cache.isCached( uri ) );
		assertEquals( CacheItem.CacheState.DOWNLOADED, cache.getCacheItem( uri ).state );
	}

	private void startCache( String fileName )
	{
		// Only created, with no start command, and setCurrentFile chooses the file to load: a
		// missing file ends in an ERROR broadcast.
		controller = Robolectric.buildService( AudioCacheService.class ).create();
		cache = controller.get();
		cache.setCurrentFile( fileName );
	}

	/** Stops the service and forgets the maps it held, as when the process ends, then starts it again. */
	private void restart( String fileName )
	{
		controller.destroy();
		// Emptying both maps means the new service must read from disk.
		AudioCacheService.putCacheMap( "audio_cache.dat", null );
		AudioCacheService.putCacheMap( "Audio600694_cache.dat", null );
		// Cleared so that received sees only what the new service sends.
		broadcasts.clear();
		startCache( fileName );
	}

	private void download( String uri )
	{
		send( "zenvilio.wos.AudioCache.action.DOWNLOAD", uri );
	}

	private void send( String action, String uri )
	{
		Intent intent = new Intent( action, null, app, AudioCacheService.class );
		intent.putExtra( "zenvilio.wos.extra.FROM_URI", uri );
		// Each command gets a new start id from the shared counter.
		controller.withIntent( intent ).startCommand( 0, ++startId );
	}

	private Intent received( String what )
	{
		// Keeps the last match, so a repeated broadcast returns its newest instance; null if none
		// arrived.
		Intent last = null;
		for (Intent intent : broadcasts)
			if (intent.getAction().equals( BROADCAST + what ))
				last = intent;
		return last;
	}

	private Notification downloadNotification()
	{
		NotificationManager manager = (NotificationManager)app.getSystemService( Context.NOTIFICATION_SERVICE );
		return shadowOf( manager ).getNotification( R.id.audio_download_notification );
	}

	/** Runs the services the cache starts and delivers the broadcasts, until done holds. */
	@SuppressWarnings( "unchecked" )
	private void runUntil( BooleanSupplier done ) throws Exception
	{
		// Fails with "timed out" if the condition is still false after ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			assertTrue( "timed out", System.currentTimeMillis() < end );
			// Drains every service start queued so far, building a controller for a class on first
			// sight and reusing it after.
			for (Intent started; ( started = shadowOf( app ).getNextStartedService() ) != null;)
			{
				String name = started.getComponent().getClassName();
				ServiceController<? extends Service> helper = helpers.get( name );
				if (helper == null)
				{
					helper = Robolectric.buildService( (Class<? extends Service>)Class.forName( name ), started ).create();
					helpers.put( name, helper );
				}
				helper.withIntent( started ).startCommand( 0, ++startId );
			}
			// Pending tasks and main looper messages run before each sleep, since downloads and
			// broadcasts finish there.
			Host.runTasks();
			shadowOf( Looper.getMainLooper() ).idle();
			Thread.sleep( 10 );
		}
		// One last idle delivers anything that the final step posted.
		shadowOf( Looper.getMainLooper() ).idle();
	}
}
