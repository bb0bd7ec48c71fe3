/*
 * Runs the Audio601171 screen's playlist. The playlist manager service loads or expands the
 * playlist and broadcasts it; the screen adopts it and hands it to the bound AudioService, whose
 * broadcasts then drive the seek bar, times, title and play/pause buttons. A second bound service,
 * AudioCacheService, keeps each row's download state, and PlaylistCacheTask brings that state in
 * line with the player after each change. The long-press menu leads to track info (dialog 3 starts
 * a lookup, dialog 2 shows the result), system sounds behind two permission steps, sharing, and
 * cache actions. onStart binds both services and registers both receivers; onStop saves the
 * playlist and undoes all of that.
 */
package zenvilio.wos;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The Audio601171 screen: its playlist, which Audio601171_PlaylistManager builds from the screen's
 * resource arrays and keeps in Audio601171_playlist.json, played through AudioService, with track
 * info, system sounds, sharing and the offline cache for each track.
 */
public class Audio601171 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.PlaylistItemClickListener,
			PlaylistAdapter.PlaylistItemMenuListener
{
	/**
	 * The file the manager loads, saves and expands into. The same name goes into the load intent
	 * a finished download hands to the player.
	 */
	private static final String PLAYLIST_FILE = "Audio601171_playlist.json";
	/** Sound types of the ringtone (1), notification (2) and alarm (3) requests. */
	private static final int[] SOUND_TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
	/**
	 * Keeps no state, so one instance serves every screen.
	 */
	private static final AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/** Follows the player while it plays this screen's playlist: its state, position, text and errors. */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// Broadcasts about a playlist other than this screen's are dropped, so the controls
			// never show another screen's track.
			if (isPlayingCurrentPlaylist() == false)
				return;

			if ("zenvilio.wos.broadcast.STATE_CHANGED".equals( action ))
			{
				// A missing state extra, or a name that is not a PlaybackState, makes valueOf
				// throw.
				switch (AudioService.PlaybackState.valueOf( intent.getStringExtra( "zenvilio.wos.extra.STATE" ) ))
				{
				// Playing: the full refresh also restarts the once-a-second progress updates; the
				// pause button shows and the time stops blinking.
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons( true );
					resetTimeBlink();
					break;

				// Paused: the time keeps its last value and starts blinking.
				case Paused:
					updatePlayPauseButtons( false );
					blinkTimer.start();
					break;

				case Stopped:
					// onStop clears seekBar, so it is looked up again before it is reset.
					if (seekBar == null)
						seekBar = (SeekBar)findViewById( R.id.seekbar );
					if (seekBar != null)
						seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
					updatePlayPauseButtons( false );
					resetTimeBlink();
					// The title is emptied unless it already shows the no-track text, which is
					// kept.
					if (statusText != null && statusText.equals( getString( R.string.no_track ) ) == false)
						setTrackTitle( "" );
					break;

				case Preparing:
					// Preparing: the service's title shows at once, with the pause button and the
					// position back at 0:00.
					setTrackTitle( audioService.getTitle() );
					updatePlayPauseButtons( true );
					resetTimeBlink();
					if (seekBar != null)
						seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
					break;
				}

				// The rows show which track plays or is paused
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// Every state change is followed by a cache sync, so the rows' play and download
				// marks follow the player.
				startCacheSync();
			}

			else if ("zenvilio.wos.broadcast.POSITION_CHANGED".equals( action ))
			{
				if (seekBar != null)
				{
					// The position is on the same scale as the seek bar's max, which
					// refreshPlaybackUi sets to the track's duration.
					int seekPosition = intent.getIntExtra( "zenvilio.wos.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTimeText( TimeFormat.format( seekPosition ) );
				}
			}

			else if ("zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
			{
				String text = intent.getStringExtra( "zenvilio.wos.extra.NOW_PLAYING_TEXT" );
				if (text == null || text.length() == 0)
					text = getString( R.string.no_track );
				// A stopped track's text is cleared
				else if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && statusText.equals( getString( R.string.no_track ) ) == false)
					text = "";
				setTrackTitle( text );
			}

			else if ("zenvilio.wos.broadcast.ERROR".equals( action ))
			{
				String errorMessage = intent.getStringExtra( "zenvilio.wos.extra.ERROR_MESSAGE" );
				// A broadcast without a message leaves the title as it was.
				if (errorMessage != null)
					setTrackTitle( errorMessage );
			}
		}
	}

	/**
	 * Takes the playlist that Audio601171_PlaylistManager loaded or expanded, or has it expanded
	 * from the resource arrays when no saved one could be loaded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			// A loaded and an expanded playlist are adopted the same way; only the saving and the
			// progress differ below.
			boolean loaded = Audio601171_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals( action );
			if (loaded || Audio601171_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals( action ))
			{
				// Decided before the playlist is replaced: the service plays this playlist, or none
				boolean needRestartAudio = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ));

				// The manager's current playlist is the one it just loaded or built. When it is
				// null nothing is adopted, though an expansion's progress is still hidden.
				Playlist newPlaylist = Audio601171_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// The play modes are the screen's, not the file's
					newPlaylist.repeatMode = getRepeatMode();
					newPlaylist.playMode = getShuffleMode();
					playlist = newPlaylist;
					// syncServicePlaylist leaves a service playing another playlist alone; the
					// needRestartAudio branch below then only acts when the service had no
					// playlist or this one.
					syncServicePlaylist( playlist );
					updatePlaylistView();
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );
					// Example: with the service idle and holding no playlist, it takes the new
					// instance and starts from index 0.
					if (needRestartAudio)
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					// A loaded playlist is saved again; an expanded one the manager saves itself
					if (loaded)
					{
						savePlaylist();
						refreshPlaybackUi();
						// A reloaded playlist that the service holds while paused gets its
						// blinking time back.
						if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							blinkTimer.start();
					}
				}
				// Only an expansion ends the refresh progress here, even when the manager gave no
				// playlist.
				if (loaded == false)
					hideRefreshProgress();
			}

			else if (Audio601171_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals( action ))
			{
				// No saved playlist could be loaded, so it is built from the resource arrays,
				// which also shows the refresh progress.
				expandPlaylist();
			}

			// Only an expansion shows the refresh progress
			else if (Audio601171_PlaylistManager.BROADCAST_ERROR.equals( action ))
			{
				if (PlaylistStatus.ERROR_EXPANDING.name().equals( intent.getStringExtra( Audio601171_PlaylistManager.EXTRA_STATUS ) ))
					hideRefreshProgress();
			}
		}
	}

	/**
	 * -1 means no sound request is pending. The code (1 to 3) and the row are kept through the
	 * settings screen and the permission dialogs.
	 */
	private int							pendingRequestCode				= -1;
	private int							pendingPermissionTrack			= -1;
	private View						trackInfoView;
	/**
	 * The uri of a live stream whose status page fetch failed; onPrepareDialog shows such a stream
	 * without asking again. It is saved across recreation under "LastBad7Html".
	 */
	volatile String						lastFailedUri;
	private LinearLayoutManager			playlistLayoutManager;
	private MenuItem					refreshMenuItem;
	/**
	 * True when the refresh progress was asked for before the options menu existed;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean						refreshProgressPending;
	private Runnable					progressRunnable;
	/**
	 * The last text put in the title. The Stopped handling compares against it, and it is saved
	 * and restored with the screen.
	 */
	private String						statusText;
	private PlaylistManagerReceiver		playlistReceiver;
	private AudioServiceReceiver		audioServiceReceiver;
	private Playlist					playlist;
	private RecyclerView				playlistView;
	private TextView					currentTimeView;
	private TextView					totalTimeView;
	private LocalBroadcastManager		broadcastManager;
	private BlinkTimer					blinkTimer;
	/**
	 * Flipped on every blink tick, so the time view alternates between visible and invisible.
	 */
	private boolean						timeBlinkVisible;
	/**
	 * Bound to the looper of the thread that builds the screen, the main one, so runnables posted
	 * to it run on the UI thread.
	 */
	private final Handler				uiHandler						= new Handler();
	private SeekBar						seekBar;
	private TextView					trackTitleView;
	private View						playButton;
	private View						pauseButton;
	/**
	 * Both tints start at the same value until applyThemeColors sets them from the toolbar theme.
	 */
	private int							defaultTint						= 0xdfffffff;
	private int							activeTint						= 0xdfffffff;
	private Toast						statusToast;
	/**
	 * The track info dialog's texts. They are filled before showDialog(2), read by
	 * onPrepareDialog, and saved across recreation.
	 */
	String								trackTitle;
	String								trackArtist;
	String								trackAlbum;
	String								trackYear;
	String								trackShoutcast;
	String								trackDescription;
	/**
	 * True while dialog 2 is meant to show. Its OK button and cancelling clear it, so a recreated
	 * screen does not reopen the dialog.
	 */
	boolean								showingTrackInfo;
	/**
	 * The running lookup. It is cancelled when dialog 3 is cancelled or the screen is destroyed.
	 */
	private InfoFetchTask				infoTask;
	/**
	 * The item whose info is being looked up. It is set just before showDialog(3), cleared when
	 * the result comes, and saved while still set.
	 */
	private AudioItem					trackInfoItem;
	/**
	 * The dialog's scroll offset, read from the view on save and restored after layout in
	 * onPrepareDialog.
	 */
	private int							trackInfoScrollY;
	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected; serviceBound is
	 * true while connected.
	 */
	private boolean						serviceBinding;
	private boolean						serviceBound;
	private AudioService				audioService;
	private ServiceConnection			audioConnection;
	private AudioCacheService			cacheService;
	private boolean						cacheBound;
	private ServiceConnection			cacheConnection;
	/**
	 * The one cache sync run allowed at a time; onStop cancels it.
	 */
	private PlaylistCacheTask			cacheTask;

	public Audio601171()
	{
		super();

		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected( ComponentName className, IBinder service )
			{
				// The binder hands out the service instance itself, so the screen calls the
				// service directly from here on.
				audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
				serviceBound = true;
				// Refreshed as soon as the service is there, since until now the screen could not
				// tell what it plays.
				refreshPlaybackUi();

				// Blink the current time while the current playlist is paused
				if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					blinkTimer.start();

				// Hand the playlist to the service without starting playback
				if (playlist != null && audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// The service's own instance of this playlist is adopted, so both see the
					// same track and modes; another playlist that plays is left alone
					if (servicePlaylist != null && servicePlaylist.size() != 0)
					{
						// Matching playlists are adopted from the service; a different one that
						// the service holds and plays is left untouched.
						if (playlist.matches( servicePlaylist ))
						{
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoStart( false );
							// The rows then read the same instance the player moves through, so
							// its current track and modes show.
							PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist( servicePlaylist );
						}
					}
					else
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
						audioService.setAutoStart( false );
					}
				}

				// The indicators show the modes saved in preferences, not the service's.
				updateShuffleIndicator( getShuffleMode() );
				updateRepeatIndicator( getRepeatMode() );
			}

			@Override
			public void onServiceDisconnected( ComponentName className )
			{
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected( ComponentName className, IBinder service )
			{
				cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
				cacheBound = true;

				// The screen's old cache file is merged into the app's one
				cacheService.setCurrentFile( "audio_cache.dat" );
				cacheService.mergeAndDelete( "Audio601171_cache.dat" );

				// The rows' cache state is synced once the cache service is there
				startCacheSync();
			}

			@Override
			public void onServiceDisconnected( ComponentName className )
			{
				cacheBound = false;
			}
		};

		// Blinks the current time while playback is paused
		blinkTimer = new BlinkTimer( new Runnable() {
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					// Visibility is set from the flag, then the flag is flipped, so each tick
					// toggles the time.
					currentTimeView.setVisibility( timeBlinkVisible ? View.VISIBLE : View.INVISIBLE );
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		} );

		// Updates the seek bar and current time every second while playing
		progressRunnable = new Runnable() {
			@Override
			public void run()
			{
				if (audioService != null && seekBar != null)
				{
					int position = audioService.getPosition();
					seekBar.setProgress( position );
					// A position of -1, which means none yet, shows as 0:00.
					setCurrentTimeText( position != -1 ? TimeFormat.format( position ) : "0:00" );
					// Reposts itself only while the service plays, so the updates stop by
					// themselves on pause or stop.
					if (audioService.isPlaying())
						seekBar.postDelayed( progressRunnable, 1000 );
				}
			}
		};
	}

	/** Ends a lookup whose result has come: nothing is pending any more. */
	static void clearTrackInfo( Audio601171 owner )
	{
		owner.infoTask = null;
		owner.trackInfoItem = null;
	}

	/** A new track's info is shown from the top. */
	static void resetTrackInfoFields( Audio601171 owner )
	{
		owner.trackInfoScrollY = 0;
	}

	/** The track info dialog is built anew, so no view keeps the last track's state. */
	static void prepareTrackInfoViews( Audio601171 owner )
	{
		owner.removeDialog( 2 );
	}

	/** Shows what a live stream's server told about it, or only the track without it. */
	static void showTrackInfo( Audio601171 owner, AudioItem item, ShoutcastInfo info )
	{
		// The instance method clears the pending lookup and posts the dialog work to uiHandler, so
		// the lookup's callback may call this.
		owner.showTrackInfo( item, info );
	}

	@Override
	public void onItemClick( int position )
	{
		// Negative positions, such as RecyclerView.NO_POSITION, which is -1, are ignored.
		if (position >= 0)
			playTrackAt( position );
	}

	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int groupIndex )
	{
		if (playlist != null && playlist.isValidIndex( groupIndex ))
		{
			AudioItem selectedItem = playlist.itemAt( groupIndex );
			menu.setHeaderTitle( selectedItem.title );
			// The group id is the action (6 info, 1 to 3 sounds, 4 share) and the item id is the
			// row index; onContextItemSelected reads both back.
			menu.add( 6, groupIndex, 0, R.string.audio_context_menu_track_info );
			// A ringtone needs a phone, as setAsSystemSound checks
			if (hasTelephony())
				menu.add( 1, groupIndex, 0, R.string.audio_context_menu_ringtone );
			menu.add( 2, groupIndex, 0, R.string.audio_context_menu_notification_sound );
			menu.add( 3, groupIndex, 0, R.string.audio_context_menu_alarm_sound );
			menu.add( 4, groupIndex, 0, R.string.audio_context_menu_share );

			// The cache and playback actions of onContextItemSelected, by the row's cache state.
			if (cacheService != null)
				cacheService.addCacheMenuItems( menu, selectedItem, groupIndex );
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio601171_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// These class names are what isParentReachable compares with this screen's own class.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The style is always "material", so the up arrow depends only on whether the array lists
		// a class other than this one.
		return activityHelper.isParentReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/** Back from the system settings screen: with the right to write them, the sound request goes on. */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// 50 is the request code requestWriteSettingsPermission uses for the settings screen.
		if (requestCode == 50)
		{
			// With the right granted and a request pending, the storage step follows. Without the
			// right, the request is dropped. With the right but nothing pending, nothing happens.
			if (canWriteSettings() && pendingRequestCode != -1 && pendingPermissionTrack != -1)
				requestSavePermission( pendingRequestCode, pendingPermissionTrack );
			else if (canWriteSettings() == false)
				clearPendingRequest();
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onClick( View v )
	{
		int viewId = v.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Play always hands the screen's playlist to the service first, then starts at the
				// playlist's current row, or 0 when there is no playlist.
				audioService.setPlaylist( playlist );
				audioService.startIndex = 0;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "zenvilio.wos.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0 );
				intent.putExtra( "zenvilio.wos.extra.PLAYER_TYPE", 0 );
				startService( intent );
			}
		}

		else if (viewId == R.id.pause)
		{
			if (audioService != null)
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
		}

		// While the service plays this playlist, it moves; otherwise only the selection does
		else if (viewId == R.id.prev || viewId == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				String action = viewId == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction();
				startService( new Intent( action, null, this, audioService.getClass() ) );
			}
			else if (playlist != null)
			{
				if (viewId == R.id.prev)
					playlist.previous();
				else
					playlist.advance( Playlist.AdvanceReason.MANUAL );
				// Redraws the rows so the new selection shows, though nothing starts playing.
				playlistView.getAdapter().notifyDataSetChanged();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		}

		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; the toast names the new state.
			if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL)
				setShuffleMode( Playlist.PlayMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			else
				setShuffleMode( Playlist.PlayMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
		}

		// The repeat button cycles off, the current song, all songs
		else if (viewId == R.id.indicator_repeat)
		{
			switch (getRepeatMode())
			{
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
				break;

			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
				break;

			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		// The item id is the row's playlist index, the group the action
		final int listIndex = item.getItemId();
		// With no playlist every action below sees a null item.
		AudioItem selectedItem = playlist != null ? playlist.itemAt( listIndex ) : null;

		switch (item.getGroupId())
		{
		case 1: // Ringtone
		case 2: // Notification sound
		case 3: // Alarm sound
		{
			// Writing a system sound needs the right to write settings first, then storage
			if (canWriteSettings())
				requestSavePermission( item.getGroupId(), listIndex );
			else
				requestWriteSettingsPermission( item.getGroupId(), listIndex );
			break;
		}

		case 4: // Share
		{
			// A missing item gets a toast that tells an absent playlist apart from an absent row.
			if (selectedItem != null)
			{
				Intent sendIntent = new Intent( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, describeItem( selectedItem ) );
				startActivity( sendIntent );
			}
			else
				Toast.makeText( this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG ).show();
			break;
		}

		case 6: // Track info
		{
			if (selectedItem != null)
			{
				// Kept for onPrepareDialog, which starts the lookup
				trackInfoItem = selectedItem;
				showDialog( 3 );
			}
			break;
		}

		case 11: // Play after download
		{
			// Only playable, non-live tracks are downloaded; for any other item this action does
			// nothing but still counts as handled.
			if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.streamType.isLive())
			{
				// Plays the track once it is cached; the service can reload this playlist for it.
				// Each PendingIntent gets its own request code, so none takes another's extras.
				Intent playIntent = new Intent( "zenvilio.wos.audio.action.PLAY", null, this, AudioService.class );
				playIntent.putExtra( "zenvilio.wos.extra.TRACK_INDEX", listIndex );
				playIntent.putExtra( "zenvilio.wos.extra.PLAYER_TYPE", 0 );
				playIntent.putExtra( "zenvilio.wos.extra.PLAYLIST_ID", playlist.id );
				playIntent.putExtra( "zenvilio.wos.extra.PLAYLIST_MANAGER_PREFIX", Audio601171_PlaylistManager.getActionPrefix() );
				if (selectedItem.title != null && selectedItem.title.isEmpty() == false)
					playIntent.putExtra( "zenvilio.wos.extra.TITLE", selectedItem.title );
				playIntent.putExtra( "zenvilio.wos.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(),
						Audio601171_PlaylistManager.createLoadIntent( this, PLAYLIST_FILE ), 0 ) );
				PendingIntent onFinish = PendingIntent.getService( this, IdGenerator.next(), playIntent, 0 );

				// A bound cache service queues the download directly; otherwise an intent starts
				// the service with the same uri, autoplay flag and finish intent.
				if (cacheService != null)
					cacheService.enqueueDownload( selectedItem.uri, false, true, onFinish );
				else
				{
					Intent intent = new Intent( "zenvilio.wos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "zenvilio.wos.extra.FROM_URI", selectedItem.uri );
					intent.putExtra( "zenvilio.wos.extra.AUTOPLAY", true );
					intent.putExtra( "zenvilio.wos.extra.AUTOPLAY_INTENT", onFinish );
					startService( intent );
				}
			}
			break;
		}

		case 12: // Download
		{
			if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.streamType.isLive())
			{
				// The same as above but without autoplay: the file is only stored.
				if (cacheService != null)
					cacheService.downloadFile( selectedItem.uri );
				else
				{
					Intent intent = new Intent( "zenvilio.wos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "zenvilio.wos.extra.FROM_URI", selectedItem.uri );
					intent.putExtra( "zenvilio.wos.extra.AUTOPLAY", false );
					startService( intent );
				}
			}
			break;
		}

		case 13: // Cancel download
		{
			// Cancelling needs the bound service, as there is no intent for it.
			if (selectedItem != null && cacheService != null)
				cacheService.cancelDownload( selectedItem.uri );
			break;
		}

		case 14: // Play
		case 15:
		{
			// Both play groups start the row through the same path as a tap.
			playTrackAt( listIndex );
			break;
		}

		case 16: // Pause
		case 17: // Stop
		{
			// Only while the service holds this playlist
			if (isPlayingCurrentPlaylist() && playlist.isPlayable( listIndex ))
			{
				audioService.startIndex = 0;
				audioService.setAutoStart( false );
				// Group 16 pauses and group 17 stops.
				String action = item.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction();
				startService( new Intent( action, null, this, audioService.getClass() ) );
			}
			break;
		}

		case 18: // Back to the beginning
		{
			// The playing track seeks to 0; the cached progress of any track is reset
			if (isPlayingCurrentPlaylist() && playlist.isPlayable( listIndex ))
			{
				audioService.startIndex = 0;
				audioService.setAutoStart( false );
				audioService.seekTo( 0 );
			}
			if (cacheService != null && playlist != null)
				cacheService.setItemProgress( playlist.uriAt( listIndex ), 0 );
			// Redrawn in all cases, so a reset of the cached progress shows even when nothing
			// plays.
			playlistView.getAdapter().notifyDataSetChanged();
			break;
		}

		case 19: // Delete the cached file
		{
			if (selectedItem != null)
			{
				// As for downloads: the bound service deletes directly, otherwise a DELETE intent
				// carries the uri.
				if (cacheService != null)
					cacheService.deleteCachedFile( selectedItem.uri );
				else
				{
					Intent intent = new Intent( "zenvilio.wos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "zenvilio.wos.extra.FROM_URI", selectedItem.uri );
					startService( intent );
				}
			}
			break;
		}

		default:
			// Groups not handled here go to the framework; those handled above return true.
			return super.onContextItemSelected( item );
		}

		return true;
	}

	/**
	 * "Listening to" the title with its non-blank details, e.g. "Song (Album, 2001)", and the uri of a
	 * remote track; without a title, the uri.
	 */
	private String describeItem( AudioItem item )
	{
		String description = "";
		if (item.title != null && item.title.length() > 0)
		{
			String details = "";
			// Blank details are skipped and the rest joined with ", ". For example, details
			// "Album", "" and "2001" give "Album, 2001".
			for (String detail : new String[] { item.detail1, item.detail2, item.detail3 })
			{
				if (detail != null && detail.length() > 0)
					details += ( details.length() > 0 ? ", " : "" ) + detail;
			}
			description = details.length() > 0 ? item.title + " (" + details + ")" : item.title;
			if (item.isRemote())
				description += " " + item.uri;
		}
		else if (item.uri != null)
			description = item.uri;
		// The text is put into the listening_to format; an item with neither title nor uri gives
		// an empty description.
		return getString( R.string.listening_to, description );
	}

	/** Below API 23 there is no runtime check for WRITE_SETTINGS. */
	private boolean canWriteSettings()
	{
		return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.System.canWrite( this );
	}

	/** Only a device that says it has no phone has none. */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// A missing telephony manager counts as having a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// The base onCreate sets the layout and toolbar, so the views looked up below exist.
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio601171_activity_title );
		// After inflation a ViewStub leaves the view tree and is no longer found, so the controls
		// are inflated only once.
		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
		if (stub != null)
		{
			stub.setLayoutResource( R.layout.music_controls );
			// NO_ID keeps the inflated root's own id
			stub.setInflatedId( View.NO_ID );
			stub.inflate();
		}
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
			findViewById( id ).setOnClickListener( this );

		playlistView = (RecyclerView)findViewById( R.id.recycler );
		playlistView.setHasFixedSize( true );
		playlistLayoutManager = new LinearLayoutManager( this );
		playlistView.setLayoutManager( playlistLayoutManager );

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			// The saved key "LastBad7Html" must stay the same as in onSaveInstanceState.
			lastFailedUri = savedInstanceState.getString( "LastBad7Html" );
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackYear = savedInstanceState.getString( "TrackInfoYear" );
			trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			// The restored title text is shown at once, before the service is bound.
			if (statusText != null)
				setTrackTitle( statusText );
			refreshProgressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
		}

		// Unless the manager is at it already, the saved playlist is loaded: up to a day old, or
		// of any age while track info is shown or looked up
		if (Audio601171_PlaylistManager.isLoading( this ) == false)
			loadPlaylist( showingTrackInfo || trackInfoItem != null ? 0 : 24 * 60 * 60 * 1000L );
		else if (Audio601171_PlaylistManager.isExpanding( this ))
			showRefreshProgress();

		// The volume keys change the music stream while this screen is shown.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdManager.show( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
		// -1 takes the toolbar theme's text colour until onToolbarSwatchReady passes one.
		applyThemeColors( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch (id)
		{
		case 2: // Track info
		{
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll.
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			return new android.support.v7.app.AlertDialog.Builder( this ).setTitle( R.string.audio_context_menu_track_info )
					.setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							// Closing the dialog by OK or by cancelling clears the flag, so it is
							// not reopened after recreation.
							showingTrackInfo = false;
						}
					} ).setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					} ).create();
		}

		case 3: // Getting track info
		{
			ProgressDialog pd = new ProgressDialog( this );
			pd.setMessage( getString( R.string.getting_track_info ) );
			pd.setIndeterminate( true );
			pd.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog )
				{
					// Removed, so the next lookup builds it anew and starts its own task
					if (infoTask != null)
					{
						infoTask.cancel( true );
						clearTrackInfo( Audio601171.this );
						removeDialog( 3 );
					}
				}
			} );
			return pd;
		}
		}
		return super.onCreateDialog( id );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		getMenuInflater().inflate( R.menu.audio_list_options_menu, menu );

		MenuItem shareAction = menu.findItem( R.id.share );
		shareAction.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		shareAction.setIcon( R.drawable.ic_share_black_24dp );

		// Shows a refresh progress asked for before the menu existed
		refreshMenuItem = menu.findItem( R.id.refresh );
		// A progress asked for before the menu existed is shown now.
		if (refreshProgressPending)
			showRefreshProgress();

		// The base version is called with addItems false.
		return super.onCreateOptionsMenu( getMenuInflater(), menu, false );
	}

	@Override
	protected void onDestroy()
	{
		// AsyncTask.cancel keeps onPostExecute, and with it the callback, from running on a
		// destroyed screen.
		if (infoTask != null)
			infoTask.cancel( true );
		clearTrackInfo( this );
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int itemId = item.getItemId();
		if (itemId == R.id.refresh)
		{
			// The scroll position is kept for the expanded list
			savePlaybackState();
			expandPlaylist();
		}
		else if (itemId == R.id.goto_current_track)
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
		else if (itemId == R.id.shuffle_mode_on)
			setShuffleMode( Playlist.PlayMode.SHUFFLE, null );
		else if (itemId == R.id.shuffle_mode_off)
			setShuffleMode( Playlist.PlayMode.SEQUENTIAL, null );
		else if (itemId == R.id.repeat_mode_off)
			setRepeatMode( Playlist.RepeatMode.OFF, null );
		else if (itemId == R.id.repeat_mode_single)
			setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
		else if (itemId == R.id.repeat_mode_all)
			setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
		}
		else if (itemId == R.id.share)
		{
			// The service's track, else the playlist's current one, else the app
			String description = "";
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getTitle();
				// The no-track text is never shared as a title.
				if (title != null && title.length() > 0 && title.equals( getString( R.string.no_track ) ) == false)
					description = getString( R.string.listening_to, title );
				AudioItem audioItem = audioService.getCurrentItem();
				// A remote item's uri is appended after a space, or stands alone when there is no
				// title.
				if (audioItem != null && audioItem.isRemote())
					description += ( description.length() > 0 ? " " : "" ) + audioItem.uri;
			}
			else if (playlist != null && playlist.currentIndex() != -1)
				description = describeItem( playlist.currentItem() );
			// With nothing to describe, the share names the app.
			if (description.length() == 0)
				description = getString( R.string.listening_to, ColorUtils.appNameFor( this, ColorUtils.appIconFor( this ) ) );

			Intent sendIntent = new Intent( Intent.ACTION_SEND );
			sendIntent.setType( "text/plain" );
			sendIntent.putExtra( Intent.EXTRA_TEXT, description );
			startActivity( sendIntent );
		}
		else
			return super.onOptionsItemSelected( item );
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list's scroll position is stored every time the screen leaves the foreground.
		savePlaybackState();
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		// Track info: each section is hidden when it has no text
		if (id == 2 && showingTrackInfo && trackInfoView != null)
		{
			TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );
			// A missing or empty title shows the track_has_no_title text.
			titleText.setText( trackTitle == null || trackTitle.length() == 0 ? getString( R.string.track_has_no_title ) : trackTitle );
			showSection( R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist );
			showSection( R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum );
			showSection( R.id.year_heading, R.id.year_line, R.id.year_text, trackYear );
			showSection( R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast );
			showSection( R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription );

			// The scroll position is restored once the layout is done
			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
			scrollView.post( new Runnable() {
				@Override
				public void run()
				{
					scrollView.scrollTo( 0, trackInfoScrollY );
				}
			} );
		}

		// Getting track info: a stream's server is asked, a file's tags are read
		else if (id == 3)
		{
			AudioItem item = trackInfoItem;
			// Dialog 3 shown with no pending item ends through the error runnable, posted so it
			// runs after the dialog is prepared.
			if (item == null)
				uiHandler.post( new Audio601171_TrackInfoErrorRunnable( this ) );

			// A stream whose status page failed before is shown without asking again
			else if (item.streamType.isLive())
			{
				if (differsFromLastFailedUri( item.uri ))
				{
					RemoteInfoTask remoteTask = new RemoteInfoTask( new Audio601171_TrackFetchCallback( this, item ) );
					infoTask = remoteTask;
					remoteTask.execute( item.uri );
				}
				else
					showTrackInfo( item, ShoutcastInfo.empty() );
			}

			// An asset's name is relative to the playlist's folder, if any
			else if (item.isLocalAsset())
			{
				// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or null
				// folder opens "a.mp3".
				String uri = playlist != null && playlist.folder != null && !"".equals( playlist.folder ) ? playlist.folder + "/" + item.uri : item.uri;
				try
				{
					AssetInfoTask assetTask = new AssetInfoTask( new Audio601171_TrackMetadataCallback( this, item ) );
					infoTask = assetTask;
					// openFd throws an IOException when the asset cannot be opened; the catch then
					// shows the item's title and description only.
					assetTask.execute( getAssets().openFd( uri ) );
				} catch (IOException e)
				{
					e.printStackTrace();
					uiHandler.post( new Audio601171_TrackInfoSuccessRunnable( this, item ) );
				}
			}

			else
			{
				// Items that are neither live streams nor assets go to ShoutcastInfoTask with
				// their uri and the same metadata callback.
				ShoutcastInfoTask fileTask = new ShoutcastInfoTask( new Audio601171_TrackMetadataCallback( this, item ) );
				infoTask = fileTask;
				fileTask.execute( item.uri );
			}
		}
	}

	/** Shows a section of the track info dialog with its text, or hides it without one. */
	private void showSection( int headingId, int lineId, int textId, String text )
	{
		int visibility = text == null || text.length() == 0 ? View.GONE : View.VISIBLE;
		trackInfoView.findViewById( headingId ).setVisibility( visibility );
		trackInfoView.findViewById( lineId ).setVisibility( visibility );
		TextView textView = (TextView)trackInfoView.findViewById( textId );
		textView.setVisibility( visibility );
		textView.setText( text );
	}

	/** Checks the shuffle and repeat modes in their submenus. */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		SubMenu shuffle = menu.findItem( R.id.shuffle_mode ).getSubMenu();
		shuffle.findItem( getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on ).setChecked( true );

		Playlist.RepeatMode repeatMode = getRepeatMode();
		SubMenu repeat = menu.findItem( R.id.repeat_mode ).getSubMenu();
		// Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
		repeat.findItem( repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off ).setChecked( true );

		return super.onPrepareOptionsMenu( menu );
	}

	/** Request codes 1, 2 and 3 are the ringtone, notification and alarm requests. */
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		if (requestCode >= 1 && requestCode <= 3)
		{
			// An interrupted request has no results and counts as denied
			if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
				setAsSystemSound( pendingPermissionTrack, SOUND_TYPES[ requestCode - 1 ] );
		}
		else
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		// The pending request is cleared whatever the result, and for any request code.
		clearPendingRequest();
	}

	/** A finished expansion or save is followed up; any other status is left to its broadcast. */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		AdManager.refresh();
		PlaylistStatus status = Audio601171_PlaylistManager.readStatus( this );
		// EXPANDED expands again from the arrays; SAVED reloads a playlist up to a day old.
		if (status == PlaylistStatus.EXPANDED)
			expandPlaylist();
		else if (status == PlaylistStatus.SAVED)
			loadPlaylist( 24 * 60 * 60 * 1000L );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// Only a lookup still running is saved; onCreate then loads the playlist whatever its age
		if (trackInfoItem != null)
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );
		outState.putString( "LastBad7Html", lastFailedUri );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if (showingTrackInfo && trackInfoView != null)
			trackInfoScrollY = trackInfoView.findViewById( R.id.scrollview ).getScrollY();
		outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
		outState.putString( "TrackInfoTitle", trackTitle );
		outState.putString( "TrackInfoAlbum", trackAlbum );
		outState.putString( "TrackInfoArtist", trackArtist );
		outState.putString( "TrackInfoYear", trackYear );
		outState.putString( "TrackInfoShoutcast", trackShoutcast );
		outState.putString( "TrackInfoDescription", trackDescription );
		outState.putBoolean( "StartProgressWhenActionReady", refreshProgressPending );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Set before binding, so a second onStart before the connection does not bind twice
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			Intent intent = new Intent( "zenvilio.wos.audio.action.START", null, this, AudioService.class );
			// The service is started with the same player type that onClick passes.
			intent.putExtra( "zenvilio.wos.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		// The cache service is bound beside it
		if (cacheBound == false)
			bindService( new Intent( "zenvilio.wos.AudioCache.action.START", null, this, AudioCacheService.class ),
					cacheConnection, Context.BIND_AUTO_CREATE );

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter( "zenvilio.wos.broadcast.STATE_CHANGED" );
			filter.addAction( "zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "zenvilio.wos.broadcast.POSITION_CHANGED" );
			filter.addAction( "zenvilio.wos.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter( Audio601171_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
			filter.addAction( Audio601171_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
			filter.addAction( Audio601171_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
			filter.addAction( Audio601171_PlaylistManager.BROADCAST_ERROR );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver( playlistReceiver, filter );
		}

		// Refreshed now and again when onServiceConnected fires.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// No save while the manager saves or expands, so two writes of the file never overlap
		if (Audio601171_PlaylistManager.isSaving( this ) == false)
			savePlaylist();

		if (cacheTask != null)
		{
			// Cancelled and dropped, so no sync reaches the rows while the screen is stopped.
			cacheTask.cancel( true );
			cacheTask = null;
		}

		// The blinking time stops with the screen; onServiceConnected starts it again
		resetTimeBlink();

		// A bind still pending is dropped too. Cleared with serviceBound, so the next onStart
		// binds again
		if (serviceBound || serviceBinding)
		{
			unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService( cacheConnection );
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			// Broadcasts are not received while the screen is stopped.
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Looked up again on next use
		trackTitleView = null;
		seekBar = null;

		// Collapses a showing progress and drops a pending one.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady( int color, int textColor )
	{
		// -1 is no colour
		if (color != -1)
			findViewById( R.id.music_controls ).setBackgroundColor( color );
		// The text colour, -1 included, goes on to the tints.
		applyThemeColors( textColor );
	}

	/**
	 * Tints the controls and texts in the toolbar's text colour (-1: the toolbar theme's); the
	 * indicators show an inactive mode in the theme's secondary text colour.
	 */
	private void applyThemeColors( int toolbarTextColor )
	{
		// A themeId of 0 gives no theme to read, so a -1 text colour leaves defaultTint as it was
		// and activeTint equals defaultTint.
		int themeId = ThemeUtils.resolveThemeRef( this, R.attr.toolbar_theme );
		if (toolbarTextColor != -1)
			defaultTint = toolbarTextColor;
		else if (themeId != 0)
			defaultTint = ThemeUtils.colorOf( ThemeUtils.themeFor( this, themeId ) );
		activeTint = themeId != 0 ? ThemeUtils.tintOf( ThemeUtils.themeFor( this, themeId ), defaultTint ) : defaultTint;

		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
			((ImageView)findViewById( id )).setColorFilter( defaultTint, PorterDuff.Mode.SRC_IN );
		for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total })
			((TextView)findViewById( id )).setTextColor( defaultTint );
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	/**
	 * Checks in order: external storage mounted, the track there, not a live stream, a phone for a
	 * ringtone. Only then does SetRingtoneService set the track.
	 */
	private void setAsSystemSound( int itemIndex, int ringtoneType )
	{
		if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) == false)
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ),
					Toast.LENGTH_LONG ).show();
		else if (playlist == null)
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
		else if (playlist.itemAt( itemIndex ) == null)
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
		else if (playlist.itemAt( itemIndex ).streamType.isLive())
			Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ),
					Toast.LENGTH_LONG ).show();
		else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
		else
		{
			Intent serviceIntent = new Intent( this, SetRingtoneService.class );
			// The service receives the item, the playlist's folder and the sound type.
			serviceIntent.putExtra( "zenvilio.wos.SetRingtoneService.AUDIO_ITEM", playlist.itemAt( itemIndex ) );
			serviceIntent.putExtra( "zenvilio.wos.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
			serviceIntent.putExtra( "zenvilio.wos.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
			startService( serviceIntent );
		}
	}

	private String getSoundTypeName( int ringtoneType )
	{
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString( R.string.ringtone );

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString( R.string.notification_sound );

		case RingtoneManager.TYPE_ALARM:
			return getString( R.string.alarm_sound );

		default:
			// Only the three RingtoneManager types are named; any other type throws.
			throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
	}

	/**
	 * Asks for the storage permission first when it is missing, with a reason when the system says
	 * so; once granted, sets the sound of the request (1 ringtone, 2 notification, 3 alarm).
	 */
	private void requestSavePermission( int requestCode, int trackIndex )
	{
		// Kept for the permission result and the reason dialog
		pendingRequestCode = requestCode;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a reason, the dialog explains first; OK asks for the
			// permission with the pending code, and Cancel drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialogInterface, int which )
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
							ActivityCompat.requestPermissions( Audio601171.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
						else
							clearPendingRequest();
					}
				} );
			}
			else
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			// The grant or denial arrives in onRequestPermissionsResult under the same request
			// code.
			return;
		}

		// Storage is already granted, so the sound is set at once.
		setAsSystemSound( trackIndex, SOUND_TYPES[ requestCode - 1 ] );
		clearPendingRequest();
	}

	/** Asks the user to let the app write system settings; onActivityResult goes on from there. */
	private void requestWriteSettingsPermission( int requestCode, int trackIndex )
	{
		pendingRequestCode = requestCode;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialogInterface, int which )
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
					// Opens the settings page for this app's package.
					intent.setData( Uri.parse( "package:zenvilio.wos" ) );
					// onActivityResult picks up from code 50.
					startActivityForResult( intent, 50 );
				}
				else
					clearPendingRequest();
			}
		} );
	}

	private void clearPendingRequest()
	{
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	/** OK and Cancel go to onClickListener; cancelling the dialog drops the pending request. */
	private void showConfirmDialog( String requestMessage, DialogInterface.OnClickListener onClickListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( requestMessage ).setPositiveButton( android.R.string.ok, onClickListener )
				.setNegativeButton( android.R.string.cancel, onClickListener )
				.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog )
					{
						clearPendingRequest();
					}
				} )
				.create().show();
	}

	private void setTrackTitle( String text )
	{
		// statusText keeps the text for the Stopped checks and for restore.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById( R.id.track_title );
		trackTitleView.setText( text );
	}

	private void setCurrentTimeText( String text )
	{
		// The view is looked up once and kept.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById( R.id.time_current );
		currentTimeView.setText( text );
	}

	private void setTotalTimeText( String text )
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById( R.id.time_total );
		totalTimeView.setText( text );
	}

	/**
	 * Has the manager build the playlist anew from the resource arrays and save it. The playlist
	 * handed over carries only its key, modes and id; the tracks come from the arrays.
	 */
	private void expandPlaylist()
	{
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		// The key and source describe the playlist to build; the class name becomes its id, which
		// the download play intent also carries.
		builder.key = "Audio601171/playlist_1041745_798737_601171";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio601171_PlaylistManager.setCurrentPlaylist( builder.build() );

		Intent intent = new Intent( Audio601171_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
				getApplicationContext(), Audio601171_PlaylistManager.class );
		// The track files, titles, descriptions and types come from the screen's resource arrays.
		intent.putExtra( Audio601171_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio601171_track_files );
		intent.putExtra( Audio601171_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio601171_track_titles );
		intent.putExtra( Audio601171_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio601171_track_descriptions );
		intent.putExtra( Audio601171_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio601171_track_types );
		intent.putExtra( Audio601171_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE );
		// The manager saves after expanding, which is why the receiver saves only a loaded
		// playlist.
		intent.putExtra( Audio601171_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true );
		startService( intent );
		// The progress shows until EXPANDED, or until an error with ERROR_EXPANDING.
		showRefreshProgress();
	}

	/** maxAge in milliseconds; 0 takes a saved playlist of any age. */
	private void loadPlaylist( long maxAge )
	{
		Intent intent = new Intent( Audio601171_PlaylistManager.getActionPrefix() + "action.LOAD", null, this,
				Audio601171_PlaylistManager.class );
		intent.putExtra( Audio601171_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE );
		// The manager gets the age limit; a 0 passes the file whatever its age.
		intent.putExtra( Audio601171_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge );
		startService( intent );
	}

	private void savePlaylist()
	{
		// The playlist is handed over through the manager's current playlist before the save
		// intent is sent.
		Audio601171_PlaylistManager.setCurrentPlaylist( playlist );
		Intent intent = new Intent( Audio601171_PlaylistManager.getActionPrefix() + "action.SAVE", null, this,
				Audio601171_PlaylistManager.class );
		intent.putExtra( Audio601171_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE );
		startService( intent );
	}

	/** The play modes live in the app's audio preferences, so they outlive the screen. */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "zenvilio.wos.AudioActivity", Context.MODE_PRIVATE );
	}

	private Playlist.PlayMode getShuffleMode()
	{
		// The default applies when nothing is saved; a stored name that is not a PlayMode makes
		// valueOf throw.
		return Playlist.PlayMode.valueOf( getPrefs().getString( "PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name() ) );
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// OFF is used until a repeat mode has been saved.
		return Playlist.RepeatMode.valueOf( getPrefs().getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
	}

	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText )
	{
		if (audioService != null)
			audioService.setRepeatMode( repeatMode );
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator( repeatMode );
		// commit writes synchronously, so the next getRepeatMode reads the new mode.
		getPrefs().edit().putString( "REPEAT_MODE", repeatMode.name() ).commit();
		// Menu choices pass null and so show no toast.
		showToast( toastText );
	}

	/** Shuffles the screen's playlist, and the service's one unless it holds the same tracks in the same order. */
	private void setShuffleMode( Playlist.PlayMode playMode, String toastText )
	{
		if (playlist != null)
		{
			playlist.playMode = playMode;
			if (playMode == Playlist.PlayMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.playMode = playMode;
			// Example: when the service holds the same tracks in the same order, the screen's
			// shuffle stands for both and the service's list is not shuffled again.
			if (playMode == Playlist.PlayMode.SHUFFLE && ( playlist == null || servicePlaylist.sameContentAs( playlist ) == false ))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator( playMode );
		getPrefs().edit().putString( "PLAYLIST_MODE", playMode.name() ).commit();
		showToast( toastText );
	}

	private void showRefreshProgress()
	{
		// Without a menu item yet, onCreateOptionsMenu shows it later
		if (refreshMenuItem != null)
		{
			// The refresh item's action view is expanded to show the progress.
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			refreshProgressPending = false;
		}
		else
			refreshProgressPending = true;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		refreshProgressPending = false;
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is bound and its playlist matches this screen's by
		// Playlist.matches.
		return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
	}

	private boolean isCachedFileAvailable( String filePath )
	{
		// A null or empty path, or no cache service, counts as no file.
		return cacheService != null && filePath != null && filePath.length() > 0
				&& new File( cacheService.getFilePath( filePath ) ).exists();
	}

	private void playTrackAt( int trackIndex )
	{
		// The selection moves even when no service is bound.
		if (playlist != null)
			playlist.setCurrentIndex( trackIndex );

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		// Playback starts only for a row the adapter has, and only with the service bound.
		if (adapter != null && adapter.getItem( trackIndex ) != null && audioService != null)
		{
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoStart( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "zenvilio.wos.extra.TRACK_INDEX", trackIndex );
			startService( intent );
			// Cleared so setTrackTitle looks the view up again.
			trackTitleView = null;
			refreshPlaybackUi();
		}
	}

	void resetTimeBlink()
	{
		// Before the time view has been looked up, the timer is not touched.
		if (currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/** Keeps the list's scroll position for the next time the list is shown. */
	private void savePlaybackState()
	{
		int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
		// -1, meaning no row fully visible, is stored as 0; updatePlaylistView scrolls back to
		// this index.
		getPreferences( Context.MODE_PRIVATE ).edit().putInt( "listIndex", listIndex == -1 ? 0 : listIndex ).commit();
	}

	/**
	 * Points the service at the new playlist when it has none, has this screen's one or one that
	 * matches, keeping the service's current track selected; a service playing another playlist
	 * keeps it.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if (audioService == null || newPlaylist == null)
			return;

		// A service playing a playlist that neither is this screen's nor matches the new one keeps
		// it untouched.
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			Playlist.reseed();
			if (serviceList.isSame( playlist ) == false)
			{
				if (serviceList.matches( newPlaylist ) == false)
					return;

				// The service's index holds only if its item is the one the service plays; else
				// that item is looked up in the new playlist, whole or, if the files moved, by uri
				int itemIndex = serviceList.currentIndex();
				AudioItem currentItem = audioService.getCurrentItem();
				if (itemIndex == -1 || AudioItem.sameItem( serviceList.itemAt( itemIndex ), currentItem ) == false)
				{
					itemIndex = -1;
					if (currentItem != null)
					{
						// Example: the playing item sits at row 6 in the new list, so row 6
						// becomes current. If the item is not found, its uri is tried, and -1
						// remains when that also fails.
						itemIndex = newPlaylist.indexOf( currentItem );
						if (itemIndex == -1)
							itemIndex = newPlaylist.indexOf( currentItem.uri );
					}
				}
				newPlaylist.setCurrentIndex( itemIndex );
			}
			// The rows show what the service does
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// Reached when the service had no playlist, held this screen's one, or a match; the new
		// instance replaces it.
		audioService.setPlaylist( newPlaylist );
		audioService.startIndex = 0;
	}

	/** Shows the track, with what its server told when there is such info, in the track info dialog. */
	private void showTrackInfo( final AudioItem item, final ShoutcastInfo info )
	{
		// Cleared at once, so the lookup is no longer saved as running
		clearTrackInfo( this );

		uiHandler.post( new Runnable() {
			@Override
			public void run()
			{
				removeDialog( 3 );

				// Only the empty info (or none) has no server details: the song title is put
				// under the track's, and the server's state goes in five lines
				trackTitle = item.title;
				trackShoutcast = "";
				// Compared by reference with ShoutcastInfo.empty(), the value passed when a failed
				// stream is shown without asking again.
				if (info != null && info != ShoutcastInfo.empty())
				{
					String separator = System.getProperty( "line.separator" );
					if (info.getDescription().length() > 0)
						trackTitle = item.title + separator + separator + info.getDescription();
					// Any online value other than 0 counts as online.
					trackShoutcast = getString( info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
							+ separator + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners )
							+ separator + getString( R.string.metadata_peak_listeners, info.peakListeners )
							+ separator + getString( R.string.metadata_max_listeners, info.maxListeners )
							+ separator + getString( R.string.metadata_bitrate, info.bitrate );
				}
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog( 2 );
			}
		} );
	}

	private boolean differsFromLastFailedUri( String uri )
	{
		// A null uri counts as not differing, so its stream is shown without a lookup.
		return uri != null && !uri.equals( lastFailedUri );
	}

	/** Syncs the rows' cache state with the player; a run still going is cancelled, so one runs at a time. */
	private void startCacheSync()
	{
		if (cacheTask != null)
			cacheTask.cancel( true );
		cacheTask = new PlaylistCacheTask();
		// The owner must be set before execute, as doInBackground reads it.
		cacheTask.owner = this;
		cacheTask.execute();
	}

	/**
	 * Brings the cache state of the rows up to date: a downloaded file that is gone loses its flag,
	 * queued downloads start, and the track the service plays is marked as it plays.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio601171 owner;

		@Override
		protected final Boolean doInBackground( Void... params )
		{
			boolean updateFlag = false;
			// Without a playlist or a cache service nothing changes and the rows are not redrawn.
			if (owner.playlist == null || owner.cacheService == null)
				return updateFlag;

			// The settings are read once for the whole run.
			boolean cacheFlag = CacheSettings.isCacheEnabled();
			boolean downloadFlag = CacheSettings.isDownloadEnabled();
			// Without the audio service only the flags are brought up to date
			boolean withPlayer = owner.audioService != null;
			boolean isPlayingCurrentPlaylist = withPlayer && owner.playlist.matches( owner.audioService.getPlaylist() );
			// When the service plays another playlist, the current item is AudioItem.none().
			AudioItem currentItem = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.none();

			// A cancelled run stops before the next row.
			for (int i = 0; i < owner.playlist.size() && isCancelled() == false; i++)
			{
				AudioItem item = owner.playlist.itemAt( i );
				String cacheUri = item.uri;
				boolean nowPlaying = item.matches( currentItem );

				// Rows the cache does not know skip the flag and queue checks.
				if (owner.cacheService.isAvailable( cacheUri ))
				{
					CacheItem cacheItem = owner.cacheService.getCacheItem( cacheUri );
					// A flag holds while caching is on and the file is there; a downloaded file
					// gets the flag, or is back to none when it is gone
					if (cacheItem.flagged)
					{
						if (!( cacheFlag && owner.isCachedFileAvailable( cacheItem.filePath ) ))
						{
							owner.cacheService.setItemFlag( cacheUri, false );
							updateFlag = true;
						}
					}
					else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
					{
						if (cacheFlag && owner.isCachedFileAvailable( cacheItem.filePath ))
							owner.cacheService.setItemFlag( cacheUri, true );
						else
							owner.cacheService.setItemStatus( cacheUri, CacheItem.CacheState.NONE );
						updateFlag = true;
					}

					CacheItem.CacheState state = cacheItem.state;
					// Without a player, isPlayingCurrentPlaylist is false too, so the now-playing
					// block below does not apply either.
					if (withPlayer == false)
						continue;
					// Queued downloads start only with downloading enabled, and only for playable,
					// non-live tracks.
					if (downloadFlag && state == CacheItem.CacheState.QUEUED)
					{
						if (item.isPlayable() && !item.streamType.isLive())
							owner.cacheService.downloadFile( item.uri );
					}
					// A track marked as playing that does not play now is stopped
					else if (( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
							&& ( isPlayingCurrentPlaylist == false || nowPlaying == false ))
					{
						owner.cacheService.setItemStatus( cacheUri, CacheItem.CacheState.STOPPED );
						updateFlag = true;
					}
				}

				// The playing track's state follows the service
				if (isPlayingCurrentPlaylist && nowPlaying)
				{
					if (owner.audioService.isPlaying())
					{
						owner.cacheService.setItemStatus( cacheUri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
								: CacheItem.CacheState.PLAYING );
						updateFlag = true;
					}
					else if (owner.audioService.isPaused())
					{
						owner.cacheService.setItemStatus( cacheUri, CacheItem.CacheState.PAUSED );
						updateFlag = true;
					}
				}
			}
			return updateFlag;
		}

		@Override
		protected final void onPostExecute( Boolean updateFlag )
		{
			// The rows are redrawn when a state changed
			if (updateFlag && owner.playlistView.getAdapter() != null)
				owner.playlistView.getAdapter().notifyDataSetChanged();
		}
	}

	/** Shows the playlist in the list, scrolled to where it was. */
	private void updatePlaylistView()
	{
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio601171 ) );
		else
			((PlaylistAdapter)playlistView.getAdapter()).setPlaylist( playlist );
		startCacheSync();

		// Returns to the row savePlaybackState stored, 0 if none.
		playlistLayoutManager.scrollToPosition( getPreferences( Context.MODE_PRIVATE ).getInt( "listIndex", 0 ) );
	}

	/** Shows the service's track, its time and the seek bar while it plays this playlist; resets them otherwise. */
	private void refreshPlaybackUi()
	{
		// Looked up on every refresh, since onStop clears it.
		seekBar = (SeekBar)findViewById( R.id.seekbar );

		if (isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled( true );
			if (audioService.hasTrack())
			{
				// The seek bar's range is the track's duration
				seekBar.setMax( audioService.getDuration() );
				if (trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ))
					setTrackTitle( audioService.getTitle() );

				// -1 is no position or duration yet
				int position = audioService.getPosition();
				seekBar.setProgress( position != -1 ? position : 0 );
				setCurrentTimeText( position != -1 ? TimeFormat.format( position ) : "0:00" );
				int duration = audioService.getDuration();
				setTotalTimeText( duration != -1 ? TimeFormat.format( duration ) : "0:00" );

				// While playing, the progress is updated every second
				if (audioService.isPlaying())
					seekBar.postDelayed( progressRunnable, 1000L );
			}
			else
				seekBar.setProgress( 0 );

			// Only a user's drag seeks
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentPlaylist())
							audioService.seekTo( progress );
						// The time text follows the drag.
						setCurrentTimeText( TimeFormat.format( progress ) );
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar seekBar )
				{
				}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar )
				{
				}
			} );

			updatePlayPauseButtons( audioService.isPlaying() );
		}
		else
		{
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			// The no-track text marks a screen whose playlist the service does not play.
			setTrackTitle( getString( R.string.no_track ) );
			resetTimeBlink();
			if (playlistView.getAdapter() != null)
				playlistView.getAdapter().notifyDataSetChanged();
		}
	}

	/** Pause shows while the service plays this playlist, play otherwise. */
	private void updatePlayPauseButtons( boolean forPlaylist )
	{
		// Example: forPlaylist true while the service plays another screen's list gives false, so
		// play shows.
		boolean isPlaying = forPlaylist && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = findViewById( R.id.play );
		if (pauseButton == null)
			pauseButton = findViewById( R.id.pause );
		playButton.setVisibility( isPlaying ? View.GONE : View.VISIBLE );
		pauseButton.setVisibility( isPlaying ? View.VISIBLE : View.GONE );
	}

	/** One toast is reused, so quick toggles replace its text. */
	private void showToast( String message )
	{
		if (message != null && message.length() > 0)
		{
			// Made once with an empty text, then reused for every message.
			if (statusToast == null)
				statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			statusToast.setText( message );
			statusToast.show();
		}
	}

	/** A repeat mode that is on shows in the text colour, off in the secondary text colour. */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		// ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain one and differ
		// only in tint.
		repeatIndicator.setImageResource( repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
				: R.drawable.ic_repeat_black_24dp );
		repeatIndicator.setColorFilter( repeatMode == Playlist.RepeatMode.OFF ? activeTint : defaultTint, PorterDuff.Mode.SRC_IN );
	}

	private void updateShuffleIndicator( Playlist.PlayMode playMode )
	{
		ImageView shuffleIndicator = (ImageView)findViewById( R.id.indicator_shuffle );
		shuffleIndicator.setImageResource( R.drawable.ic_shuffle_black_24dp );
		// SHUFFLE takes defaultTint and SEQUENTIAL activeTint; the icon never changes.
		shuffleIndicator.setColorFilter( playMode == Playlist.PlayMode.SHUFFLE ? defaultTint : activeTint, PorterDuff.Mode.SRC_IN );
	}
}
