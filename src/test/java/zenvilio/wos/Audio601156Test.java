package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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

/** Audio601156's own code: its playlist, its renamed manager calls, its callbacks and branches. */
@RunWith( RobolectricTestRunner.class )
public class Audio601156Test
{
	private static final String FILE = "Audio601156_playlist.json";

	private Audio601156 screen;
	private HttpServer server;
	private String page = "<html><body>3,1,7,100,2,128,Rock &amp; Roll</body></html>";
	private int fetches;

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop( 0 );
		DataSource.reset();
	}

	private String text( View parent, int id )
	{
		return ((TextView)parent.findViewById( id )).getText().toString();
	}

	private View row( int row )
	{
		return ((RecyclerView)screen.findViewById( R.id.recycler )).getChildAt( row );
	}

	private void click( View view )
	{
		view.performClick();
		Host.settle();
	}

	/** Picks an entry of a row's context menu and lets a track info fetch it starts finish. */
	private void pick( int row, int group ) throws Exception
	{
		// Android prepares a managed dialog on every showDialog, Robolectric only when it creates
		// it: the info dialog of an earlier pick is dropped so that the next one is prepared.
		screen.removeDialog( 2 );
		screen.onContextItemSelected( Host.contextItem( screen, row, group ) );
		if (screen.trackInfoTask != null)
			screen.trackInfoTask.get();
		Host.settle();
	}

	private View infoDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue( dialog.isShowing() );
		return dialog.findViewById( R.id.scrollview );
	}

	/** Saved playlist with its second track a live stream served here and its third an asset that is gone. */
	private String openWithStreamAndMissingAsset() throws Exception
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
		screen = Host.launch( Audio601156.class ).get();
		Host.close();
		File file = screen.getFileStreamPath( FILE );
		JSONObject json = new JSONObject( new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) );
		json.getJSONObject( "playlist" ).getJSONArray( "tracks" ).getJSONObject( 1 ).put( "uri", stream ).put( "type", "LIVE" );
		json.getJSONObject( "playlist" ).getJSONArray( "tracks" ).getJSONObject( 2 ).put( "uri", "Audio601156/gone.wav" );
		Files.write( file.toPath(), json.toString().getBytes( StandardCharsets.UTF_8 ) );
		screen = Host.launch( Audio601156.class ).get();
		return stream;
	}

	@Test
	public void opensWithItsPlaylistExpandedSavedThenLoaded() throws Exception
	{
		screen = Host.launch( Audio601156.class ).get();
		assertEquals( screen.getString( R.string.Audio601156_activity_title ), screen.getTitle().toString() );
		String[] titles = screen.getResources().getStringArray( R.array.Audio601156_track_titles );
		assertEquals( titles.length, ((RecyclerView)screen.findViewById( R.id.recycler )).getChildCount() );
		for (int i = 0; i < titles.length; i++)
			assertEquals( titles[ i ], text( row( i ), R.id.row_title ) );
		assertEquals( screen.getString( R.string.no_track ), text( screen.getWindow().getDecorView(), R.id.track_title ) );
		assertEquals( PlaylistStatus.SAVED, Audio601156_PlaylistManager.readStatus( screen ) );

		// The next start reads the saved file: a title changed in it shows.
		Host.close();
		File file = screen.getFileStreamPath( FILE );
		String json = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
		Files.write( file.toPath(), json.replace( titles[ 0 ], "Edited" ).getBytes( StandardCharsets.UTF_8 ) );
		screen = Host.launch( Audio601156.class ).get();
		assertEquals( "Edited", text( row( 0 ), R.id.row_title ) );
	}

	@Test
	public void playsPausesSkipsSeeksShufflesAndStops()
	{
		screen = Host.launch( Audio601156.class ).get();
		View window = screen.getWindow().getDecorView();
		AudioService service = (AudioService)Host.services.get( AudioService.class );
		click( row( 0 ) );
		assertTrue( service.isPlaying() );
		assertEquals( "Harbour Horn", text( window, R.id.track_title ) );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );
		click( screen.findViewById( R.id.pause ) );
		assertTrue( service.isPaused() );
		click( screen.findViewById( R.id.play ) );
		assertTrue( service.isPlaying() );
		click( screen.findViewById( R.id.next ) );
		assertEquals( "Night Drone", text( window, R.id.track_title ) );
		click( screen.findViewById( R.id.prev ) );
		assertEquals( "Harbour Horn", service.getTitle() );
		SeekBar seekBar = screen.findViewById( R.id.seekbar );
		shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 2000, true );
		Host.settle();
		assertEquals( "0:02", text( window, R.id.time_current ) );
		click( screen.findViewById( R.id.indicator_shuffle ) );
		assertEquals( Playlist.PlayMode.SHUFFLE, service.getPlayMode() );
		shadowOf( screen ).clickMenuItem( R.id.stop );
		Host.settle();
		assertTrue( service.isStopped() );
		assertEquals( "0:00", text( window, R.id.time_current ) );
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception
	{
		screen = Host.launch( Audio601156.class ).get();
		// The retriever knows the asset by its place in the app's package, whoever opens it.
		DataSource.setFileDescriptorTransform( ( descriptor, offset ) -> "asset@" + offset );
		AssetFileDescriptor file = screen.getAssets().openFd( "Audio601156/track1.wav" );
		DataSource source = DataSource.toDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann" );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999" );
		pick( 0, 6 );
		View info = infoDialog();
		assertEquals( "Harbour Horn", text( info, R.id.title_text ) );
		assertEquals( "Ann", text( info, R.id.artist_text ) );
		assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
		assertEquals( "1999", text( info, R.id.year_text ) );
		assertEquals( "A short middle tone", text( info, R.id.description_text ) );
		assertNull( screen.trackInfoTask );
	}

	@Test
	public void trackInfoOfAStreamComesFromItsStatusPageUnlessThatPageFailed() throws Exception
	{
		openWithStreamAndMissingAsset();
		pick( 1, 6 );
		View info = infoDialog();
		assertEquals( "Night Drone\n\nRock & Roll", text( info, R.id.title_text ) );
		assertTrue( text( info, R.id.shoutcast_text ).contains( screen.getString( R.string.metadata_bitrate, 128 ) ) );

		// A page that is not a status page: the dialog shows the track alone, and the stream's
		// page is not asked for again.
		page = "<html><body>Welcome to my radio</body></html>";
		pick( 1, 6 );
		assertEquals( "Night Drone", text( infoDialog(), R.id.title_text ) );
		assertEquals( View.GONE, infoDialog().findViewById( R.id.shoutcast_text ).getVisibility() );
		pick( 1, 6 );
		assertEquals( 2, fetches );
		assertEquals( "Night Drone", text( infoDialog(), R.id.title_text ) );

		// An asset that cannot be opened shows what the playlist says of it.
		pick( 2, 6 );
		assertEquals( "Whistle", text( infoDialog(), R.id.title_text ) );
		assertEquals( "A short high tone", text( infoDialog(), R.id.description_text ) );
	}

	@Test
	public void sharesAStreamWithItsLink() throws Exception
	{
		String stream = openWithStreamAndMissingAsset();
		pick( 1, 4 );
		Intent share = shadowOf( screen ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, share.getAction() );
		assertEquals( "Listening to Night Drone " + stream, share.getStringExtra( Intent.EXTRA_TEXT ) );

		click( row( 1 ) );
		screen.onOptionsItemSelected( Host.optionsMenu( screen ).findItem( R.id.share ) );
		assertEquals( "Listening to Night Drone " + stream,
				shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void setsAnAssetAsAlarmButNotAStream() throws Exception
	{
		openWithStreamAndMissingAsset();
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		shadowOf( Host.application() ).grantPermissions( "android.permission.WRITE_EXTERNAL_STORAGE" );
		screen.onContextItemSelected( Host.contextItem( screen, 0, 3 ) );
		Intent intent = shadowOf( Host.application() ).peekNextStartedService();
		assertEquals( SetRingtoneService.class.getName(), intent.getComponent().getClassName() );
		assertEquals( "Harbour Horn", ((AudioItem)intent.getParcelableExtra( SetRingtoneService.AUDIO_ITEM )).title );
		assertEquals( 4, intent.getIntExtra( SetRingtoneService.RINGTONE_TYPE, 0 ) );

		screen.onContextItemSelected( Host.contextItem( screen, 1, 3 ) );
		assertEquals( screen.getString( R.string.unable_to_set_live_stream, screen.getString( R.string.alarm_sound ) ),
				ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void restartReloadsTheSavedPlaylistAndKeepsPlaying() throws Exception
	{
		ActivityController<Audio601156> controller = Host.launch( Audio601156.class );
		screen = controller.get();
		click( row( 1 ) );
		controller.pause().stop();
		Host.settle();
		File file = screen.getFileStreamPath( FILE );
		String json = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
		Files.write( file.toPath(), json.replace( "Harbour Horn", "Edited" ).getBytes( StandardCharsets.UTF_8 ) );
		controller.restart().start().resume();
		Host.settle();
		assertEquals( "Edited", text( row( 0 ), R.id.row_title ) );
		assertEquals( "Night Drone", text( screen.getWindow().getDecorView(), R.id.track_title ) );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );
		assertTrue( ((AudioService)Host.services.get( AudioService.class )).isPlaying() );
	}
}
