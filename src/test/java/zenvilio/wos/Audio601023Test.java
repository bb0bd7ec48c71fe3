package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Audio601023's own code: its playlist, its manager's names, its track info callbacks, share, sounds and restart. */
@RunWith( RobolectricTestRunner.class )
public class Audio601023Test
{
	private static final String FILE = "Audio601023_playlist.json";
	private ActivityController<Audio601023> controller;
	private Audio601023 screen;
	private HttpServer server;
	private String page;
	private int fetches;

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop( 0 );
	}

	private void open()
	{
		controller = Host.launch( Audio601023.class );
		screen = controller.get();
	}

	private AudioService service()
	{
		return (AudioService)Host.services.get( AudioService.class );
	}

	private String text( int id )
	{
		return ((TextView)screen.findViewById( id )).getText().toString();
	}

	private RecyclerView list()
	{
		return screen.findViewById( R.id.recycler );
	}

	private String rowTitle( int row )
	{
		return ((TextView)list().getChildAt( row ).findViewById( R.id.row_title )).getText().toString();
	}

	private void tapRow( int row )
	{
		list().getChildAt( row ).performClick();
		Host.settle();
	}

	private void rowMenu( int row, int group )
	{
		screen.onContextItemSelected( Host.contextItem( screen, row, group ) );
		Host.settle();
	}

	/** Asks for a row's track info and waits for the fetch; returns the info dialog's text of the view. */
	private String trackInfo( int row, int id ) throws Exception
	{
		rowMenu( row, 6 );
		if (screen.pendingTask != null)
			screen.pendingTask.get();
		Host.settle();
		View view = ShadowDialog.getLatestDialog().findViewById( id );
		return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null;
	}

	@Test
	public void opensWithItsPlaylistExpandedSavedThenLoaded() throws Exception
	{
		open();
		assertEquals( "Audio Tones", screen.getTitle().toString() );
		String[] titles = screen.getResources().getStringArray( R.array.Audio601023_track_titles );
		assertEquals( titles.length, list().getChildCount() );
		for (int i = 0; i < titles.length; i++)
			assertEquals( titles[ i ], rowTitle( i ) );
		assertEquals( PlaylistStatus.SAVED, Audio601023_PlaylistManager.readStatus( screen ) );

		Host.close();
		File file = screen.getFileStreamPath( FILE );
		String json = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
		// The screen's class name is the playlist's id, which the manager reads back.
		assertTrue( json.contains( "\"id\":\"zenvilio.wos.Audio601023\"" ) );
		Files.write( file.toPath(), json.replace( titles[ 0 ], "Edited" ).getBytes( StandardCharsets.UTF_8 ) );
		open();
		assertEquals( "Edited", rowTitle( 0 ) );

		// Refresh builds it from the resources again, with progress shown meanwhile.
		MenuItem refresh = Host.optionsMenu( screen ).findItem( R.id.refresh );
		screen.onOptionsItemSelected( refresh );
		assertTrue( refresh.isActionViewExpanded() );
		Host.settle();
		assertFalse( refresh.isActionViewExpanded() );
		assertEquals( titles[ 0 ], rowTitle( 0 ) );
		assertEquals( PlaylistStatus.SAVED, Audio601023_PlaylistManager.readStatus( screen ) );
	}

	@Test
	public void playsPausesSkipsSeeksAndStopsThroughItsControls()
	{
		open();
		tapRow( 1 );
		assertTrue( service().isPlaying() );
		assertEquals( "Deep Drone", text( R.id.track_title ) );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );
		screen.findViewById( R.id.pause ).performClick();
		Host.settle();
		assertTrue( service().isPaused() );
		screen.findViewById( R.id.play ).performClick();
		screen.findViewById( R.id.next ).performClick();
		Host.settle();
		assertEquals( "Bright Chime", service().getCurrentItem().title );
		screen.findViewById( R.id.prev ).performClick();
		Host.settle();
		assertEquals( "Deep Drone", service().getCurrentItem().title );
		shadowOf( (android.widget.SeekBar)screen.findViewById( R.id.seekbar ) ).getOnSeekBarChangeListener()
				.onProgressChanged( screen.findViewById( R.id.seekbar ), 1500, true );
		Host.settle();
		assertEquals( 1500, service().getPosition(), 100 );
		screen.onOptionsItemSelected( Host.optionsMenu( screen ).findItem( R.id.stop ) );
		Host.settle();
		assertTrue( service().isStopped() );
		assertEquals( "0:00", text( R.id.time_current ) );
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception
	{
		open();
		// The tags belong to the asset's bytes, wherever a descriptor of it is opened.
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
		AssetFileDescriptor file = screen.getAssets().openFd( "Audio601023/track2.wav" );
		DataSource source = DataSource.toDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
		file.close();
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Drones" );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1987" );
		tapRow( 0 );

		assertEquals( "Deep Drone", trackInfo( 1, R.id.title_text ) );
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals( "The Drones", ((TextView)dialog.findViewById( R.id.artist_text )).getText().toString() );
		assertEquals( View.GONE, dialog.findViewById( R.id.album_text ).getVisibility() );
		assertEquals( "1987", ((TextView)dialog.findViewById( R.id.year_text )).getText().toString() );
		assertEquals( "A short low tone", ((TextView)dialog.findViewById( R.id.description_text )).getText().toString() );
		// Showing the info leaves the elapsed time of the playing track steady.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1200 ) );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.time_current ).getVisibility() );
	}

	@Test
	public void streamTrackInfoReadsTheStatusPageAndSkipsAStreamThatFailed() throws Exception
	{
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		server.createContext( "/7.html", exchange -> {
			fetches++;
			byte[] body = page.getBytes( StandardCharsets.UTF_8 );
			exchange.sendResponseHeaders( 200, body.length );
			exchange.getResponseBody().write( body );
			exchange.close();
		} );
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		Playlist saved = new Playlist.PlaylistExpander( "zenvilio.wos.Audio601023", null ).addTracks(
				new String[] { "Audio601023/track1.wav", stream }, new String[] { "Harbour Horn", "Night Radio" },
				new String[] { "", "Late music" }, new String[] { "asset", "live" } ).build();
		new Playlist.PlaylistLoader( saved ).writePlaylist( Host.application(), FILE );
		open();
		assertEquals( "Night Radio", rowTitle( 1 ) );

		page = "<html><body>3,1,7,100,2,128,Night Song</body></html>";
		assertEquals( "Night Radio\n\nNight Song", trackInfo( 1, R.id.title_text ) );
		assertEquals( "Online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
				((TextView)ShadowDialog.getLatestDialog().findViewById( R.id.shoutcast_text )).getText().toString() );

		// A page that is not a status page: the item alone is shown, and the stream is not asked again.
		// (Robolectric prepares a managed dialog only when it creates it: a new screen shows the next one.)
		Host.close();
		open();
		page = "<html><body>Welcome</body></html>";
		assertEquals( null, trackInfo( 1, R.id.shoutcast_text ) );
		trackInfo( 1, R.id.title_text );
		assertEquals( 2, fetches );

		// Turned while that info opens, a device prepares the restored progress dialog again (Robolectric
		// restores no managed dialog): no track is left to fetch, and the screen says so.
		screen.onContextItemSelected( Host.contextItem( screen, 1, 6 ) );
		screen.onPrepareDialog( 3, ShadowDialog.getLatestDialog() );
		Host.settle();
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );

		// Sharing a stream adds its address.
		rowMenu( 1, 4 );
		assertEquals( "Listening to Night Radio " + stream, shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void sharesATrackAndWhatIsPlaying()
	{
		open();
		rowMenu( 2, 4 );
		Intent share = shadowOf( screen ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, share.getAction() );
		assertEquals( "Listening to Bright Chime", share.getStringExtra( Intent.EXTRA_TEXT ) );

		Menu menu = Host.optionsMenu( screen );
		screen.onOptionsItemSelected( menu.findItem( R.id.share ) );
		assertEquals( screen.getString( R.string.listening_to, ColorUtils.appNameFor( screen, 0 ) ),
				shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
		tapRow( 0 );
		screen.onOptionsItemSelected( menu.findItem( R.id.share ) );
		assertEquals( "Listening to Harbour Horn", shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void setsATrackAsASystemSound()
	{
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		shadowOf( Host.application() ).grantPermissions( android.Manifest.permission.WRITE_EXTERNAL_STORAGE );
		open();
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int group = 1; group <= 3; group++)
		{
			screen.onContextItemSelected( Host.contextItem( screen, 2, group ) );
			Intent set = shadowOf( Host.application() ).getNextStartedService();
			assertEquals( SetRingtoneService.class.getName(), set.getComponent().getClassName() );
			assertEquals( "Bright Chime", ((AudioItem)set.getParcelableExtra( SetRingtoneService.AUDIO_ITEM )).title );
			assertEquals( types[ group - 1 ], set.getIntExtra( SetRingtoneService.RINGTONE_TYPE, -1 ) );
		}
	}

	@Test
	public void keepsItsModesAndTrackAcrossARestart()
	{
		open();
		screen.findViewById( R.id.indicator_shuffle ).performClick();
		assertEquals( screen.getString( R.string.audio_shuffle_is_on ), ShadowToast.getTextOfLatestToast() );
		screen.onOptionsItemSelected( Host.optionsMenu( screen ).findItem( R.id.repeat_mode_all ) );
		tapRow( 2 );
		controller.pause().stop();
		Host.settle();
		controller.restart().start().resume();
		Host.settle();
		assertEquals( "Bright Chime", text( R.id.track_title ) );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );
		assertEquals( 3, list().getChildCount() );
		assertEquals( Playlist.PlayMode.SHUFFLE, service().getPlayMode() );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode() );
	}

	@Test
	public void playsTheTrackItsLaunchAsksFor()
	{
		open();
		Host.close();
		Intent launch = new Intent( Host.application(), Audio601023.class ).putExtra( "AutoPlayTrack", 2 );
		screen = Robolectric.buildActivity( Audio601023.class, launch ).setup().get();
		Host.settle();
		assertTrue( service().isPlaying() );
		assertEquals( "Bright Chime", service().getCurrentItem().title );
	}
}
