/*
 * Tests Audio601143 under Robolectric. The areas covered are playlist loading and refresh, and a
 * launch-time track that keeps playing through a recreate. It also checks the info dialog for
 * asset tags and stream status pages, a progress dialog with nothing to fetch, sharing, alarm
 * setting that refuses live streams, and the row menu's cache entries. open launches with a given
 * intent and keeps the controller, the activity and the AudioService from Host for later steps.
 * writePlaylist writes the file the next launch reads, with the screen's class name as the id and
 * Mix as the title.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** Audio601143 through its own views and menus, where its code differs from Audio600694's. */
@RunWith( RobolectricTestRunner.class )
public class Audio601143Test
{
	private ActivityController<Audio601143> controller;
	private Audio601143 screen;
	private AudioService audio;

	private void open( Intent intent )
	{
		controller = Host.launch( Audio601143.class, intent );
		screen = controller.get();
		audio = (AudioService)Host.services.get( AudioService.class );
	}

	/** What the track info dialog shows in a view (null: hidden). */
	private String info( int id )
	{
		return Host.text( Host.trackInfo( screen ), id );
	}

	private static void writePlaylist( String[] files, String[] titles, String[] types ) throws Exception
	{
		new Playlist.PlaylistLoader( new Playlist.PlaylistExpander( Audio601143.class.getName(), "Mix" )
				.addTracks( files, titles, null, types ).build() ).writePlaylist( Host.application(), "Audio601143_playlist.json" );
	}

	@Test
	public void opensWithItsPlaylistExpandedSavedThenLoaded() throws Exception
	{
		open( new Intent() );
		assertEquals( screen.getString( R.string.Audio601143_activity_title ), screen.getTitle().toString() );
		String[] titles = screen.getResources().getStringArray( R.array.Audio601143_track_titles );
		for (int i = 0; i < titles.length; i++)
			assertEquals( titles[ i ], Host.text( Host.row( screen, i ), R.id.row_title ) );
		assertEquals( PlaylistStatus.SAVED, Audio601143_PlaylistManager.getStatus( screen ) );

		// The next start reads the saved file, until a refresh rebuilds the list.
		Host.close();
		// A one-track file written before the second launch makes row 0 read Edited, until refresh
		// expands the resource titles again.
		writePlaylist( new String[] { "Audio601143/track1.wav" }, new String[] { "Edited" }, new String[] { "asset" } );
		open( new Intent() );
		assertEquals( "Edited", Host.text( Host.row( screen, 0 ), R.id.row_title ) );
		screen.onOptionsItemSelected( Host.optionsMenu( screen ).findItem( R.id.refresh ) );
		Host.settle();
		assertEquals( titles[ 0 ], Host.text( Host.row( screen, 0 ), R.id.row_title ) );
	}

	@Test
	public void aTrackAskedForAtLaunchPlaysAndKeepsPlayingThroughARecreate() throws Exception
	{
		// AutoPlayTrack 1 plays row 1 as soon as the screen opens.
		open( new Intent().putExtra( "AutoPlayTrack", 1 ) );
		assertTrue( audio.isPlaying() );
		assertEquals( "Deep E", Host.text( screen.getWindow().getDecorView(), R.id.track_title ) );

		// The info dialog and the title are back after a rotation.
		Host.pick( screen, 2, 6 );
		assertEquals( "High E", info( R.id.title_text ) );
		// recreate gives a new activity, so screen is replaced with it.
		screen = controller.recreate().get();
		Host.settle();
		// As Android shows the dialog again; Robolectric keeps no managed dialogs across a recreate
		screen.showDialog( 2 );
		assertEquals( "High E", info( R.id.title_text ) );
		assertEquals( "Deep E", Host.text( screen.getWindow().getDecorView(), R.id.track_title ) );
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception
	{
		// Every asset the app opens is this data source.
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset" );
		// Because every descriptor maps to the key asset, tags registered on this source apply to
		// any asset the screen opens.
		DataSource source = DataSource.toDataSource( "asset" );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band" );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tuning" );
		open( new Intent() );
		Host.pick( screen, 0, 6 );
		assertEquals( "Concert A", info( R.id.title_text ) );
		assertEquals( "The Band", info( R.id.artist_text ) );
		assertEquals( "Tuning", info( R.id.album_text ) );
		// No year tag was registered, so the year view is hidden.
		assertNull( info( R.id.year_text ) );
	}

	@Test
	public void trackInfoOfAStreamReadsItsStatusPageUntilOneIsBad() throws Exception
	{
		AudioServer server = new AudioServer();
		// This means 5 listeners, 9 peak, 100 max, 4 unique and 128 kbps, and only the start of
		// the status text is checked.
		server.page = "<html><body>5,1,9,100,4,128,Night Song</body></html>";
		writePlaylist( new String[] { server.url( "/stream" ) }, new String[] { "Radio" }, new String[] { "live" } );
		open( new Intent() );
		Host.pick( screen, 0, 6 );
		assertEquals( "Radio\n\nNight Song", info( R.id.title_text ) );
		assertTrue( info( R.id.shoutcast_text ).startsWith( "Online\nListeners: 5 (4 unique)\nPeak listeners: 9" ) );

		// A page that is not a status page is not asked for again.
		server.page = "<html><body>Welcome</body></html>";
		Host.pick( screen, 0, 6 );
		assertEquals( "Radio", info( R.id.title_text ) );
		assertNull( info( R.id.shoutcast_text ) );
		Host.pick( screen, 0, 6 );
		// Three picks give two fetches: one for the status page, one for the page that is not a
		// status page, and none for the last pick.
		assertEquals( 2, server.fetches );
		server.stop();
	}

	@Test
	public void infoProgressWithNothingToFetchShowsTheFailure()
	{
		open( new Intent() );
		// As Android shows the progress dialog again when it restores it after the lookup answered
		screen.showDialog( 3 );
		Host.settle();
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
		// After the failure toast, dialog 3 is removed from the managed dialogs.
		assertNull( shadowOf( screen ).getDialogById( 3 ) );
	}

	@Test
	public void rowMenuSharesAndSetsAnAlarmButNotOnALiveStream() throws Exception
	{
		// Row 1 is a live stream at a loopback address, which sharing adds to the text and the
		// alarm entry refuses.
		writePlaylist( new String[] { "Audio601143/track1.wav", "http://127.0.0.1:1/live" }, new String[] { "Concert A", "Radio" },
				new String[] { "asset", "live" } );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		shadowOf( Host.application() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		open( new Intent() );
		Host.pick( screen, 1, 4 );
		assertEquals( "Listening to Radio http://127.0.0.1:1/live", shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
		// Playing row 0 makes the options share name it.
		Host.row( screen, 0 ).performClick();
		Host.settle();
		screen.onOptionsItemSelected( Host.optionsMenu( screen ).findItem( R.id.share ) );
		assertEquals( "Listening to Concert A", shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );

		// Entry 3 on the live row only shows the unable_to_set_live_stream toast, with the alarm
		// sound name filled in.
		Host.pick( screen, 1, 3 );
		assertEquals( screen.getString( R.string.unable_to_set_live_stream, screen.getString( R.string.alarm_sound ) ),
				ShadowToast.getTextOfLatestToast() );
		screen.onContextItemSelected( Host.contextItem( screen, 0, 3 ) );
		// On the asset row, the same entry starts SetRingtoneService with the alarm type and the
		// item as a parcelable extra.
		Intent started = shadowOf( Host.application() ).getNextStartedService();
		assertEquals( RingtoneManager.TYPE_ALARM, started.getIntExtra( SetRingtoneService.RINGTONE_TYPE, 0 ) );
		assertEquals( "Concert A", ((AudioItem)started.getParcelableExtra( SetRingtoneService.AUDIO_ITEM )).title );
	}

	@Test
	public void cacheActionsOfTheRowMenu() throws Exception
	{
		AudioCacheService.putCacheMap( "audio_cache.dat", null );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		AudioServer server = new AudioServer();
		String uri = server.url( "/song.mp3" );
		writePlaylist( new String[] { uri }, new String[] { "Song" }, new String[] { "remote" } );
		open( new Intent() );
		// Entry 12 on the remote row caches it; the wait ends once entry 19 is found for the row,
		// and by then the cached file exists.
		Host.pick( screen, 0, 12 );
		Host.waitFor( () -> Host.contextItem( screen, 0, 19 ) != null );
		File file = new File( AudioCacheService.getCacheMap( "audio_cache.dat" ).getFilePath( uri ) );
		assertTrue( file.exists() );
		Host.pick( screen, 0, 19 );
		// Entry 19 deletes the cached file, and the wait ends when it is gone.
		Host.waitFor( () -> !file.exists() );
		server.stop();
	}
}
