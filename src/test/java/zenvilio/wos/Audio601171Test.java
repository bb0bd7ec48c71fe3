package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
		return (AudioService)Host.services.get( AudioService.class );
	}

	private String text( int id )
	{
		return ((TextView)screen.findViewById( id )).getText().toString();
	}

	private String rowTitle( int row )
	{
		RecyclerView list = screen.findViewById( R.id.recycler );
		return ((TextView)list.getChildAt( row ).findViewById( R.id.row_title )).getText().toString();
	}

	private void click( int id )
	{
		screen.findViewById( id ).performClick();
		Host.settle();
	}

	private void tapRow( int row )
	{
		((RecyclerView)screen.findViewById( R.id.recycler )).getChildAt( row ).performClick();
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
		ContextMenuBuilder menu = new ContextMenuBuilder( screen );
		((RecyclerView)screen.findViewById( R.id.recycler )).getChildAt( row ).createContextMenu( menu );
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem( i ).getGroupId() == group)
				screen.onContextItemSelected( menu.getItem( i ) );
	}

	/** A text of the dialog on top, or "" while it has none there. */
	private static String dialogText( int id )
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = dialog == null ? null : (TextView)dialog.findViewById( id );
		return view == null ? "" : view.getText().toString();
	}

	/** Lets the host run the app until done holds; the track info lookups run on their own threads. */
	private static void waitFor( BooleanSupplier done ) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Host.settle())
		{
			assertTrue( "timed out", System.currentTimeMillis() < end );
			Thread.sleep( 10 );
		}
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
	public void tapPauseResumeNextPreviousSeekAndStop()
	{
		open();
		tapRow( 1 );
		assertTrue( service().isPlaying() );
		assertEquals( "Deep Drone", text( R.id.track_title ) );
		click( R.id.pause );
		assertTrue( service().isPaused() );
		click( R.id.play );
		assertTrue( service().isPlaying() );
		click( R.id.next );
		assertEquals( "Bright Beep", text( R.id.track_title ) );
		click( R.id.prev );
		assertEquals( "Deep Drone", service().getCurrentItem().title );
		SeekBar seekBar = screen.findViewById( R.id.seekbar );
		shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 1500, true );
		Host.settle();
		assertEquals( 1500, service().getPosition(), 100 );
		menu( R.id.stop );
		assertTrue( service().isStopped() );
		assertEquals( "", text( R.id.track_title ) );
	}

	@Test
	public void shuffleRepeatAndTheTrackInfoDialogOutliveARestart() throws Exception
	{
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "asset@" + offset );
		AssetFileDescriptor file = Host.application().getAssets().openFd( "Audio601171/track1.wav" );
		ShadowMediaMetadataRetriever.addMetadata( DataSource.toDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() ),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Chimes" );
		ActivityController<Audio601171> controller = Host.launch( Audio601171.class );
		screen = controller.get();
		click( R.id.indicator_shuffle );
		assertEquals( screen.getString( R.string.audio_shuffle_is_on ), ShadowToast.getTextOfLatestToast() );
		click( R.id.indicator_repeat );
		click( R.id.indicator_repeat );
		assertEquals( screen.getString( R.string.repeating_all_songs ), ShadowToast.getTextOfLatestToast() );
		pick( 0, 6 );
		waitFor( () -> dialogText( R.id.artist_text ).equals( "The Chimes" ) );
		assertEquals( "Soft Chime", dialogText( R.id.title_text ) );
		assertEquals( View.GONE, ShadowDialog.getLatestDialog().findViewById( R.id.album_text ).getVisibility() );

		// The dialog comes back with the saved track, as Android shows it again (Robolectric does not)
		controller.recreate();
		screen = controller.get();
		screen.showDialog( 2 );
		Host.settle();
		assertEquals( "Soft Chime", dialogText( R.id.title_text ) );
		assertEquals( "The Chimes", dialogText( R.id.artist_text ) );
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
			String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			new Playlist.PlaylistLoader( new Playlist.PlaylistExpander( Audio601171.class.getName(), "Radio" ).addTracks(
					new String[] { stream }, new String[] { "Radio" }, null, new String[] { "live" } ).build() ).writePlaylist( Host.application(), FILE );
			open();
			pick( 0, 6 );
			waitFor( () -> dialogText( R.id.title_text ).endsWith( "Night Song" ) );
			assertTrue( dialogText( R.id.shoutcast_text ).endsWith( screen.getString( R.string.metadata_bitrate, 128 ) ) );

			// A page that is not a status page shows the stream alone, and is not asked for again.
			// Robolectric prepares a dialog only once per screen: a new one shows the next lookup.
			page[ 0 ] = "<html><body>Welcome</body></html>";
			open();
			pick( 0, 6 );
			waitFor( () -> dialogText( R.id.title_text ).equals( "Radio" ) );
			assertEquals( View.GONE, ShadowDialog.getLatestDialog().findViewById( R.id.shoutcast_text ).getVisibility() );
			pick( 0, 6 );
			Host.settle();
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
	public void aTrackBecomesTheRingtoneOnceTheAppMayWriteSettingsAndStorage()
	{
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		AppOpsManager appOps = (AppOpsManager)Host.application().getSystemService( Context.APP_OPS_SERVICE );
		shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.application().getPackageName(), AppOpsManager.MODE_ERRORED );
		open();
		pick( 0, 1 );
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		Host.settle();
		ShadowActivity.IntentForResult settings = shadowOf( screen ).getNextStartedActivityForResult();
		assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction() );
		shadowOf( appOps ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.application().getPackageName(), AppOpsManager.MODE_ALLOWED );
		shadowOf( screen ).receiveResult( settings.intent, Activity.RESULT_OK, null );
		ShadowActivity.PermissionsRequest request = shadowOf( screen ).getLastRequestedPermission();
		shadowOf( Host.application() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		screen.onRequestPermissionsResult( request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED } );
		Intent set = shadowOf( Host.application() ).getNextStartedService();
		assertEquals( RingtoneManager.TYPE_RINGTONE, set.getIntExtra( "zenvilio.wos.SetRingtoneService.RINGTONE_TYPE", 0 ) );
		assertEquals( "Soft Chime", ((AudioItem)set.getParcelableExtra( "zenvilio.wos.SetRingtoneService.AUDIO_ITEM" )).title );

		// With both rights, the alarm sound is set at once
		pick( 2, 3 );
		set = shadowOf( Host.application() ).getNextStartedService();
		assertEquals( RingtoneManager.TYPE_ALARM, set.getIntExtra( "zenvilio.wos.SetRingtoneService.RINGTONE_TYPE", 0 ) );
		assertEquals( "Bright Beep", ((AudioItem)set.getParcelableExtra( "zenvilio.wos.SetRingtoneService.AUDIO_ITEM" )).title );
	}

	@Test
	public void shareTellsWhatIsListenedTo()
	{
		open();
		pick( 2, 4 );
		assertEquals( screen.getString( R.string.listening_to, "Bright Beep" ),
				shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
		tapRow( 0 );
		menu( R.id.share );
		assertEquals( screen.getString( R.string.listening_to, "Soft Chime" ),
				shadowOf( screen ).getNextStartedActivity().getStringExtra( Intent.EXTRA_TEXT ) );
	}

	/** Unlike the other managers, a load that a cancel came before stops before the playlist is read. */
	@Test
	public void aLoadCancelledBeforeItRunsHandsNoPlaylistToThePlayerWaitingForIt() throws Exception
	{
		Host.services.clear();
		new Playlist.PlaylistLoader( new Playlist.PlaylistExpander( "list", "List" ).addTracks(
				new String[] { "Audio601171/track1.wav" }, null, null, null ).build() ).writePlaylist( Host.application(), FILE );
		Host.application().startService( new Intent( Audio601171_PlaylistManager.getActionPrefix() + "action.CANCEL", null,
				Host.application(), Audio601171_PlaylistManager.class ) );
		Host.settle();

		AudioService audio = (AudioService)Host.service( AudioService.class );
		PendingIntent load = PendingIntent.getService( Host.application(), 0,
				Audio601171_PlaylistManager.createLoadIntent( Host.application(), FILE ), PendingIntent.FLAG_IMMUTABLE );
		audio.onStartCommand( new Intent( audio.getPlayAction() ).putExtra( "zenvilio.wos.extra.TRACK_INDEX", 0 )
				.putExtra( "zenvilio.wos.extra.PLAYLIST_ID", "list" ).putExtra( "zenvilio.wos.extra.PLAYLIST_LOAD_INTENT", load ), 0, 1 );
		Host.settle();
		assertEquals( PlaylistStatus.CANCELLED_LOADING, Audio601171_PlaylistManager.readStatus( Host.application() ) );
		assertNull( audio.getPlaylist() );
		assertTrue( audio.isStopped() );
	}
}
