/*
 * Drives Audio601156 under Robolectric, launching it through Host and reaching its track info,
 * share and pause actions through row context menus picked by group number. Several tests rewrite
 * the playlist JSON that the first start saved in the app's files, then start again to show that
 * later starts read that file. The helpers share the controller, screen and player fields, so open
 * must run before change, which finds the file through the screen. Each test gets a fresh local
 * AudioServer, whose status page feeds the stream's track info, and a cleared cache map; teardown
 * stops the server and resets DataSource.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Audio601156's own code: its playlist, its renamed manager calls, its callbacks and branches. */
@RunWith( RobolectricTestRunner.class )
public class Audio601156Test
{
	private static final String FILE = "Audio601156_playlist.json";

	private ActivityController<Audio601156> controller;
	private Audio601156 screen;
	private AudioService player;
	private AudioServer server;
	private String stream;

	@Before
	public void startServer() throws Exception
	{
		server = new AudioServer();
		// The assertions read this page's last field as the song title, with &amp; shown as &, and
		// read 128 as the bitrate.
		server.page = "<html><body>3,1,7,100,2,128,Rock &amp; Roll</body></html>";
		stream = server.url( "/stream" );
		// Drops any cache map an earlier test left under this name, so that cached state does not
		// carry over.
		AudioCacheService.putCacheMap( "audio_cache.dat", null );
	}

	@After
	public void stopServer()
	{
		server.stop();
		// Clears the descriptor transform that the asset test installs, so later data sources are
		// keyed normally again.
		DataSource.reset();
	}

	private void open()
	{
		controller = Host.launch( Audio601156.class );
		screen = controller.get();
		player = (AudioService)Host.services.get( AudioService.class );
	}

	/** Changes tracks of the saved playlist: row, key, value, row, key, value... */
	private void change( Object... changes ) throws Exception
	{
		// Changes come in triples of row, key and value, so (1, "uri", stream, 1, "type", "LIVE")
		// puts both keys into track 1; a row that is not an Integer throws ClassCastException.
		File file = screen.getFileStreamPath( FILE );
		JSONObject json = new JSONObject( new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) );
		JSONArray tracks = json.getJSONObject( "playlist" ).getJSONArray( "tracks" );
		for (int i = 0; i < changes.length; i += 3)
			tracks.getJSONObject( (Integer)changes[ i ] ).put( (String)changes[ i + 1 ], changes[ i + 2 ] );
		// The whole file is written back, replacing what the screen saved.
		Files.write( file.toPath(), json.toString().getBytes( StandardCharsets.UTF_8 ) );
	}

	private void openWith( Object... changes ) throws Exception
	{
		// The first open makes the screen write its playlist, which change needs; the second open
		// then starts from the edited file.
		open();
		Host.close();
		change( changes );
		open();
	}

	/** Stops the screen, changes its saved playlist and starts it again. */
	private void restart( Object... changes ) throws Exception
	{
		// The activity is paused and stopped but not destroyed, and the settle lets work begun on
		// stop finish before the file is touched.
		controller.pause().stop();
		Host.settle();
		change( changes );
		controller.restart().start().resume();
		Host.settle();
	}

	/** Picks an entry of a row's context menu and lets what it starts finish. */
	private void pick( int row, int group )
	{
		// Robolectric prepares a managed dialog only when it creates it, Android on every show.
		screen.removeDialog( 2 );
		Host.pick( screen, row, group );
	}

	/** What the track info dialog shows in the view of the id. */
	private static String info( int id )
	{
		// The latest dialog is the one that pick has just shown.
		return Host.text( ShadowDialog.getLatestDialog().getWindow().getDecorView(), id );
	}

	@Test
	public void opensWithItsPlaylistExpandedAndSavedThenReloadsItOnRestartAndKeepsPlaying() throws Exception
	{
		open();
		assertEquals( screen.getString( R.string.Audio601156_activity_title ), screen.getTitle().toString() );
		String[] titles = screen.getResources().getStringArray( R.array.Audio601156_track_titles );
		assertEquals( titles.length, ((RecyclerView)screen.findViewById( R.id.recycler )).getChildCount() );
		for (int i = 0; i < titles.length; i++)
			assertEquals( titles[ i ], Host.text( Host.row( screen, i ), R.id.row_title ) );
		// The first start expands the playlist from resources and reports it as saved.
		assertEquals( PlaylistStatus.SAVED, Audio601156_PlaylistManager.readStatus( screen ) );

		// The restart reads the saved file again, and the screen follows the track still playing.
		Host.row( screen, 1 ).performClick();
		Host.settle();
		restart( 0, "title", "Edited" );
		assertEquals( "Edited", Host.text( Host.row( screen, 0 ), R.id.row_title ) );
		assertEquals( "Night Drone", Host.text( screen.getWindow().getDecorView(), R.id.track_title ) );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception
	{
		open();
		// The retriever knows the asset by its place in the app's package, whoever opens it.
		DataSource.setFileDescriptorTransform( ( descriptor, offset ) -> "asset@" + offset );
		AssetFileDescriptor file = screen.getAssets().openFd( "Audio601156/track1.wav" );
		// With the transform in place, this source equals the one the screen builds for the same
		// asset, so the tags below reach it.
		DataSource source = DataSource.toDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann" );
		ShadowMediaMetadataRetriever.addMetadata( source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999" );
		// Group 6 opens the track info dialog.
		pick( 0, 6 );
		assertEquals( "Harbour Horn", info( R.id.title_text ) );
		assertEquals( "Ann", info( R.id.artist_text ) );
		assertEquals( "1999", info( R.id.year_text ) );
		// The description comes from the playlist; artist and year come from the retriever.
		assertEquals( "A short middle tone", info( R.id.description_text ) );
	}

	@Test
	public void trackInfoOfAStreamComesFromItsStatusPageUnlessThatPageFailed() throws Exception
	{
		// Makes track 1 a live stream served by the local server, and points track 2 at an asset
		// that does not exist.
		openWith( 1, "uri", stream, 1, "type", "LIVE", 2, "uri", "Audio601156/gone.wav" );
		pick( 1, 6 );
		// The track title, a blank line, then the song title taken from the status page.
		assertEquals( "Night Drone\n\nRock & Roll", info( R.id.title_text ) );
		assertTrue( info( R.id.shoutcast_text ).contains( screen.getString( R.string.metadata_bitrate, 128 ) ) );

		// A page that is not a status page: the track shows alone, and the page is not asked again.
		server.page = "<html><body>Welcome to my radio</body></html>";
		// This pick fetches the new page, which is the second fetch; the page does not parse, so
		// no server info is shown.
		pick( 1, 6 );
		assertEquals( "Night Drone", info( R.id.title_text ) );
		assertEquals( View.GONE, ShadowDialog.getLatestDialog().findViewById( R.id.shoutcast_text ).getVisibility() );
		pick( 1, 6 );
		// The failed page is remembered, so a third pick adds no fetch and the count stays 2.
		assertEquals( 2, server.fetches );

		// An asset that cannot be opened shows what the playlist says of it.
		pick( 2, 6 );
		assertEquals( "Whistle", info( R.id.title_text ) );
		assertEquals( "A short high tone", info( R.id.description_text ) );
	}

	@Test
	public void sharesAStreamWithItsLink() throws Exception
	{
		openWith( 1, "uri", stream, 1, "type", "LIVE" );
		// Group 4 shares the row's track: the text is the title followed by the stream's link.
		pick( 1, 4 );
		assertEquals( "Listening to Night Drone " + stream, shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );

		Host.row( screen, 1 ).performClick();
		Host.settle();
		// The options-menu share follows the track that plays, here row 1 after the click.
		screen.onOptionsItemSelected( Host.optionsMenu( screen ).findItem( R.id.share ) );
		assertEquals( "Listening to Night Drone " + stream, shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void rowMenuPausesOnlyTheTrackThatPlays() throws Exception
	{
		open();
		Host.row( screen, 0 ).performClick();
		Host.settle();
		restart();
		// Row 0's menu is open while the player moves on to row 1.
		Host.waitFor( () -> Host.contextItem( screen, 0, 16 ) != null );
		MenuItem pause = Host.contextItem( screen, 0, 16 );
		screen.findViewById( R.id.next ).performClick();
		Host.settle();
		// The held item belongs to row 0, which no longer plays, so choosing it leaves row 1
		// playing.
		screen.onContextItemSelected( pause );
		Host.settle();
		assertTrue( player.isPlaying() );

		restart();
		Host.waitFor( () -> Host.contextItem( screen, 1, 16 ) != null );
		// After the restart, only the row that plays offers the pause entry.
		assertNull( Host.contextItem( screen, 0, 16 ) );
		pick( 1, 16 );
		assertTrue( player.isPaused() );
	}
}
