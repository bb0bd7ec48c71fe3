package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Audio601171 through its own views and menus, and where its playlist manager's rules are its own. */
@RunWith( RobolectricTestRunner.class )
public class Audio601171Test
{
	private static final String FILE = "Audio601171_playlist.json";
	private Audio601171 screen;

	private void open()
	{
		screen = Host.launch( Audio601171.class ).get();
	}

	private AudioService service()
	{
		return (AudioService)Host.service( AudioService.class );
	}

	private String text( int id )
	{
		return ((TextView)screen.findViewById( id )).getText().toString();
	}

	private View row( int row )
	{
		return ((RecyclerView)screen.findViewById( R.id.recycler )).getChildAt( row );
	}

	private String rowTitle( int row )
	{
		return ((TextView)row( row ).findViewById( R.id.row_title )).getText().toString();
	}

	private void click( View view )
	{
		view.performClick();
		Host.settle();
	}

	private void menu( int id )
	{
		shadowOf( screen ).clickMenuItem( id );
		Host.settle();
	}

	/** Picks the entry of the group in the row's context menu, as a long press and a tap do. */
	private void pick( int row, int group )
	{
		screen.onContextItemSelected( Host.contextItem( screen, row, group ) );
	}

	/** The track info dialog as Android shows it: prepared on every showDialog (Robolectric prepares it once). */
	private String trackInfo( int id )
	{
		Dialog dialog = shadowOf( screen ).getDialogById( 2 );
		screen.onPrepareDialog( 2, dialog );
		View view = dialog.findViewById( id );
		return view.getVisibility() == View.GONE ? null : ((TextView)view).getText().toString();
	}

	/** Lets the host run the app until done holds; downloads run on their own threads. */
	private static void waitFor( BooleanSupplier done ) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Host.settle())
		{
			assertTrue( "timed out", System.currentTimeMillis() < end );
			Thread.sleep( 10 );
		}
	}

	private static void writePlaylist( String uri, String title, String type ) throws Exception
	{
		new Playlist.PlaylistLoader( new Playlist.PlaylistExpander( Audio601171.class.getName(), "List" ).addTracks(
				new String[] { uri }, new String[] { title }, null, new String[] { type } ).build() ).writePlaylist( Host.application(), FILE );
	}

	@Test
	public void opensWithItsPlaylistExpandedSavedThenLoadedAndRefreshes() throws Exception
	{
		open();
		assertEquals( "Tones", screen.getTitle().toString() );
		String[] titles = screen.getResources().getStringArray( R.array.Audio601171_track_titles );
		assertEquals( titles.length, ((RecyclerView)screen.findViewById( R.id.recycler )).getChildCount() );
		for (int i = 0; i < titles.length; i++)
			assertEquals( titles[ i ], rowTitle( i ) );
		assertEquals( PlaylistStatus.SAVED, Audio601171_PlaylistManager.readStatus( screen ) );

		// The next start reads the saved file: a title changed in it shows, until a refresh
		Host.close();
		File file = screen.getFileStreamPath( FILE );
		String json = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
		Files.write( file.toPath(), json.replace( titles[ 0 ], "Edited" ).getBytes( StandardCharsets.UTF_8 ) );
		open();
		assertEquals( "Edited", rowTitle( 0 ) );
		menu( R.id.refresh );
		assertEquals( titles[ 0 ], rowTitle( 0 ) );
		assertTrue( new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ).contains( titles[ 0 ] ) );
	}

	@Test
	public void tapPauseResumeNextPreviousSeekShareAndStop()
	{
		open();
		pick( 2, 4 );
		assertEquals( "Listening to Bright Beep", shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
		click( row( 1 ) );
		assertTrue( service().isPlaying() );
		assertEquals( "Deep Drone", text( R.id.track_title ) );
		click( screen.findViewById( R.id.pause ) );
		assertTrue( service().isPaused() );
		click( screen.findViewById( R.id.play ) );
		assertTrue( service().isPlaying() );
		click( screen.findViewById( R.id.prev ) );
		assertEquals( "Soft Chime", text( R.id.track_title ) );
		SeekBar seekBar = screen.findViewById( R.id.seekbar );
		shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 1500, true );
		Host.settle();
		assertEquals( 1500, service().getPosition(), 100 );
		menu( R.id.share );
		assertEquals( "Listening to Soft Chime", shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
		menu( R.id.stop );
		assertTrue( service().isStopped() );
		assertEquals( "", text( R.id.track_title ) );
	}

	@Test
	public void shuffleRepeatAndTheTrackInfoOfAnAssetOutliveARestart() throws Exception
	{
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
		AssetFileDescriptor file = Host.application().getAssets().openFd( "Audio601171/track1.wav" );
		ShadowMediaMetadataRetriever.addMetadata( DataSource.toDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() ),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Chimes" );
		file.close();
		ActivityController<Audio601171> controller = Host.launch( Audio601171.class );
		screen = controller.get();
		click( screen.findViewById( R.id.indicator_shuffle ) );
		assertEquals( screen.getString( R.string.audio_shuffle_is_on ), ShadowToast.getTextOfLatestToast() );
		click( screen.findViewById( R.id.indicator_repeat ) );
		click( screen.findViewById( R.id.indicator_repeat ) );
		assertEquals( screen.getString( R.string.repeating_all_songs ), ShadowToast.getTextOfLatestToast() );
		pick( 0, 6 );
		Host.settle();
		assertEquals( "Soft Chime", trackInfo( R.id.title_text ) );
		assertEquals( "The Chimes", trackInfo( R.id.artist_text ) );
		assertNull( trackInfo( R.id.album_text ) );

		// The dialog comes back with the saved track, as Android shows it again (Robolectric does not)
		controller.recreate();
		screen = controller.get();
		screen.showDialog( 2 );
		Host.settle();
		assertEquals( "The Chimes", trackInfo( R.id.artist_text ) );
		open();
		assertEquals( Playlist.PlayMode.SHUFFLE, service().getPlayMode() );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode() );
	}

	@Test
	public void trackInfoOfAStreamAsksItsServerNoMoreOnceItsStatusPageFailed() throws Exception
	{
		String[] page = { "<html><body>3,1,7,100,2,128,Night Song</body></html>" };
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
			writePlaylist( "http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "live" );
			open();
			pick( 0, 6 );
			Host.settle();
			assertEquals( "Radio\n\nNight Song", trackInfo( R.id.title_text ) );
			assertTrue( trackInfo( R.id.shoutcast_text ).endsWith( screen.getString( R.string.metadata_bitrate, 128 ) ) );

			// A page that is not a status page shows the stream alone, and is not asked for again
			page[ 0 ] = "<html><body>Welcome</body></html>";
			for (int i = 0; i < 2; i++)
			{
				pick( 0, 6 );
				Host.settle();
				assertEquals( "Radio", trackInfo( R.id.title_text ) );
				assertNull( trackInfo( R.id.shoutcast_text ) );
			}
			assertEquals( 2, fetches[ 0 ] );
		} finally
		{
			server.stop( 0 );
		}
	}

	@Test
	public void gettingTrackInfoWithNoTrackToLookUpEndsInTheFailureToast()
	{
		open();
		// As when the progress dialog comes back without its lookup
		screen.showDialog( 3 );
		Host.settle();
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
		assertNull( shadowOf( screen ).getDialogById( 3 ) );
	}

	@Test
	public void setsTheRingtoneAndTheAlarmSoundOfTheirRows()
	{
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		shadowOf( Host.application() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		open();
		for (int[] rowGroupType : new int[][] { { 0, 1, RingtoneManager.TYPE_RINGTONE }, { 2, 3, RingtoneManager.TYPE_ALARM } })
		{
			pick( rowGroupType[ 0 ], rowGroupType[ 1 ] );
			Intent set = shadowOf( Host.application() ).getNextStartedService();
			assertEquals( rowGroupType[ 2 ], set.getIntExtra( "zenvilio.wos.SetRingtoneService.RINGTONE_TYPE", 0 ) );
			assertEquals( rowTitle( rowGroupType[ 0 ] ), ((AudioItem)set.getParcelableExtra( "zenvilio.wos.SetRingtoneService.AUDIO_ITEM" )).title );
		}
	}

	@Test
	public void theRowMenuDownloadsDeletesAndPlaysAfterDownload() throws Exception
	{
		Host.application();
		AudioCacheService.putCacheMap( "audio_cache.dat", null );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		AudioServer server = new AudioServer();
		try
		{
			String uri = server.url( "/song.mp3" );
			writePlaylist( uri, "Song", "remote" );
			open();
			pick( 0, 12 );
			waitFor( () -> Host.contextItem( screen, 0, 19 ) != null );
			File file = new File( AudioCacheService.getCacheMap( "audio_cache.dat" ).getFilePath( uri ) );
			assertEquals( server.audio.length, file.length() );
			pick( 0, 19 );
			waitFor( () -> !file.exists() && Host.contextItem( screen, 0, 12 ) != null );

			pick( 0, 11 );
			waitFor( () -> service().isPlaying() );
			assertTrue( file.exists() );
			assertFalse( service().isStreaming() );
		} finally
		{
			server.stop();
		}
	}

	/** Unlike the other managers, a load that a cancel came before stops before the playlist is read. */
	@Test
	public void aLoadCancelledBeforeItRunsHandsNoPlaylistToThePlayerWaitingForIt() throws Exception
	{
		writePlaylist( "Audio601171/track1.wav", "Tone", "asset" );
		Host.application().startService( new Intent( Audio601171_PlaylistManager.getActionPrefix() + "action.CANCEL", null,
				Host.application(), Audio601171_PlaylistManager.class ) );
		Host.settle();

		AudioService audio = service();
		PendingIntent load = PendingIntent.getService( Host.application(), 0,
				Audio601171_PlaylistManager.createLoadIntent( Host.application(), FILE ), 0 );
		audio.onStartCommand( new Intent( audio.getPlayAction() ).putExtra( "zenvilio.wos.extra.TRACK_INDEX", 0 )
				.putExtra( "zenvilio.wos.extra.PLAYLIST_ID", Audio601171.class.getName() )
				.putExtra( "zenvilio.wos.extra.PLAYLIST_LOAD_INTENT", load ), 0, 1 );
		Host.settle();
		assertEquals( PlaylistStatus.CANCELLED_LOADING, Audio601171_PlaylistManager.readStatus( Host.application() ) );
		assertNull( audio.getPlaylist() );
		assertTrue( audio.isStopped() );
	}
}
