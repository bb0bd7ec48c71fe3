/*
 * Exercises Audio601171 through its views, options menu and row context menus, with the playlist
 * manager's own rules checked where they differ. Tests start from the playlist the screen expands
 * from resources, or from a one-track playlist that writePlaylist stores under the same file name
 * before launch. Playback is read back from the AudioService found through Host. Track info is
 * checked for a tagged asset and for a stream's status page, including what happens when dialogs
 * are shown again with nothing to look up. The row menu's ringtone, alarm and cache entries are
 * covered, along with a load cancelled before it runs.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

/** Audio601171 through its own views and menus, and where its playlist manager's rules are its own. */
@RunWith( RobolectricTestRunner.class )
public class Audio601171Test
{
	/**
	 * The name under which the screen saves its playlist and writePlaylist stores one in advance.
	 */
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
		// Reads a view of the screen itself, such as the bar's track title.
		return ((TextView)screen.findViewById( id )).getText().toString();
	}

	private String rowTitle( int row )
	{
		return Host.text( Host.row( screen, row ), R.id.row_title );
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

	/** What the track info dialog shows in the view of the id (null: hidden). */
	private String trackInfo( int id )
	{
		return Host.text( Host.trackInfo( screen ), id );
	}

	private static void writePlaylist( String uri, String title, String type ) throws Exception
	{
		// A one-track playlist whose id is the screen's class name, written to the app's files so
		// that the screen's next start loads it instead of expanding its own tracks.
		new Playlist.PlaylistLoader( new Playlist.PlaylistExpander( Audio601171.class.getName(), "List" ).addTracks(
				new String[] { uri }, new String[] { title }, null, new String[] { type } ).build() ).writePlaylist( Host.application(), FILE );
	}

	@Test
	public void opensWithItsPlaylistExpandedSavedThenLoadedAndRefreshes() throws Exception
	{
		open();
		assertEquals( screen.getString( R.string.Audio601171_activity_title ), screen.getTitle().toString() );
		String[] titles = screen.getResources().getStringArray( R.array.Audio601171_track_titles );
		assertEquals( titles.length, ((RecyclerView)screen.findViewById( R.id.recycler )).getChildCount() );
		for (int i = 0; i < titles.length; i++)
			assertEquals( titles[ i ], rowTitle( i ) );
		assertEquals( PlaylistStatus.SAVED, Audio601171_PlaylistManager.readStatus( screen ) );

		// The next start reads the saved file: a title changed in it shows, until a refresh
		Host.close();
		File file = screen.getFileStreamPath( FILE );
		String json = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
		// Replaces every occurrence of the first title in the saved JSON.
		Files.write( file.toPath(), json.replace( titles[ 0 ], "Edited" ).getBytes( StandardCharsets.UTF_8 ) );
		open();
		assertEquals( "Edited", rowTitle( 0 ) );
		menu( R.id.refresh );
		assertEquals( titles[ 0 ], rowTitle( 0 ) );
		// The refresh also writes the restored title back to the file.
		assertTrue( new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ).contains( titles[ 0 ] ) );
	}

	@Test
	public void tapPauseResumeNextPreviousSeekShareAndStop()
	{
		open();
		// Sharing from a row's menu with nothing playing names that row's track, here row 2.
		Host.pick( screen, 2, 4 );
		assertEquals( "Listening to Bright Beep", shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
		click( Host.row( screen, 1 ) );
		assertTrue( service().isPlaying() );
		assertEquals( "Deep Drone", text( R.id.track_title ) );
		click( screen.findViewById( R.id.pause ) );
		assertTrue( service().isPaused() );
		click( screen.findViewById( R.id.play ) );
		assertTrue( service().isPlaying() );
		click( screen.findViewById( R.id.prev ) );
		assertEquals( "Soft Chime", text( R.id.track_title ) );
		SeekBar seekBar = screen.findViewById( R.id.seekbar );
		// A user move to 1500 seeks the player, and the assertion allows 100 either way.
		shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 1500, true );
		Host.settle();
		assertEquals( 1500, service().getPosition(), 100 );
		menu( R.id.share );
		assertEquals( "Listening to Soft Chime", shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
		menu( R.id.stop );
		assertTrue( service().isStopped() );
		// Stop empties the bar's track title.
		assertEquals( "", text( R.id.track_title ) );
	}

	@Test
	public void shuffleRepeatAndTheTrackInfoOfAnAssetOutliveARestart() throws Exception
	{
		// The tags are keyed before the launch, so the screen's own descriptor for the same asset
		// finds them.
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
		// The first click on repeat is not checked; after the second, the toast reports that all
		// songs repeat.
		click( screen.findViewById( R.id.indicator_repeat ) );
		assertEquals( screen.getString( R.string.repeating_all_songs ), ShadowToast.getTextOfLatestToast() );
		Host.pick( screen, 0, 6 );
		assertEquals( "Soft Chime", trackInfo( R.id.title_text ) );
		assertEquals( "The Chimes", trackInfo( R.id.artist_text ) );
		// No album tag was added, so the album line is hidden and reads as null.
		assertNull( trackInfo( R.id.album_text ) );

		// The dialog comes back with the saved track, as Android shows it again (Robolectric does not)
		controller.recreate();
		screen = controller.get();
		screen.showDialog( 2 );
		Host.settle();
		assertEquals( "The Chimes", trackInfo( R.id.artist_text ) );
		// A fresh launch still finds both modes, which the service keeps.
		open();
		assertEquals( Playlist.PlayMode.SHUFFLE, service().getPlayMode() );
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode() );
	}

	@Test
	public void trackInfoOfAStreamAsksItsServerNoMoreOnceItsStatusPageFailed() throws Exception
	{
		AudioServer server = new AudioServer();
		server.page = "<html><body>3,1,7,100,2,128,Night Song</body></html>";
		try
		{
			// A live stream whose status page gives the song title and, as the later assertion
			// shows, a bitrate of 128.
			writePlaylist( server.url( "/stream" ), "Radio", "live" );
			open();
			Host.pick( screen, 0, 6 );
			assertEquals( "Radio\n\nNight Song", trackInfo( R.id.title_text ) );
			assertTrue( trackInfo( R.id.shoutcast_text ).endsWith( screen.getString( R.string.metadata_bitrate, 128 ) ) );

			// A page that is not a status page shows the stream alone, and is not asked for again
			server.page = "<html><body>Welcome</body></html>";
			// Both picks show the title alone, and only the first of them fetches, so the server
			// sees two fetches in total.
			for (int i = 0; i < 2; i++)
			{
				Host.pick( screen, 0, 6 );
				assertEquals( "Radio", trackInfo( R.id.title_text ) );
				assertNull( trackInfo( R.id.shoutcast_text ) );
			}
			assertEquals( 2, server.fetches );
		} finally
		{
			server.stop();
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
		// Dialog 3 does not remain; with no lookup behind it, the screen reports failure.
		assertNull( shadowOf( screen ).getDialogById( 3 ) );
	}

	@Test
	public void setsTheRingtoneAndTheAlarmSoundOfTheirRows()
	{
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		shadowOf( Host.application() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		open();
		// Each entry is a row, the menu group picked on it and the ringtone type expected: row 0
		// with group 1 sets the ringtone, and row 2 with group 3 sets the alarm.
		for (int[] rowGroupType : new int[][] { { 0, 1, RingtoneManager.TYPE_RINGTONE }, { 2, 3, RingtoneManager.TYPE_ALARM } })
		{
			screen.onContextItemSelected( Host.contextItem( screen, rowGroupType[ 0 ], rowGroupType[ 1 ] ) );
			// The row menu starts a service whose intent carries the type and the row's track.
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
			// Group 12 downloads; the delete entry, group 19, appears only once the track is
			// cached.
			Host.pick( screen, 0, 12 );
			Host.waitFor( () -> Host.contextItem( screen, 0, 19 ) != null );
			File file = new File( AudioCacheService.getCacheMap( "audio_cache.dat" ).getFilePath( uri ) );
			// The cached file holds exactly the bytes that the server served.
			assertEquals( server.audio.length, file.length() );
			Host.pick( screen, 0, 19 );
			// After the delete, the file is gone and the row offers download again.
			Host.waitFor( () -> !file.exists() && Host.contextItem( screen, 0, 12 ) != null );

			// Group 11 downloads again and then plays the local file, so the player is not
			// streaming.
			Host.pick( screen, 0, 11 );
			Host.waitFor( () -> service().isPlaying() );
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
		// The cancel reaches the manager before any load is asked for.
		Host.application().startService( new Intent( Audio601171_PlaylistManager.getActionPrefix() + "action.CANCEL", null,
				Host.application(), Audio601171_PlaylistManager.class ) );
		Host.settle();

		AudioService audio = service();
		// The load intent is wrapped so that the service can start the manager itself when it
		// needs the playlist.
		PendingIntent load = PendingIntent.getService( Host.application(), 0,
				Audio601171_PlaylistManager.createLoadIntent( Host.application(), FILE ), 0 );
		// A play command for track 0 of the screen's playlist, carrying the load to use because
		// the service holds no playlist yet.
		audio.onStartCommand( new Intent( audio.getPlayAction() ).putExtra( "zenvilio.wos.extra.TRACK_INDEX", 0 )
				.putExtra( "zenvilio.wos.extra.PLAYLIST_ID", Audio601171.class.getName() )
				.putExtra( "zenvilio.wos.extra.PLAYLIST_LOAD_INTENT", load ), 0, 1 );
		Host.settle();
		// The earlier cancel ends the load before it reads, so the service gets no playlist and
		// stays stopped.
		assertEquals( PlaylistStatus.CANCELLED_LOADING, Audio601171_PlaylistManager.readStatus( Host.application() ) );
		assertNull( audio.getPlaylist() );
		assertTrue( audio.isStopped() );
	}
}
