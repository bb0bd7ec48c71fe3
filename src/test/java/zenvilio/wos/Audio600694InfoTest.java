/*
 * Drives Audio600694's row context menu under Robolectric to check two features: the track info
 * dialog and setting a track as ringtone, notification or alarm sound. The info dialog shows tags
 * read through MediaMetadataRetriever for an asset, and parsed status page fields for a live
 * stream. Each test launches the screen through Host, selects a row and an entry number, and lets
 * pending work finish with Host.settle. It then inspects dialogs, views, media store rows,
 * RingtoneManager defaults or started activities. Setting a sound needs write settings access
 * first and then the storage permission, and nothing is set if either is refused.
 */
package zenvilio.wos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Track info and set as ringtone / notification / alarm through Audio600694's row context menu. */
@RunWith( RobolectricTestRunner.class )
public class Audio600694InfoTest
{
	/** Sets whether the user lets the app change system settings. */
	private static void allowWriteSettings( int mode )
	{
		// Robolectric's AppOpsManager shadow answers the OPSTR_WRITE_SETTINGS check for this app's
		// uid and package with the given mode: MODE_ERRORED makes the screen ask for access, and
		// MODE_ALLOWED lets it go on.
		shadowOf( Host.application().getSystemService( AppOpsManager.class ) ).setMode( AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), Host.application().getPackageName(), mode );
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception
	{
		// Row 0 of the default playlist is the asset track1.wav, which the tags below are attached
		// to.
		Audio600694 screen = Host.launch( Audio600694.class ).get();
		// The screen opens its own descriptor: the tags are keyed by the asset's place in the apk
		DataSource.setFileDescriptorTransform( ( fd, offset ) -> "apk@" + offset );
		AssetFileDescriptor file = screen.getAssets().openFd( "Audio600694/track1.wav" );
		// The transform above turns this descriptor and offset into the same key that the screen's
		// retriever computes from its own descriptor, so the retriever finds the metadata
		// registered here.
		DataSource track = DataSource.toDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
		// The descriptor is only needed for its offset and length, so it is closed before the
		// screen opens its own.
		file.close();
		ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells" );
		ShadowMediaMetadataRetriever.addMetadata( track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999" );

		// Entry 6 of row 0 asks for track info; the lookup is queued, so progress dialog 3 stays
		// up until Host.settle runs it.
		screen.onContextItemSelected( Host.contextItem( screen, 0, 6 ) );
		assertTrue( shadowOf( screen ).getDialogById( 3 ) instanceof ProgressDialog );
		Host.settle();
		// getDialogById returns null here, so the screen removes dialog 3 once the lookup ends
		// rather than leaving it in the activity's managed dialogs.
		assertNull( shadowOf( screen ).getDialogById( 3 ) );
		View info = Host.trackInfo( screen );
		// The title and description come from the playlist item, since no tag was registered for
		// them; the artist and year come from the tags.
		assertEquals( "Morning Bell", Host.text( info, R.id.title_text ) );
		assertEquals( "The Bells", Host.text( info, R.id.artist_text ) );
		assertEquals( "1999", Host.text( info, R.id.year_text ) );
		assertEquals( "A short bright tone", Host.text( info, R.id.description_text ) );
		// Sections with no data stay GONE: no album tag was registered, and an asset has no server
		// status.
		assertEquals( View.GONE, info.findViewById( R.id.album_heading ).getVisibility() );
		assertEquals( View.GONE, info.findViewById( R.id.shoutcast_heading ).getVisibility() );
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServerAndSkipsABadStatusPage() throws Exception
	{
		// server.page sets what the test server answers, and server.fetches counts its requests,
		// which the end of the test checks.
		AudioServer server = new AudioServer();
		try
		{
			String stream = server.url( "/stream" );
			// The playlist is written before launch, so the screen loads this one-track list
			// instead of its own; the fourth array marks the stream type as live.
			Playlist radio = new Playlist.PlaylistExpander( "radio", "Radio" ).addTracks( new String[] { stream },
					new String[] { "Night Radio" }, new String[] { "All night long" }, new String[] { "live" } ).build();
			new Playlist.PlaylistLoader( radio ).writePlaylist( Host.application(), "Audio600694_playlist.json" );
			Audio600694 screen = Host.launch( Audio600694.class ).get();

			// As the expected text shows, the comma list gives 3 listeners, 7 peak, 100 max, 2
			// unique and 128 kbps, and its last field, with &amp; decoded to &, follows the item
			// title after a blank line.
			server.page = "<html><body>3,1,7,100,2,128,Rock &amp; Roll</body></html>";
			Host.pick( screen, 0, 6 );
			View info = Host.trackInfo( screen );
			assertEquals( "Night Radio\n\nRock & Roll", Host.text( info, R.id.title_text ) );
			assertEquals( "Online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
					Host.text( info, R.id.shoutcast_text ) );
			assertEquals( "All night long", Host.text( info, R.id.description_text ) );

			// Not a status page: the title alone, and the server is not asked again
			server.page = "<html><body>Welcome to my radio</body></html>";
			for (int i = 0; i < 2; i++)
			{
				Host.pick( screen, 0, 6 );
				info = Host.trackInfo( screen );
				assertEquals( "Night Radio", Host.text( info, R.id.title_text ) );
				assertEquals( View.GONE, info.findViewById( R.id.shoutcast_text ).getVisibility() );
			}
			// One fetch was for the status page and one for the page that is not a status page;
			// the second pick of the loop fetched nothing.
			assertEquals( 2, server.fetches );
		} finally
		{
			// Stopped in finally so that a failed assertion does not leave the server running into
			// later tests.
			server.stop();
		}
	}

	@Test
	public void setsTracksAsRingtoneNotificationAndAlarmSound()
	{
		// Rows inserted by the screen land in store.rows in order, so row n - 1 is the insert for
		// track n.
		TrackInfoTest.MediaStoreProvider store = TrackInfoTest.mediaStore();
		// Mounted storage and the granted storage permission let the track be copied into a public
		// folder.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		shadowOf( Host.application() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
		final List<String> broadcasts = new ArrayList<String>();
		// The filter carries CATEGORY_DEFAULT as well as the RINGTONE_SET action; the count of
		// three at the end means one broadcast per setting.
		IntentFilter filter = new IntentFilter( SetRingtoneService.RINGTONE_SET );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( Host.application() ).registerReceiver( new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent )
			{
				broadcasts.add( intent.getAction() );
			}
		}, filter );
		Audio600694 screen = Host.launch( Audio600694.class ).get();

		// The three arrays are indexed by group - 1: group 1 pairs the ringtone type with the
		// ringtones folder and the is_ringtone flag, and so on up to group 3 for the alarm.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
		for (int group = 1; group <= 3; group++)
		{
			// Row n - 1 in menu group n: track n
			Host.pick( screen, group - 1, group );
			// Each setting inserts one media row, so track n gets id n in the provider, and that
			// content uri becomes the default for its type.
			assertEquals( Uri.parse( "content://media/external/audio/media/" + group ),
					RingtoneManager.getActualDefaultRingtoneUri( screen, types[ group - 1 ] ) );
			// The copy keeps the asset's file name inside its type's public folder, such as the
			// ringtones folder with track1.wav for group 1; the row's _data must be that path, and
			// the file must not be empty.
			File copy = new File( Environment.getExternalStoragePublicDirectory( folders[ group - 1 ] ), "track" + group + ".wav" );
			assertEquals( copy.getAbsolutePath(), store.rows.get( group - 1 ).getAsString( "_data" ) );
			assertTrue( copy.length() > 0 );
			assertTrue( store.rows.get( group - 1 ).getAsBoolean( flags[ group - 1 ] ) );
		}
		assertEquals( 3, broadcasts.size() );
	}

	@Test
	public void asksForWriteSettingsThenStorageAndSetsNothingWhenDenied()
	{
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		// With write settings refused, entry 3 of row 0 first shows a confirmation whose message
		// is the write settings request.
		allowWriteSettings( AppOpsManager.MODE_ERRORED );
		Audio600694 screen = Host.launch( Audio600694.class ).get();
		screen.onContextItemSelected( Host.contextItem( screen, 0, 3 ) );
		AlertDialog confirm = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals( screen.getString( R.string.write_settings_permission_request ), Host.text( confirm.getWindow().getDecorView(), android.R.id.message ) );
		// Accepting starts the system write settings screen for a result.
		confirm.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		Host.settle();
		ShadowActivity.IntentForResult settings = shadowOf( screen ).getNextStartedActivityForResult();
		assertEquals( Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction() );

		// The user allows writing settings, then denies the storage permission
		allowWriteSettings( AppOpsManager.MODE_ALLOWED );
		// The mode turns to allowed before the result arrives, so the screen's check on return
		// passes, and it goes on to ask for storage.
		shadowOf( screen ).receiveResult( settings.intent, Activity.RESULT_OK, null );
		ShadowActivity.PermissionsRequest request = shadowOf( screen ).getLastRequestedPermission();
		assertArrayEquals( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions );
		screen.onRequestPermissionsResult( request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED } );
		// A denied storage request ends the flow, so no alarm default is set.
		Host.settle();
		assertNull( RingtoneManager.getActualDefaultRingtoneUri( screen, RingtoneManager.TYPE_ALARM ) );
	}
}
