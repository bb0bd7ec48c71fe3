/*
 * Tests the background tasks that fetch track info, the track info the screens show, and the
 * ringtone service, all under Robolectric. A fresh AudioServer per test serves the URLs the tasks
 * read, and the callbacks store what they are told in fields that the tests then assert. Tags come
 * from ShadowMediaMetadataRetriever, keyed by URL or data source. finish waits for a task and then
 * runs the main looper, so its callback has fired before any assert.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioServer server;

	// What the callbacks were told
	private ShoutcastInfo shoutcastInfo;
	private String failedPath;
	private int errorCode;
	private TrackInfo trackInfo;

	@Before
	public void startServer() throws Exception
	{
		// Made in @Before and stopped in @After, so no test sees another test's page or status.
		server = new AudioServer();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/**
	 * RemoteInfoTask reports a failure through onPathResult, with the path it tried and an error
	 * code, and it also passes an info object to onTrackInfo; the test checks both.
	 */
	private final ResultCallback resultCallback = new ResultCallback() {
		@Override
		public void onTrackInfo( ShoutcastInfo info )
		{
			shoutcastInfo = info;
		}

		@Override
		public void onPathResult( String result, int code )
		{
			failedPath = result;
			errorCode = code;
		}
	};

	private final InfoCallback infoCallback = info -> trackInfo = info;

	private void finish( InfoFetchTask<?, ?> task ) throws Exception
	{
		// get blocks until the background work ends, but the callback is posted to the main
		// thread; without idling the looper, the fields would still be unset.
		task.get();
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void remoteInfoTaskReportsAServerWithoutAStatusPage() throws Exception
	{
		// Sets the server to answer with a 404 page, so the task finds no status page.
		server.page = "Not found";
		server.status = 404;
		RemoteInfoTask task = new RemoteInfoTask( resultCallback );
		task.execute( server.url( "/stream" ) );
		finish( task );
		assertEquals( server.url( "/stream" ), failedPath );
		assertEquals( RemoteInfoTask.ERROR_FETCH, errorCode );
		// Expects the very object ShoutcastInfo.empty() returns, not just an equal one.
		assertSame( ShoutcastInfo.empty(), shoutcastInfo );
	}

	@Test
	public void shoutcastInfoTaskReadsTheTagsOfARemoteFile() throws Exception
	{
		String url = server.url( "/song.mp3" );
		// Tags are keyed by the exact URL string the task is then given; there is no album entry,
		// so album must come back null.
		ShadowMediaMetadataRetriever.addMetadata( url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Low Band" );
		ShadowMediaMetadataRetriever.addMetadata( url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001" );

		ShoutcastInfoTask task = new ShoutcastInfoTask( infoCallback );
		task.execute( url );
		finish( task );

		assertEquals( "Low Band", trackInfo.artist );
		assertNull( trackInfo.album );
		assertEquals( "2001", trackInfo.year );
	}

	@Test
	public void trackInfoShowsAFilesTitleTagOrElseThePlaylistTitle() throws Exception
	{
		// The tags belong to an asset's place in the apk, whoever opens it
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "apk@" + offset );
		for (Class<? extends Activity> type : List.of( Audio601023.class, Audio601143.class, Audio601156.class, Audio601164.class ))
		{
			AssetFileDescriptor file = app.getAssets().openFd( type.getSimpleName() + "/track1.wav" );
			// With the transform above, this source is keyed as "apk@" plus the asset's start
			// offset, so the tag matches whichever descriptor the app opens for the same asset.
			DataSource track = DataSource.toDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
			file.close();
			ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Foghorn Take 2" );
			Activity screen = Host.launch( type ).get();

			Host.pick( screen, 0, 6 );
			assertEquals( type.getSimpleName(), "Foghorn Take 2", Host.text( Host.trackInfo( screen ), R.id.title_text ) );
			// The second track's file has no tags
			Host.pick( screen, 1, 6 );
			// Without a title tag, the shown title must equal the playlist row's own title.
			assertEquals( type.getSimpleName(), Host.text( Host.row( screen, 1 ), R.id.row_title ), Host.text( Host.trackInfo( screen ), R.id.title_text ) );
		}
	}

	@Test
	public void aScreenTurnedWhileTrackInfoLoadsShowsItOnceItsPlaylistIsBack()
	{
		for (Class<? extends Activity> type : List.of( Audio600694.class, Audio601023.class, Audio601143.class,
				Audio601156.class, Audio601164.class, Audio601171.class ))
		{
			ActivityController<? extends Activity> controller = Host.launch( type );
			controller.get().onContextItemSelected( Host.contextItem( controller.get(), 0, 6 ) );
			// The new screen asks the manager for its playlist again, and Android shows the progress dialog it had
			Activity screen = controller.recreate().get();
			screen.showDialog( 3 );
			// Settling lets the pending load finish and reach the recreated screen; its info must
			// then show row 0's title.
			Host.settle();
			assertEquals( type.getSimpleName(), Host.text( Host.row( screen, 0 ), R.id.row_title ), Host.text( Host.trackInfo( screen ), R.id.title_text ) );
		}
	}

	/** The device's media store: keeps the rows inserted into it. */
	public static class MediaStoreProvider extends ContentProvider
	{
		/**
		 * A row's place in this list plus one is the id in the URI that insert returns.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert( Uri uri, ContentValues values )
		{
			rows.add( values );
			// Ids start at 1: the first insert returns uri/1, and getType subtracts 1 to index
			// back. An id the list doesn't hold throws.
			return ContentUris.withAppendedId( uri, rows.size() );
		}

		@Override
		public String getType( Uri uri )
		{
			return rows.get( (int)ContentUris.parseId( uri ) - 1 ).getAsString( "mime_type" );
		}

		@Override
		public int delete( Uri uri, String selection, String[] selectionArgs )
		{
			return 0;
		}

		@Override
		public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
		{
			return null;
		}

		@Override
		public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
		{
			return 0;
		}
	}

	/** Puts the media store on the device. */
	static MediaStoreProvider mediaStore()
	{
		MediaStoreProvider store = Robolectric.setupContentProvider( MediaStoreProvider.class, "media" );
		// RingtoneManager asks the media store for the type of the user's uri
		ShadowContentResolver.registerProviderInternal( "0@media", store );
		return store;
	}

	/** Runs SetRingtoneService on an asset track of the Audio600694 playlist; returns the broadcasts it sent. */
	private List<String> setRingtone( String uri, int type )
	{
		// Final so the anonymous receiver can add to it.
		final List<String> broadcasts = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		filter.addAction( SetRingtoneService.RINGTONE_SET );
		filter.addAction( SetRingtoneService.ERROR );
		// Lets broadcasts that carry the default category still match the filter.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent )
			{
				broadcasts.add( intent.getAction() );
			}
		}, filter );

		Intent intent = new Intent( app, SetRingtoneService.class );
		intent.putExtra( SetRingtoneService.AUDIO_ITEM, new AudioItem( uri, "Morning Bell", "", AudioItem.StreamType.ASSET ) );
		intent.putExtra( SetRingtoneService.AUDIO_FOLDER, "" );
		intent.putExtra( SetRingtoneService.RINGTONE_TYPE, type );
		Robolectric.buildService( SetRingtoneService.class, intent ).create().startCommand( 0, 1 );
		// The service works on its own thread
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper != Looper.getMainLooper())
				shadowOf( looper ).idle();
		shadowOf( Looper.getMainLooper() ).idle();
		return broadcasts;
	}

	@Test
	public void setRingtoneServiceReportsATrackItCannotCopy()
	{
		// The asset does not exist, so the copy fails: only ERROR is sent, and no alarm default is
		// set.
		List<String> broadcasts = setRingtone( "Audio600694/missing.wav", RingtoneManager.TYPE_ALARM );

		assertEquals( List.of( SetRingtoneService.ERROR ), broadcasts );
		assertNull( RingtoneManager.getActualDefaultRingtoneUri( app, RingtoneManager.TYPE_ALARM ) );
	}
}
