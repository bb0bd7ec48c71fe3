package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Audio601143 through its own views and menus, where its code differs from Audio600694's. */
@RunWith( RobolectricTestRunner.class )
public class Audio601143Test
{
	private static final String FILE = "Audio601143_playlist.json";
	private Audio601143 screen;

	private void open()
	{
		screen = Host.launch( Audio601143.class ).get();
	}

	private AudioService service()
	{
		return (AudioService)Host.services.get( AudioService.class );
	}

	private String rowTitle( int row )
	{
		RecyclerView list = screen.findViewById( R.id.recycler );
		return ((TextView)list.getChildAt( row ).findViewById( R.id.row_title )).getText().toString();
	}

	private String text( int id )
	{
		return ((TextView)screen.findViewById( id )).getText().toString();
	}

	private void click( int id )
	{
		screen.findViewById( id ).performClick();
		Host.settle();
	}

	private void menu( int id )
	{
		shadowOf( screen ).clickMenuItem( id );
		Host.settle();
	}

	/** Long-presses a row and picks the entry of the given group from its context menu. */
	private void contextItem( int row, int group )
	{
		RecyclerView list = screen.findViewById( R.id.recycler );
		ContextMenuBuilder menu = new ContextMenuBuilder( screen );
		list.getChildAt( row ).createContextMenu( menu );
		MenuItem picked = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem( i ).getGroupId() == group)
				picked = menu.getItem( i );
		assertNotNull( picked );
		screen.onContextItemSelected( picked );
		Host.settle();
	}

	/** Waits for the track info lookup, then shows what the info dialog says in a view. */
	private String info( int id ) throws Exception
	{
		if (screen.pendingTask != null)
			screen.pendingTask.get();
		Host.settle();
		TextView view = ShadowDialog.getLatestDialog().findViewById( id );
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void writePlaylist( String[] files, String[] titles, String[] types ) throws Exception
	{
		new Playlist.PlaylistLoader( new Playlist.PlaylistExpander( Audio601143.class.getName(), "Mix" )
				.addTracks( files, titles, null, types ).build() ).writePlaylist( Host.application(), FILE );
	}

	@Test
	public void opensWithItsPlaylistExpandedSavedThenLoaded() throws Exception
	{
		open();
		assertEquals( screen.getString( R.string.Audio601143_activity_title ), screen.getTitle().toString() );
		String[] titles = screen.getResources().getStringArray( R.array.Audio601143_track_titles );
		RecyclerView list = screen.findViewById( R.id.recycler );
		assertEquals( titles.length, list.getChildCount() );
		for (int i = 0; i < titles.length; i++)
			assertEquals( titles[ i ], rowTitle( i ) );
		assertEquals( screen.getString( R.string.no_track ), text( R.id.track_title ) );
		assertEquals( PlaylistStatus.SAVED, Audio601143_PlaylistManager.getStatus( screen ) );

		// The next start reads the saved file: a title changed in it shows, until a refresh rebuilds the list.
		Host.close();
		File file = screen.getFileStreamPath( FILE );
		String json = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
		Files.write( file.toPath(), json.replace( titles[ 0 ], "Edited" ).getBytes( StandardCharsets.UTF_8 ) );
		open();
		assertEquals( "Edited", rowTitle( 0 ) );
		menu( R.id.refresh );
		assertEquals( titles[ 0 ], rowTitle( 0 ) );
		assertEquals( PlaylistStatus.SAVED, Audio601143_PlaylistManager.getStatus( screen ) );
	}

	@Test
	public void aTrackAskedForAtLaunchPlays()
	{
		screen = Host.launch( Audio601143.class, new Intent( Host.application(), Audio601143.class ).putExtra( "AutoPlayTrack", 2 ) ).get();
		assertTrue( service().isPlaying() );
		assertEquals( "High E", text( R.id.track_title ) );
	}

	@Test
	public void playsPausesResumesSkipsSeeksAndStops()
	{
		open();
		RecyclerView list = screen.findViewById( R.id.recycler );
		list.getChildAt( 1 ).performClick();
		Host.settle();
		assertEquals( "Deep E", text( R.id.track_title ) );
		assertEquals( "0:03", text( R.id.time_total ) );
		click( R.id.pause );
		assertTrue( service().isPaused() );
		click( R.id.play );
		assertTrue( service().isPlaying() );
		click( R.id.next );
		assertEquals( "High E", text( R.id.track_title ) );
		click( R.id.prev );
		assertEquals( "Deep E", text( R.id.track_title ) );
		SeekBar seekBar = screen.findViewById( R.id.seekbar );
		shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 1500, true );
		Host.settle();
		assertEquals( 1500, service().getPosition(), 100 );
		assertEquals( "0:01", text( R.id.time_current ) );
		menu( R.id.stop );
		assertTrue( service().isStopped() );
		assertEquals( "", text( R.id.track_title ) );
	}

	@Test
	public void shuffleAndRepeatReachTheService()
	{
		open();
		click( R.id.indicator_shuffle );
		assertEquals( screen.getString( R.string.audio_shuffle_is_on ), ShadowToast.getTextOfLatestToast() );
		assertEquals( Playlist.PlayMode.SHUFFLE, service().getPlayMode() );
		click( R.id.indicator_repeat );
		assertEquals( Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode() );
		menu( R.id.repeat_mode_all );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode() );
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception
	{
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
		AssetFileDescriptor file = Host.application().getAssets().openFd( "Audio601143/track1.wav" );
		DataSource source = DataSource.toDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band" );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tuning" );
		open();
		contextItem( 0, 6 );
		assertEquals( "Concert A", info( R.id.title_text ) );
		assertEquals( "The Band", info( R.id.artist_text ) );
		assertEquals( "Tuning", info( R.id.album_text ) );
		assertNull( info( R.id.year_text ) );
		assertEquals( "A one second tone at 440 Hz", info( R.id.description_text ) );
	}

	@Test
	public void trackInfoOfAStreamReadsItsStatusPageUntilOneIsBad() throws Exception
	{
		String[] page = { "<html><body>5,1,9,100,4,128,Night Song</body></html>" };
		int[] fetches = { 0 };
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/7.html", exchange -> {
			fetches[ 0 ]++;
			byte[] body = page[ 0 ].getBytes( StandardCharsets.UTF_8 );
			exchange.sendResponseHeaders( 200, body.length );
			exchange.getResponseBody().write( body );
			exchange.close();
		} );
		server.start();
		try
		{
			writePlaylist( new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/stream" }, new String[] { "Radio" },
					new String[] { "live" } );
			open();
			contextItem( 0, 6 );
			assertEquals( "Radio\n\nNight Song", info( R.id.title_text ) );
			assertTrue( info( R.id.shoutcast_text ).startsWith( "Online\nListeners: 5 (4 unique)\nPeak listeners: 9" ) );

			// Robolectric prepares a managed dialog only when it builds it: a new answer is looked at on a new screen.
			page[ 0 ] = "<html><body>Welcome</body></html>";
			open();
			contextItem( 0, 6 );
			assertEquals( "Radio", info( R.id.title_text ) );
			assertNull( info( R.id.shoutcast_text ) );
			// That page is not asked for again.
			contextItem( 0, 6 );
			assertTrue( ShadowDialog.getLatestDialog().isShowing() );
			assertEquals( 2, fetches[ 0 ] );
		} finally
		{
			server.stop( 0 );
		}
	}

	@Test
	public void infoProgressWithNothingToFetchShowsTheFailure()
	{
		open();
		// As Android shows the progress dialog again when it restores it after the lookup answered
		screen.showDialog( 3 );
		Host.settle();
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
		assertNull( shadowOf( screen ).getDialogById( 3 ) );
	}

	@Test
	public void setsATrackAsAlarmOnceStorageMayBeWritten() throws Exception
	{
		writePlaylist( new String[] { "Audio601143/track1.wav", "http://127.0.0.1:1/live" }, new String[] { "Concert A", "Radio" },
				new String[] { "asset", "live" } );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		open();
		contextItem( 0, 3 );
		ShadowActivity.PermissionsRequest request = shadowOf( screen ).getLastRequestedPermission();
		assertEquals( Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[ 0 ] );
		shadowOf( Host.application() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		screen.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED } );
		Intent started = shadowOf( Host.application() ).getNextStartedService();
		assertEquals( SetRingtoneService.class.getName(), started.getComponent().getClassName() );
		assertEquals( RingtoneManager.TYPE_ALARM, started.getIntExtra( SetRingtoneService.RINGTONE_TYPE, 0 ) );
		assertEquals( "Concert A", ((AudioItem)started.getParcelableExtra( SetRingtoneService.AUDIO_ITEM )).title );

		contextItem( 1, 3 );
		assertEquals( screen.getString( R.string.unable_to_set_live_stream, screen.getString( R.string.alarm_sound ) ),
				ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception
	{
		writePlaylist( new String[] { "Audio601143/track1.wav", "http://127.0.0.1:1/live" }, new String[] { "Concert A", "Radio" },
				new String[] { "asset", "live" } );
		open();
		contextItem( 1, 4 );
		assertEquals( "Listening to Radio http://127.0.0.1:1/live", shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
		RecyclerView list = screen.findViewById( R.id.recycler );
		list.getChildAt( 0 ).performClick();
		Host.settle();
		menu( R.id.share );
		assertEquals( "Listening to Concert A", shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void theInfoDialogAndTheTitleSurviveARecreate() throws Exception
	{
		ActivityController<Audio601143> controller = Host.launch( Audio601143.class );
		screen = controller.get();
		RecyclerView list = screen.findViewById( R.id.recycler );
		list.getChildAt( 1 ).performClick();
		Host.settle();
		contextItem( 2, 6 );
		assertEquals( "High E", info( R.id.title_text ) );
		screen = controller.recreate().get();
		Host.settle();
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		assertEquals( "High E", info( R.id.title_text ) );
		assertEquals( "Deep E", text( R.id.track_title ) );
	}
}
