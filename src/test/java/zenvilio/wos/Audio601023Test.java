/*
 * Tests Audio601023 through Robolectric. The areas covered are its playlist file and manager
 * status, the track named by an AutoPlayTrack launch extra, the info dialog for asset tags and
 * stream status pages, sharing, and modes kept across a restart. The row menu entries that cache,
 * reset and remove a remote track are tested too. open launches the screen and keeps the
 * controller, the activity and the AudioService recorded in Host, and later steps act on those
 * fields. save writes a playlist with the screen's id before open, so the launch loads it in place
 * of the resource list.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Audio601023's own code: its playlist and manager, track info callbacks, share, restart, launch and cache menu. */
@RunWith( RobolectricTestRunner.class )
public class Audio601023Test
{
	private static final String FILE = "Audio601023_playlist.json";
	private ActivityController<Audio601023> controller;
	private Audio601023 screen;
	/**
	 * This is read from Host.services after launch, so play state and mode checks go straight to
	 * the service.
	 */
	private AudioService service;
	private AudioServer server;

	@After
	public void stopServer()
	{
		// Only tests that start an AudioServer set this field, so it is null otherwise; stopping
		// it here also covers a failed assertion.
		if (server != null)
			server.stop();
	}

	private void open()
	{
		controller = Host.launch( Audio601023.class );
		screen = controller.get();
		service = (AudioService)Host.services.get( AudioService.class );
	}

	/** Saves the playlist the next start loads: the screen's id, with these tracks. */
	private static void save( String[] uris, String[] titles, String[] types ) throws Exception
	{
		// The id is the screen's class name and the title is null; the description array is null,
		// and the fourth array gives each track's stream type.
		new Playlist.PlaylistLoader( new Playlist.PlaylistExpander( "zenvilio.wos.Audio601023", null )
				.addTracks( uris, titles, null, types ).build() ).writePlaylist( Host.application(), FILE );
	}

	private View dialog()
	{
		// Dialog 2 is the track info dialog; the shadow has it only once it has been created.
		return shadowOf( screen ).getDialogById( 2 ).getWindow().getDecorView();
	}

	private void click( View view )
	{
		view.performClick();
		Host.settle();
	}

	/**
	 * Asks for a row's track info; returns the text of the info dialog's view as Android shows it:
	 * Android prepares a managed dialog on every showDialog, Robolectric only when it creates it.
	 */
	private String trackInfo( int row, int id )
	{
		// Entry 6 on the row asks for the info, and Host.pick settles the lookup before the dialog
		// view is read.
		Host.pick( screen, row, 6 );
		return Host.text( Host.trackInfo( screen ), id );
	}

	@Test
	public void opensWithItsPlaylistExpandedSavedThenLoadedAndPlaysTheTrackItsLaunchAsksFor() throws Exception
	{
		open();
		String[] titles = screen.getResources().getStringArray( R.array.Audio601023_track_titles );
		for (int i = 0; i < titles.length; i++)
			assertEquals( titles[ i ], Host.text( Host.row( screen, i ), R.id.row_title ) );
		assertEquals( PlaylistStatus.SAVED, Audio601023_PlaylistManager.readStatus( screen ) );
		Host.close();
		java.nio.file.Path file = screen.getFileStreamPath( FILE ).toPath();
		// The edit goes into the closed screen's file, so the next launch shows whether it read
		// the file.
		Files.write( file, new String( Files.readAllBytes( file ), StandardCharsets.UTF_8 ).replace( titles[ 0 ], "Edited" ).getBytes( StandardCharsets.UTF_8 ) );
		// AutoPlayTrack 2 asks the new screen to play row 2 on start; setup runs create through
		// resume.
		Intent launch = new Intent( Host.application(), Audio601023.class ).putExtra( "AutoPlayTrack", 2 );
		screen = org.robolectric.Robolectric.buildActivity( Audio601023.class, launch ).setup().get();
		Host.settle();
		assertEquals( "Edited", Host.text( Host.row( screen, 0 ), R.id.row_title ) );
		// The service is stopped, so the launch's track starts.
		assertTrue( service.isPlaying() );
		assertEquals( titles[ 2 ], service.getCurrentItem().title );
	}

	@Test
	public void assetTrackInfoShowsItsTags() throws Exception
	{
		open();
		// The tags belong to the asset's bytes, wherever a descriptor of it is opened.
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
		android.content.res.AssetFileDescriptor file = screen.getAssets().openFd( "Audio601023/track2.wav" );
		// This gives the same key that the screen's own descriptor of track2.wav yields through
		// the transform above.
		DataSource source = DataSource.toDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
		file.close();
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Drones" );
		// Row 0 is played first, so the info for row 1 is asked for while a track is playing.
		click( Host.row( screen, 0 ) );
		assertEquals( "Deep Drone", trackInfo( 1, R.id.title_text ) );
		assertEquals( "The Drones", Host.text( dialog(), R.id.artist_text ) );
		// Host.text gives null for a hidden view, and no album tag was registered.
		assertNull( Host.text( dialog(), R.id.album_text ) );
		assertEquals( "A short low tone", Host.text( dialog(), R.id.description_text ) );
		// The elapsed time of the playing track does not blink meanwhile.
		shadowOf( android.os.Looper.getMainLooper() ).idleFor( java.time.Duration.ofMillis( 700 ) );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.time_current ).getVisibility() );
	}

	@Test
	public void streamTrackInfoReadsTheStatusPageAndSkipsAStreamThatFailed() throws Exception
	{
		server = new AudioServer();
		String stream = server.url( "/stream" );
		// Row 0 is an asset, and row 1 is the live stream served by the test server.
		save( new String[] { "Audio601023/track1.wav", stream }, new String[] { "Horn", "Night Radio" }, new String[] { "asset", "live" } );
		open();
		// As the expected text shows, this means 3 listeners, 7 peak, 100 max, 2 unique and 128
		// kbps, and the last field follows the title after a blank line.
		server.page = "<html><body>3,1,7,100,2,128,Night Song</body></html>";
		assertEquals( "Night Radio\n\nNight Song", trackInfo( 1, R.id.title_text ) );
		assertEquals( "Online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
				Host.text( dialog(), R.id.shoutcast_text ) );
		// A page that is not a status page: the item alone is shown, and the stream is not asked again.
		server.page = "<html><body>Welcome</body></html>";
		assertNull( trackInfo( 1, R.id.shoutcast_text ) );
		assertEquals( "Night Radio", trackInfo( 1, R.id.title_text ) );
		// The status page and the page that is not a status page were fetched once each; the third
		// pick skipped the stream.
		assertEquals( 2, server.fetches );
		// Turned while that info opens, Android prepares the restored progress dialog again (Robolectric
		// restores no managed dialog): no track is left to fetch, and the screen says so.
		screen.onContextItemSelected( Host.contextItem( screen, 1, 6 ) );
		screen.onPrepareDialog( 3, shadowOf( screen ).getDialogById( 3 ) );
		Host.settle();
		// The toast appears after settling, once the progress dialog has found nothing queued to
		// fetch.
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
		// Sharing a stream adds its address.
		Host.pick( screen, 1, 4 );
		// For a stream, the shared text ends with the stream address after the title.
		assertEquals( "Listening to Night Radio " + stream, shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void keepsItsModesAndPausedTrackAcrossARestart()
	{
		open();
		// Shuffle is toggled by its indicator and repeat all by the options menu, before row 2 is
		// played and then paused.
		click( screen.findViewById( R.id.indicator_shuffle ) );
		screen.onOptionsItemSelected( Host.optionsMenu( screen ).findItem( R.id.repeat_mode_all ) );
		click( Host.row( screen, 2 ) );
		click( screen.findViewById( R.id.pause ) );
		// Stopping and restarting keep the same activity, so screen still refers to it.
		controller.pause().stop();
		Host.settle();
		controller.restart().start().resume();
		Host.settle();
		assertEquals( "Bright Chime", Host.text( screen.getWindow().getDecorView(), R.id.track_title ) );
		assertTrue( service.isPaused() );
		assertEquals( Playlist.PlayMode.SHUFFLE, service.getPlayMode() );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode() );
		// Play resumes the paused track.
		click( screen.findViewById( R.id.play ) );
		assertTrue( service.isPlaying() );
	}

	@Test
	public void itsRowMenuReachesTheCache() throws Exception
	{
		AudioCacheService.putCacheMap( "audio_cache.dat", null );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		server = new AudioServer();
		String song = server.url( "/song.mp3" );
		save( new String[] { song }, new String[] { "Song" }, new String[] { "remote" } );
		open();
		// Entry 11 on the remote row starts it; once waitFor sees the service playing, the map
		// holds the song.
		Host.pick( screen, 0, 11 );
		Host.waitFor( () -> service.isPlaying() );
		AudioCacheMap map = AudioCacheService.getCacheMap( "audio_cache.dat" );
		assertTrue( map.isCached( song ) );
		// Progress is set to 2000 so that entry 18 can be seen to reset it to 0.
		map.setProgress( song, 2000 );
		Host.pick( screen, 0, 18 );
		assertEquals( 0, map.getItem( song ).progress );
		// The path is read before entry 19, which takes the song out of the map as well as
		// deleting the file.
		File file = new File( map.getFilePath( song ) );
		Host.pick( screen, 0, 19 );
		Host.waitFor( () -> !file.exists() && !map.isCached( song ) );
	}
}
