/*
 * Checks Audio600694 and its playlist manager through Robolectric. The first launch expands the
 * playlist from resources, saves it to a file in app storage and shows it, and later launches read
 * that file back. The manager service is started with a file name and a maximum age, and it stores
 * a PlaylistStatus that depends on whether the file exists, whether it parses and how old its
 * timestamp is. Other tests cover the file's round trip through PlaylistLoader, sharing from the
 * row and options menus, the refresh action and its progress view, and state kept across recreate
 * and stop/restart. The last test checks the toolbar and control bar.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith( RobolectricTestRunner.class )
public class Audio600694Test
{
	/**
	 * This is the playlist file in getFileStreamPath storage that the screen writes and the
	 * manager reads; tests edit it directly to show which source a launch used.
	 */
	private static final String FILE = "Audio600694_playlist.json";

	private static String text( android.app.Activity activity, int id )
	{
		return ((TextView)activity.findViewById( id )).getText().toString();
	}

	private static String rowTitle( Audio600694 screen, int row )
	{
		RecyclerView list = screen.findViewById( R.id.recycler );
		// getChildAt counts only rows that are laid out, which the first test checks against the
		// full title count.
		return ((TextView)list.getChildAt( row ).findViewById( R.id.row_title )).getText().toString();
	}

	@Test
	public void opensWithItsPlaylistExpandedSavedThenLoaded() throws Exception
	{
		Audio600694 screen = Host.launch( Audio600694.class ).get();
		assertEquals( screen.getString( R.string.Audio600694_activity_title ), screen.getTitle().toString() );
		String[] titles = screen.getResources().getStringArray( R.array.Audio600694_track_titles );
		RecyclerView list = screen.findViewById( R.id.recycler );
		assertEquals( titles.length, list.getChildCount() );
		for (int i = 0; i < titles.length; i++)
			assertEquals( titles[ i ], rowTitle( screen, i ) );
		// Nothing plays on a fresh start: there is no track title, and both times show 0:00.
		assertEquals( screen.getString( R.string.no_track ), text( screen, R.id.track_title ) );
		assertEquals( "0:00", text( screen, R.id.time_current ) );
		assertEquals( "0:00", text( screen, R.id.time_total ) );
		// SAVED is the status after a launch expanded the list and wrote the file, unlike the
		// FRESH or STALE status a load gives.
		assertEquals( PlaylistStatus.SAVED, Audio600694_PlaylistManager.getStatus( screen ) );

		// The second start reads the saved file: a title changed in it shows.
		Host.close();
		File file = screen.getFileStreamPath( FILE );
		String json = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
		// Only the file holds the new title, so seeing Edited on row 0 proves that the second
		// launch loaded it instead of expanding the resources again.
		Files.write( file.toPath(), json.replace( titles[ 0 ], "Edited" ).getBytes( StandardCharsets.UTF_8 ) );
		screen = Host.launch( Audio600694.class ).get();
		assertEquals( "Edited", rowTitle( screen, 0 ) );
	}

	private static PlaylistStatus load( long maxAge )
	{
		// The load intent names the file and a maximum age in milliseconds; Host.settle lets the
		// service handle it before its stored status is read back.
		Host.application().startService( new Intent( Audio600694_PlaylistManager.ACTION_LOAD, null, Host.application(),
				Audio600694_PlaylistManager.class ).putExtra( Audio600694_PlaylistManager.EXTRA_FILENAME, FILE )
				.putExtra( Audio600694_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge ) );
		Host.settle();
		return Audio600694_PlaylistManager.getStatus( Host.application() );
	}

	@Test
	public void managerStatusFollowsTheFileAndItsAge() throws Exception
	{
		// No file has been written yet in this test, so the load reports NOT_FOUND.
		assertEquals( PlaylistStatus.NOT_FOUND, load( 0 ) );

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( "id", "title" );
		new Playlist.PlaylistLoader( expander.addTracks( new String[] { "a.wav" }, null, null, null ).build() )
				.writePlaylist( Host.application(), FILE );
		// A file just written, checked against a 60000 ms limit, is FRESH.
		assertEquals( PlaylistStatus.FRESH, load( 60000 ) );

		File file = Host.application().getFileStreamPath( FILE );
		String json = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
		// The timestamp is moved back by twice the default maximum age, so the file is older than
		// that limit by one full limit.
		long twoDaysAgo = System.currentTimeMillis() - 2 * Audio600694_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
		// replaceFirst swaps only the first timestamp field in the JSON, and the pattern expects
		// digits right after the colon.
		Files.write( file.toPath(), json.replaceFirst( "\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo ).getBytes( StandardCharsets.UTF_8 ) );
		assertEquals( PlaylistStatus.STALE, load( Audio600694_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS ) );
		// A limit of 0 turns the age check off: the same old file loads as FRESH.
		assertEquals( PlaylistStatus.FRESH, load( 0 ) );

		Files.write( file.toPath(), "{ not a playlist".getBytes( StandardCharsets.UTF_8 ) );
		// Text that does not parse gives ERROR_LOADING, not NOT_FOUND.
		assertEquals( PlaylistStatus.ERROR_LOADING, load( 0 ) );
	}

	@Test
	public void playlistFileRoundTripKeepsEveryField() throws Exception
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( "list", "Title" );
		expander.key = "key";
		expander.creator = "creator";
		expander.info = "info";
		expander.annotation = "annotation";
		expander.image = "image";
		expander.folder = "folder";
		// The second track is a live http address, so the round trip also covers the stream type,
		// checked with isLive below.
		Playlist playlist = expander.addTracks( new String[] { "a.wav", "http://host/live" }, new String[] { "A", "B" },
				new String[] { "first", "second" }, new String[] { "asset", "live" } ).build();
		// detail1 is set on the built item, so the writer must also save item fields that
		// addTracks does not take.
		playlist.itemAt( 0 ).detail1 = "album";
		new Playlist.PlaylistLoader( playlist ).writePlaylist( Host.application(), FILE );

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// readPlaylist takes no file name, so it relies on the file given to readHeader just
		// before.
		loader.readHeader( Host.application(), FILE );
		Playlist read = loader.readPlaylist( Host.application() );
		assertTrue( read.matches( playlist ) );
		assertTrue( read.sameContentAs( playlist ) );
		// Joining seven header fields checks them all at once; a field lost in the file would show
		// as null in its place.
		assertEquals( "key|Title|creator|info|annotation|image|folder", read.key + "|" + read.title + "|" + read.creator + "|"
				+ read.info + "|" + read.annotation + "|" + read.image + "|" + read.folder );
		assertEquals( "album", read.itemAt( 0 ).detail1 );
		assertEquals( "second", read.itemAt( 1 ).description );
		assertTrue( read.itemAt( 1 ).streamType.isLive() );
	}

	@Test
	public void sharesATrackAndWhatIsPlaying()
	{
		Audio600694 screen = Host.launch( Audio600694.class ).get();
		// Entry 4 on row 1 shares that row: the text is Listening to followed by its title.
		screen.onContextItemSelected( Host.contextItem( screen, 1, 4 ) );
		Intent share = shadowOf( screen ).getNextStartedActivity();
		assertEquals( Intent.ACTION_SEND, share.getAction() );
		assertEquals( "Listening to Low Hum", share.getStringExtra( Intent.EXTRA_TEXT ) );

		Menu menu = Host.optionsMenu( screen );
		screen.onOptionsItemSelected( menu.findItem( R.id.share ) );
		// With nothing playing, the options share uses the listening_to string filled with
		// ColorUtils.appNameFor.
		assertEquals( screen.getString( R.string.listening_to, ColorUtils.appNameFor( screen, 0 ) ),
				shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
		((RecyclerView)screen.findViewById( R.id.recycler )).getChildAt( 2 ).performClick();
		// Clicking row 2 starts its track; after settling, the same share names that track.
		Host.settle();
		screen.onOptionsItemSelected( menu.findItem( R.id.share ) );
		assertEquals( "Listening to Rising Tone", shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
	}

	@Test
	public void refreshExpandsAgainWithProgressShownThenHidden() throws Exception
	{
		Audio600694 screen = Host.launch( Audio600694.class ).get();
		File file = screen.getFileStreamPath( FILE );
		// The saved file is deleted first, so finding it afterwards proves that the refresh wrote
		// it again.
		assertTrue( file.delete() );
		Menu menu = Host.optionsMenu( screen );
		MenuItem refresh = menu.findItem( R.id.refresh );
		screen.onOptionsItemSelected( refresh );
		// The refresh item's action view is expanded while the work is pending and collapsed once
		// it has run.
		assertTrue( refresh.isActionViewExpanded() );
		Host.settle();
		assertFalse( refresh.isActionViewExpanded() );
		assertTrue( file.exists() );
		assertEquals( PlaylistStatus.SAVED, Audio600694_PlaylistManager.getStatus( screen ) );
		assertEquals( 3, ((RecyclerView)screen.findViewById( R.id.recycler )).getChildCount() );

		screen.onOptionsItemSelected( menu.findItem( R.id.goto_current_track ) );
		// With nothing played, going to the current track only shows the no_current_track toast.
		assertEquals( screen.getString( R.string.no_current_track ), ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void keepsItsStateAcrossRotationAndRestart()
	{
		ActivityController<Audio600694> controller = Host.launch( Audio600694.class );
		((RecyclerView)controller.get().findViewById( R.id.recycler )).getChildAt( 0 ).performClick();
		Host.settle();
		controller.recreate();
		Host.settle();
		Audio600694 screen = controller.get();
		assertEquals( "Morning Bell", text( screen, R.id.track_title ) );
		// The pause button is visible because playback went on through the recreate.
		assertEquals( android.view.View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );

		// Stopping and restarting the same controller keeps the same activity object, so screen
		// still points at it.
		controller.pause().stop();
		Host.settle();
		controller.restart().start().resume();
		Host.settle();
		assertEquals( "Morning Bell", text( screen, R.id.track_title ) );
		assertEquals( 3, ((RecyclerView)screen.findViewById( R.id.recycler )).getChildCount() );
	}

	@Test
	public void baseClassHooksSetTheToolbarAndControls()
	{
		Audio600694 screen = Host.launch( Audio600694.class ).get();
		// DISPLAY_HOME_AS_UP is off, so this screen shows no up arrow.
		assertEquals( 0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP );
		// The control bar's background is a ColorDrawable in the theme's colorPrimary.
		assertEquals( ThemeUtils.resolveColor( screen, R.attr.colorPrimary ),
				((ColorDrawable)screen.findViewById( R.id.music_controls ).getBackground()).getColor() );
	}
}
