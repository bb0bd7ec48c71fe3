/*
 * Drives Audio601164 under Robolectric and checks several behaviours that are the screen's own.
 * The first start expands the playlist from resources and saves it, a later start reads the saved
 * file until a refresh, and a launch extra can start a track. Track info comes from asset tags or
 * from a stream's status page, and the screen stops asking a server once its page has failed.
 * Sharing and the cache entries of the row menu are also covered. The helpers edit the saved JSON
 * between starts, so a screen must have been opened once before edit is called.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Audio601164's own code: its playlist and manager, its launch extra, its track info callbacks, share and cache actions. */
@RunWith( RobolectricTestRunner.class )
public class Audio601164Test
{
	private ActivityController<Audio601164> controller;
	private Audio601164 screen;

	private void open()
	{
		controller = Host.launch( Audio601164.class );
		screen = controller.get();
	}

	/**
	 * Takes key and value pairs for one track; edit(0, "title", "Edited") renames track 0. Values
	 * are always stored as strings.
	 */
	private void edit( int index, String... fieldsAndValues ) throws Exception
	{
		File file = screen.getFileStreamPath( "Audio601164_playlist.json" );
		JSONObject json = new JSONObject( new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) );
		JSONObject track = json.getJSONObject( "playlist" ).getJSONArray( "tracks" ).getJSONObject( index );
		for (int i = 0; i < fieldsAndValues.length; i += 2)
			track.put( fieldsAndValues[ i ], fieldsAndValues[ i + 1 ] );
		Files.write( file.toPath(), json.toString().getBytes( StandardCharsets.UTF_8 ) );
	}

	private void reopenWith( int index, String... fieldsAndValues ) throws Exception
	{
		// Closes first so the next start reads the edited file rather than the state already in
		// memory.
		Host.close();
		edit( index, fieldsAndValues );
		open();
	}

	private String rowTitle( int row )
	{
		return Host.text( Host.row( screen, row ), R.id.row_title );
	}

	private AudioService audio()
	{
		return (AudioService)Host.service( AudioService.class );
	}

	@Test
	public void opensWithItsPlaylistExpandedSavedThenLoadedRefreshesAndPlaysTheTrackItsLaunchNames() throws Exception
	{
		open();
		assertEquals( screen.getString( R.string.Audio601164_activity_title ), screen.getTitle().toString() );
		String[] titles = screen.getResources().getStringArray( R.array.Audio601164_track_titles );
		for (int i = 0; i < titles.length; i++)
			assertEquals( titles[ i ], rowTitle( i ) );
		assertEquals( PlaylistStatus.SAVED, Audio601164_PlaylistManager.readStatus( screen ) );

		reopenWith( 0, "title", "Edited" );
		assertEquals( "Edited", rowTitle( 0 ) );
		// A refresh rebuilds the list from the resource titles, undoing the edit, and afterwards
		// the refresh item is no longer expanded.
		shadowOf( screen ).clickMenuItem( R.id.refresh );
		Host.settle();
		assertEquals( titles[ 0 ], rowTitle( 0 ) );
		assertFalse( Host.optionsMenu( screen ).findItem( R.id.refresh ).isActionViewExpanded() );

		// A launch can name the track to play; with the player stopped, it plays at once.
		Host.close();
		// Built directly rather than through Host.launch, so controller and screen still point at
		// the closed screen; screen serves only as the Context for the Intent. AutoPlayTrack 2
		// makes the third title play.
		Robolectric.buildActivity( Audio601164.class, new Intent( screen, Audio601164.class ).putExtra( "AutoPlayTrack", 2 ) ).setup();
		Host.settle();
		assertTrue( audio().isPlaying() );
		assertEquals( titles[ 2 ], audio().getCurrentItem().title );
	}

	@Test
	public void modesAndTheSavedListOutliveLeavingTheScreen() throws Exception
	{
		open();
		screen.findViewById( R.id.indicator_shuffle ).performClick();
		screen.findViewById( R.id.indicator_repeat ).performClick();
		// Pausing and stopping keeps the same activity, so the modes set above must survive in the
		// service across the edit and restart.
		controller.pause().stop();
		Host.settle();
		edit( 0, "title", "Edited" );
		controller.restart().start().resume();
		Host.settle();
		assertEquals( "Edited", rowTitle( 0 ) );
		assertEquals( Playlist.PlayMode.SHUFFLE, audio().getPlayMode() );
		assertEquals( Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode() );
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsOrThatItFailed() throws Exception
	{
		open();
		// The screen opens its own descriptor: the tags are keyed by the asset's place in the apk
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "apk@" + offset );
		AssetFileDescriptor file = screen.getAssets().openFd( "Audio601164/track1.wav" );
		ShadowMediaMetadataRetriever.addMetadata( DataSource.toDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() ),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Chimes" );
		// Closed once the tags are keyed, since the screen opens its own descriptor.
		file.close();
		Host.pick( screen, 0, 6 );
		View info = Host.trackInfo( screen );
		assertEquals( "Soft Chime", Host.text( info, R.id.title_text ) );
		assertEquals( "The Chimes", Host.text( info, R.id.artist_text ) );
		// No album tag was added, so the album line stays hidden.
		assertEquals( View.GONE, info.findViewById( R.id.album_text ).getVisibility() );
		assertEquals( "A short middle tone", Host.text( info, R.id.description_text ) );

		// Android shows it again on a screen saved just as a fetch ended; Robolectric restores no managed dialogs
		screen.showDialog( 3 );
		Host.settle();
		// No dialog 3 is kept; the screen shows the failure toast instead.
		assertNull( shadowOf( screen ).getDialogById( 3 ) );
		assertEquals( screen.getString( R.string.unable_to_get_track_info ), ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void trackInfoOfAStreamIsNotAskedForAgainAfterABadStatusPage() throws Exception
	{
		AudioServer server = new AudioServer();
		// The assertions below read this page's numbers back as three listeners with two unique,
		// and its last field as the song title.
		server.page = "<html><body>3,1,7,100,2,128,Rock</body></html>";
		open();
		// Track 2 becomes a live stream titled Radio, served by the local server.
		reopenWith( 2, "uri", server.url( "/stream" ), "type", "LIVE", "title", "Radio" );
		Host.pick( screen, 2, 6 );
		assertEquals( "Radio\n\nRock", Host.text( Host.trackInfo( screen ), R.id.title_text ) );
		assertTrue( Host.text( Host.trackInfo( screen ), R.id.shoutcast_text ).startsWith( "Online\nListeners: 3 (2 unique)" ) );

		// Not a status page: the title alone, and the server is not asked again
		server.page = "<html><body>Welcome to my radio</body></html>";
		// Two picks after the page changed cause only one fetch, which fails; the second pick
		// reuses that result, so the total is 2.
		Host.pick( screen, 2, 6 );
		Host.pick( screen, 2, 6 );
		assertEquals( "Radio", Host.text( Host.trackInfo( screen ), R.id.title_text ) );
		assertEquals( View.GONE, Host.trackInfo( screen ).findViewById( R.id.shoutcast_text ).getVisibility() );
		assertEquals( 2, server.fetches );
		server.stop();
	}

	@Test
	public void shareTellsWhatPlaysOrTheChosenTrack() throws Exception
	{
		open();
		// With detail1 and detail3 set, the shared title gains "(The Band, 1999)".
		reopenWith( 2, "detail1", "The Band", "detail3", "1999" );
		Host.pick( screen, 2, 4 );
		assertEquals( screen.getString( R.string.listening_to, "Bright Beep (The Band, 1999)" ),
				shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
		// Playing track 0 makes the options share name it, and that track has no details.
		screen.onItemClick( 0 );
		Host.settle();
		shadowOf( screen ).clickMenuItem( R.id.share );
		assertEquals( screen.getString( R.string.listening_to, "Soft Chime" ),
				shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void cacheActionsPlayAfterDownloadAndDelete() throws Exception
	{
		AudioServer server = new AudioServer();
		// Clears any earlier cache map and mounts external storage so that the download has
		// somewhere to write.
		AudioCacheService.putCacheMap( "audio_cache.dat", null );
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		open();
		reopenWith( 0, "uri", server.url( "/song.mp3" ), "type", "REMOTE" );
		// Group 11 downloads the remote track and then plays it.
		Host.pick( screen, 0, 11 );
		Host.waitFor( () -> audio().isPlaying() );
		File file = new File( AudioCacheService.getCacheMap( "audio_cache.dat" ).getFilePath( server.url( "/song.mp3" ) ) );
		// The player's data source is the cached file's path, not the server URL.
		assertEquals( DataSource.toDataSource( file.getPath() ), shadowOf( audio().adHelper.player ).getDataSource() );
		// Group 19 deletes the cached copy; the wait ends once the file is gone.
		Host.pick( screen, 0, 19 );
		Host.waitFor( () -> !file.exists() );
		assertFalse( file.exists() );
		server.stop();
	}
}
