/*
 * Drives a single audio playlist screen: a RecyclerView of tracks plus play, pause, prev, next,
 * shuffle and repeat controls and a seek bar, backed by an AudioService and an AudioCacheService
 * that onStart binds and onStop unbinds. The playlist is either built straight from resource
 * arrays in onCreate or requested from Audio600694_PlaylistManager, whose LOADED, EXPANDED and
 * ERROR broadcasts come back through PlaylistManagerReceiver and install the result.
 * AudioServiceReceiver turns playback broadcasts into seek bar, time, title and button updates.
 * Shuffle and repeat choices persist in a private preferences file and are pushed into both the
 * activity's and the service's playlist. Row context menus lead to ringtone setting behind a
 * two-step permission flow, sharing, track info dialogs and cache actions, while PlaylistCacheTask
 * reconciles each row's cache state on a worker thread.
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
import android.os.Build;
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
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the listener for the transport buttons wired in onCreate and, through the three `this`
 * arguments given to PlaylistAdapter in updatePlaylistView, for row clicks and row context menus.
 * PlaylistCacheTask reads playlist, audioService and cacheService from its background thread, so
 * those fields are shared across threads.
 */
public class Audio600694 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.PlaylistItemClickListener,
			PlaylistAdapter.PlaylistItemMenuListener
{

	/**
	 * Registered with the LocalBroadcastManager in onStart and unregistered in onStop, so playback
	 * updates reach the screen only while it is started. Every broadcast is dropped unless the
	 * service's playlist matches this screen's playlist, which keeps playback of a different
	 * playlist from overwriting this seek bar and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			// The only events we care about are those for which we're playing
			// the playlist in the UI.
			if (isPlayingCurrentPlaylist() == false)
				return;

			if ("zenvilio.wos.broadcast.STATE_CHANGED".equals( action ))
			{
				String stateName = intent.getStringExtra( "zenvilio.wos.extra.STATE" );
				intent.getIntExtra( "zenvilio.wos.extra.PLAYER_TYPE", 0 );

				// The state extra must hold exactly the name of a PlaybackState constant;
				// Enum.valueOf throws for any other string and for a missing extra.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf( stateName );
				switch (playbackState)
				{
				// refreshPlaybackUi also posts progressRunnable again; that runnable stops
				// rescheduling itself whenever the service is not playing, so resuming after a
				// pause needs this call to restart the once-a-second updates.
				case Playing:
					// Have to refresh playback UI in case we reloaded it from
					// saved state and stopped it.
					refreshPlaybackUi();

					updatePlayPauseButtons( true );
					// Stops the pause blinker and forces the time label visible, since the last
					// tick may have left it hidden.
					resetTimeBlink();
					break;

				case Paused:
					// Paused keeps the last position on screen and starts the blinker, which flips
					// the time label between visible and invisible on each tick until
					// resetTimeBlink runs.
					updatePlayPauseButtons( false );
					if (blinkTimer != null)
						blinkTimer.start();
					break;

				case Stopped:
					// onStop nulls seekBar, so a Stopped broadcast that arrives before
					// refreshPlaybackUi has run again looks the view up here instead of skipping
					// the reset.
					if (seekBar == null)
						seekBar = (SeekBar)findViewById( R.id.seekbar );
					if (seekBar != null)
						seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );

					updatePlayPauseButtons( false );
					resetTimeBlink();

					// The title is blanked only when it is not already the no-track string; for
					// example, after a track titled "Intro" stops the label becomes empty, while a
					// label that already says no track is left as it is.
					if (statusText != null
							&& statusText.equals( getString( R.string.no_track ) ) == false)
					{
						setTrackTitle( "" );
					}
					break;

				// Preparing marks a new track, so the title is taken from the service now and the
				// bar and time restart at zero; passing true shows the pause button before audio
				// is heard.
				case Preparing:
					// Update the now playing information displayed above the
					// play/pause/stop buttons.
					if (audioService != null)
						setTrackTitle( audioService.getTitle() );

					updatePlayPauseButtons( true );
					resetTimeBlink();

					if (seekBar != null)
						seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
					break;

				default:
				{
					break;
				}
				}

				// Update the playlist view so the loading/playing/paused
				// indicator will refresh
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// Reruns PlaylistCacheTask, which copies the new service state into the rows'
				// cache items (PLAYING, STREAMING, PAUSED or STOPPED) and redraws the list again
				// only if an item changed.
				startCacheSync();
			}

			else if ("zenvilio.wos.broadcast.POSITION_CHANGED".equals( action ))
			{
				// While seekBar is null, between onStop and the next refreshPlaybackUi, position
				// broadcasts are dropped rather than looking the view up. The same number drives
				// both the bar and the time label, so the two stay in step.
				if (seekBar != null)
				{
					// Update the seek bar to the current track's playback
					// position
					int seekPosition = intent.getIntExtra( "zenvilio.wos.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );

					setCurrentTimeText( TimeFormat.format( seekPosition ) );
				}
			}

			else if ("zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ))
			{
				String text = intent.getStringExtra( "zenvilio.wos.extra.NOW_PLAYING_TEXT" );
				// An empty or missing text falls back to the no-track string. A non-empty text is
				// blanked instead when the service has already stopped and the label does not read
				// no track, so a text broadcast after the stop does not bring the stopped track's
				// name back.
				if ( text == null
						|| text.length() == 0 )
				{
					// Make sure the display does not show blank
					text = getString( R.string.no_track );
				}
				else
				{
					// If the track has stopped, clear the text
					if (audioService != null
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null && statusText.equals( getString( R.string.no_track ) ) == false) )
					{
						text = "";
					}
				}

				// setTrackTitle also records the text in statusText, which onSaveInstanceState
				// stores and the no-track comparisons above read.
				setTrackTitle( text );
			}

			else if ("zenvilio.wos.broadcast.TRACK_CHANGED".equals( action ))
			{
			}

			else if ("zenvilio.wos.broadcast.ERROR".equals( action ))
			{
				// Display any error message
				String errorMessage = intent.getStringExtra( "zenvilio.wos.extra.ERROR_MESSAGE" );
				// An error message takes the title slot and stays there until something else calls
				// setTrackTitle.
				if (errorMessage != null)
					setTrackTitle( errorMessage );
			}
		}
	}

	/**
	 * Receives the results of the load, expand and save requests this screen sends to
	 * Audio600694_PlaylistManager. The broadcasts carry no playlist; a loaded or expanded list is
	 * read from the manager's static getCurrentPlaylist, so that holder has to contain the result
	 * when the broadcast arrives.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if ("zenvilio.wos.Audio600694.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
			{
				// needRestartAudio is decided before playlist is replaced, because matches
				// compares against the old playlist; the service is re-pointed below only if it
				// had no playlist or was already on this one.
				boolean needRestartAudio = false;

				// If the service is playing this playlist (or none), it has to
				// be pointed at the loaded one
				if (audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches( playlist ) == true))
				{
					needRestartAudio = true;
				}

				// Grab the current play modes from the UI, not from the audio
				// service.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				// getRepeatMode and getShuffleMode read the preferences file first, so the user's
				// saved choices override whatever modes the loaded file carried.
				Playlist.PlayMode currentPlayMode = getShuffleMode();

				Playlist loadedPlaylist = Audio600694_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.playMode = currentPlayMode;

					// Runs before the service is handed the list below, so the service's current
					// track index and playback state are carried into the new instance first.
					syncServicePlaylist( playlist );

					updatePlaylistView();

					// Update the repeat/shuffle indicators
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// Always save the playlist
					savePlaylist();

					// audioService is non-null here, because needRestartAudio can only be true
					// when it was non-null at the check above. The list is also saved just before
					// this, even right after a load, so the stored file picks up the modes copied
					// from the UI.
					if (needRestartAudio == true)
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}

					// Rebuilds the seek bar and title against the new instance; the expanded
					// branch below skips this step.
					refreshPlaybackUi();

					// Start the blinker for a paused track
					if (audioService != null
							&& isPlayingCurrentPlaylist() == true
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						// A paused service on this playlist gets the blinker started again, since
						// refreshPlaybackUi itself never starts it.
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}

			// If the playlist wasn't loaded
			else if ("zenvilio.wos.Audio600694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
			{
				// No saved playlist was usable, so the list is rebuilt from the resource arrays;
				// expandPlaylist shows the refresh progress that the EXPANDED or ERROR_EXPANDING
				// broadcast later hides.
				expandPlaylist();
			}

			else if ("zenvilio.wos.Audio600694.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
			{
				// Mirrors the loaded branch with these differences: the expand request already
				// told the manager to save after expanding, so savePlaylist is not called;
				// refreshPlaybackUi and the blinker are not touched; and the refresh progress is
				// hidden even when no playlist came back.
				boolean needRestartAudio = false;

				if (audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches( playlist ) == true))
				{
					needRestartAudio = true;
				}

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.PlayMode currentPlayMode = getShuffleMode();

				Playlist loadedPlaylist = Audio600694_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.playMode = currentPlayMode;

					syncServicePlaylist( playlist );

					updatePlaylistView();
					// Update the repeat/shuffle indicators
					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if (needRestartAudio == true)
					{
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			}

			// If the playlist was successfully saved
			else if ("zenvilio.wos.Audio600694.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
			{
			}

			else if ("zenvilio.wos.Audio600694.PlaylistManager.broadcast.ERROR".equals( action ))
			{
				// The status extra must name a PlaylistStatus constant or valueOf throws. Only an
				// expanding failure changes the screen, by hiding the refresh progress that
				// expandPlaylist showed; load and save failures leave the screen as it is.
				String statusString = intent.getStringExtra( "zenvilio.wos.PlaylistManager.extra.STATUS" );
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );

					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
					{
						break;
					}

					case ERROR_EXPANDING:
					{
						hideRefreshProgress();
						break;
					}

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("zenvilio.wos.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("zenvilio.wos.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}
	
	/**
	 * Reached only from the permission flow in requestSavePermission or
	 * onRequestPermissionsResult. Checks run in order: external storage mounted, a playlist
	 * present, a valid index, a non-live item, and for ringtones only a telephony device; the
	 * first failing check shows a toast. On success SetRingtoneService receives the item, the
	 * playlist's folder and the type, which must be TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM, since getSoundTypeName throws for anything else.
	 */
	private void setAsSystemSound(final int itemIndex, final int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();

		// If external storage is available
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.itemAt(itemIndex);

				if (item != null)
				{
					// Do not allow setting live streams as system sounds
					if (item.streamType.isLive())
					{
						Toast toast = Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG);
						toast.show();
					} else if (!hasTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast toast = Toast
								.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG);
						toast.show();

					} else
					{

						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("zenvilio.wos.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("zenvilio.wos.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("zenvilio.wos.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else
				{
					// Could not obtain item from playlist
					Toast
							.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			} else
			{
				// Playlist is null
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * -1 means not resolved yet; onCreate fills it from ColorUtils.appIconFor, and the share
	 * actions pass it to ColorUtils.appNameFor for their fallback text.
	 */
	int							appIconId						= -1;
	private static boolean		appFlag							= true;
	/**
	 * Static, so one helper is shared by every instance of this screen.
	 */
	private static AndromoActivity.ActivityHelper	activityHelper	= new AndromoActivity.ActivityHelper();
	/**
	 * Holds the shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE". It is a
	 * different file from getPreferences(MODE_PRIVATE), which savePlaybackState and
	 * updatePlaylistView use for scroll position and current track.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("zenvilio.wos.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Permission request in flight: 1 ringtone, 2 notification, 3 alarm, with the row index in
	 * pendingPermissionTrack; -1 in both means none. The values outlive the settings screen
	 * (request 50) and the permission prompt, and the result handlers reset them to -1.
	 */
	private int							pendingRequestCode				= -1;
	private int							pendingPermissionTrack			= -1;
	private View						trackInfoView;
	/**
	 * Compared by differsFromLastFailedUri; a live stream whose uri equals it opens track info
	 * without a server fetch. Saved and restored under the key "LastBad7Html".
	 */
	volatile String						lastFailedUri;
	protected LinearLayoutManager		playlistLayoutManager;
	private MenuItem					refreshMenuItem;
	/**
	 * Built in the constructor; posts itself to the seek bar every second while the service is
	 * playing.
	 */
	private Runnable					progressRunnable;
	private int							toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, and compared
	 * against the no-track string to decide whether to overwrite or blank the label.
	 */
	private String statusText;
	/**
	 * Asks for track 0 to be played once both a playlist and a bound service exist; whichever of
	 * onServiceConnected or updatePlaylistView consumes it clears it, and onCreate resets it to
	 * false.
	 */
	private boolean						autoPlayPending;

	// Set to a non -1 value to autoplay the selected track once the service
	// is connected.
	private int							autoPlayTrack					= -1;
	/**
	 * Each receiver exists only between onStart and onStop; null means not registered, which is
	 * how onStart avoids registering twice.
	 */
	private PlaylistManagerReceiver	playlistReceiver;
	private SetRingtoneReceiver		ringtoneReceiver;
	private AudioServiceReceiver	audioServiceReceiver;
	/**
	 * Replaced in onStart from PodcastPreferences.getPlayerType on every start.
	 */
	private PlayerType					playerType						= PlayerType.STREAM;
	private Playlist					playlist;
	protected RecyclerView				playlistView;
	private TextView					currentTimeView;
	private TextView					totalTimeView;
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Created in the constructor so it exists before any receiver or connection callback can start
	 * it.
	 */
	private BlinkTimer blinkTimer;
	/**
	 * A Handler built without a Looper binds to the constructing thread's looper, which for
	 * activities the framework creates is the main thread, so runnables posted here from
	 * showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler					uiHandler						= new Handler();
	/**
	 * Rotation read from the default display in onCreate; -1 until then.
	 */
	private int							displayRotation					= -1;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Placeholder until applyThemeColors replaces it from the toolbar theme or the toolbar's text
	 * color; defaultTint colors the transport buttons and time labels.
	 */
	private int defaultTint = 0xdfffffff;
	/**
	 * activeTint colors the shuffle and repeat indicators while they are in SEQUENTIAL and repeat
	 * OFF; the shuffled and repeating states switch them to defaultTint.
	 */
	private int activeTint = 0xdfffffff;
	/**
	 * One toast reused so a new mode message replaces the previous one instead of queuing behind
	 * it.
	 */
	private Toast						statusToast						= null;
	/**
	 * Text shown by track info dialog 2; written by showTrackInfo, saved in onSaveInstanceState
	 * and restored in onCreate so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills dialog 2 only
	 * while it is true, and onCreate loads the playlist with no age limit when it was set.
	 */
	boolean showingTrackInfo;
	/**
	 * The running fetch behind dialog 3; the progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfo clears it.
	 */
	InfoFetchTask infoTask;
	/**
	 * Item whose info is being fetched; non-null means a fetch was in progress, which
	 * onSaveInstanceState preserves and onCreate treats as a track info restore.
	 */
	AudioItem trackInfoItem;
	/**
	 * Scroll offset of the description text, captured while the dialog shows and reset to 0 for
	 * each newly shown item.
	 */
	int trackInfoScrollY;
	String trackInfoShoutcast;
	/**
	 * serviceBinding becomes true at bindService and stays true until onStop; together with
	 * serviceBound it keeps onStart from issuing a second bind while the first is pending, and
	 * lets onStop unbind in either case.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;

	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; a disconnect clears only
	 * serviceBound, so callers test audioService itself for null.
	 */
	private AudioService audioService;

	private ServiceConnection		audioConnection;

	/**
	 * Null until the cache connection succeeds; cache menu actions fall back to starting
	 * AudioCacheService with an intent while it is null, except stop download, which needs the
	 * binding.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private ServiceConnection		cacheConnection;
	/**
	 * True when the track resources have to be expanded by the playlist manager rather than built
	 * directly; decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu.
	 */
	private boolean refreshNeeded;
	/**
	 * Expand progress was asked for before the menu item existed; onCreateOptionsMenu shows it
	 * once the item is found.
	 */
	private boolean refreshProgressPending;
	private boolean activityPaused;
	// Which items are shown in the context menu
	private boolean ringtoneMenuEnabled			= true;
	private boolean notificationMenuEnabled		= true;
	private boolean alarmMenuEnabled			= true;
	private boolean shareMenuEnabled			= true;
	/**
	 * Chooses whether the options menu keeps the share action on the toolbar or removes it.
	 */
	private boolean shareActionEnabled			= true;
	private boolean timeBlinkVisible			= false;
	/**
	 * At most one cache sync runs: startCacheSync cancels this before starting a new one, and
	 * onStop cancels it.
	 */
	private PlaylistCacheTask cacheTask;
	private TrackInfoLoader trackInfoLoader;

	/**
	 * The connections and runnables are made once here and reused across binds, so onStart and
	 * onStop pass the same ServiceConnection instances to bindService and unbindService.
	 */
	public Audio600694()
	{
		super();

		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected( ComponentName className,
					IBinder service )
			{
				// The binder is expected to be a ServiceBinder from the same process; if its
				// reference has already been cleared, audioService becomes null and the steps
				// below that need it guard against that.
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceReference.get();
				serviceBound = true;
				refreshPlaybackUi();

				// Blink the current time while the current playlist is paused
				if (audioService != null && isPlayingCurrentPlaylist() == true)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}

				// Hand the playlist to the service without starting playback
				if (playlist != null && audioService != null)
				{
					// Three outcomes: the service already holds a non-empty copy of this playlist,
					// so the activity adopts the service's instance and both share one current
					// index; the service has nothing, so it gets this playlist without starting;
					// or it holds a different non-empty list, which is left alone.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null
							&& servicePlaylist.size() != 0)
					{
						// If the service already has this playlist, use the
						// service's instance so both stay in sync.
						if (playlist.matches( servicePlaylist ) == true)
						{
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoStart( false );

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

					// Check for pending autoplay request
					if (autoPlayTrack >= 0)
					{
						// Autoplay is consumed here when the service connects after the playlist
						// is ready; if the playlist arrives later, updatePlaylistView consumes it
						// instead. A specific track takes precedence over the generic track-0
						// request.
						playTrackAt( autoPlayTrack );
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending == true)
					{
						playTrackAt( 0 );
						autoPlayPending = false;
					}
				}

				updateShuffleIndicator( getShuffleMode() );
				updateRepeatIndicator( getRepeatMode() );
			}

			@Override
			public void onServiceDisconnected( ComponentName className )
			{
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected( ComponentName className,
					IBinder service )
			{
				ServiceBinder binder = (ServiceBinder)service;
				cacheService = (AudioCacheService)binder.serviceReference.get();
				cacheBound = true;

				// Makes audio_cache.dat the active cache file, then calls mergeAndDelete on
				// Audio600694_cache.dat before any row state is read by the sync below.
				cacheService.setCurrentFile( "audio_cache.dat" );
				cacheService.mergeAndDelete( "Audio600694_cache.dat" );

				// The rows' cache state is synced once the cache service is there
				startCacheSync();
			}

			@Override
			public void onServiceDisconnected( ComponentName className )
			{
				cacheBound = false;
				trackInfoLoader = null;
			}
		};

		// Blinks the current time while playback is paused
		blinkTimer = new BlinkTimer( new Runnable() {
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					// The flag is applied and then flipped: starting from false, the first tick
					// hides the label, the second shows it, and so on. resetTimeBlink forces the
					// label visible when the blinker stops.
					currentTimeView.setVisibility( timeBlinkVisible ? View.VISIBLE
							: View.INVISIBLE );
					timeBlinkVisible = !timeBlinkVisible;
				}
			}
		} );

		// Updates the seek bar and current time every second while playing
		progressRunnable = new Runnable() {
			@Override
			public void run()
			{
				// Reschedules itself only while the service reports playing, so a pause ends the
				// chain and refreshPlaybackUi must post it again. A position of -1 means none; the
				// bar is given -1, which SeekBar clamps to its minimum, and the label reads 0:00.
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int position = audioService.getPosition();

						if (position != -1)
						{
							seekBar.setProgress( position );
							setCurrentTimeText( TimeFormat.format( position ) );
						} else
						{
							seekBar.setProgress( position );
							setCurrentTimeText( "0:00" );
						}

						if (audioService.isPlaying())
							seekBar.postDelayed( progressRunnable, 1000 );
					}
				}
			}
		};
	}

	@Override
	public void onItemClick( int position )
	{
		// A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
		if (position < 0)
			return;

		playTrackAt( position );

		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int groupIndex )
	{
		// The menu group id names the action and the item id carries the row index, which
		// onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info. The ringtone entry needs a telephony device as well as its flag, and track info is
		// offered only when the row's item exists.
		if (playlist != null && playlist.isValidIndex( groupIndex ))
		{
			AudioItem selectedItem = playlist.itemAt( groupIndex );
			
			// Use the item title as the menu title
			if (selectedItem != null)
			{
				menu.setHeaderTitle( selectedItem.title );
				menu.add( 6, groupIndex, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add( 1, groupIndex, 0, R.string.audio_context_menu_ringtone );
			if (notificationMenuEnabled)
				menu.add( 2, groupIndex, 0, R.string.audio_context_menu_notification_sound );
			if (alarmMenuEnabled)
				menu.add( 3, groupIndex, 0, R.string.audio_context_menu_alarm_sound );
			if (shareMenuEnabled)
				menu.add( 4, groupIndex, 0, R.string.audio_context_menu_share );

			// The cache and playback actions of onContextItemSelected, by the row's cache state.
			if (cacheService != null && selectedItem != null)
				cacheService.addCacheMenuItems( menu, selectedItem, groupIndex );
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio600694_activity_title );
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
		return activityHelper.isParentReachable( this,
				"material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/** If returning from the system settings window, try requesting permission again */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Response from the WRITE_SETTINGS screen
		if (requestCode == 50)
		{
			// Request 50 is the settings screen opened by requestWriteSettingsPermission. If
			// writing settings is now allowed, the stored type and row continue into the storage
			// permission step; otherwise the request is abandoned.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPermissionTrack != -1)
				{
					requestSavePermission( pendingRequestCode, pendingPermissionTrack );
				}
			} else
			{
				pendingRequestCode = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick( View v )
	{
		if (v == null)
			return;

		int viewId = v.getId();

		if (viewId == R.id.play)
		{
			// Play hands the activity playlist to the service and plays from the playlist's
			// current index, so a track chosen with prev or next while stopped is where playback
			// begins; with no playlist the index is 0.
			if (audioService != null)
			{
				// Use this playlist as the audio service playlist
				audioService.setPlaylist( playlist );
				audioService.startIndex = 0;

				// Start playing
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				int playIndex = playlist != null ? playlist.currentIndex() : 0;
				intent.putExtra( "zenvilio.wos.extra.TRACK_INDEX", playIndex );
				intent.putExtra( "zenvilio.wos.extra.PLAYER_TYPE", 0 );
				startService( intent );

				getEventName();
				getActivityTitleForAnalytics();
			}
		}

		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				// Pause playing
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}

		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				// Stop playing
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		}

		else if (viewId == R.id.prev)
		{
			// If playing, go to the previous track
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
				startService( intent );
			}

			else
			{
				// Otherwise move within the activity playlist
				if (playlist != null)
				{
					// Without the service on this playlist, prev and next only move the selection
					// in the activity playlist and redraw, so the play button then starts from the
					// new position.
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		}

		else if (viewId == R.id.next)
		{
			// If playing, advance to the next track
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			}

			else
			{
				// Otherwise move within the activity playlist
				if (playlist != null)
				{
					playlist.advance( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		}

		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggle the shuffle state
			if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL)
			{
				// The current mode comes from preferences, so the toggle flips whatever was last
				// saved, and setShuffleMode saves the new one.
				setShuffleMode( Playlist.PlayMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else
			{
				setShuffleMode( Playlist.PlayMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}

		else if (viewId == R.id.indicator_repeat)
		{
			// Cycle the repeat mode
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with the matching
			// toast.
			switch (repeatMode)
			{
			case OFF:
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
				break;
			}

			case ONE_TRACK:
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
				break;
			}

			case ALL_TRACKS:
			{
				setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
				break;
			}

			default:
			{
				break;
			}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist row index set in onCreateItemContextMenu; -1 marks an item
		// that is not a row action and goes to the superclass. Every group below that breaks out
		// reaches the final return true, so a recognised group reports the menu as consumed even
		// when its checks fail and nothing happens.
		final int listIndex = item.getItemId();
		if (listIndex == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
		// Ringtone, notification and alarm share one flow: with permission to write system
		// settings the storage permission is requested next, otherwise the settings screen is
		// opened first; in both cases the type code and row are stored as pending.
		case 1: // Ringtone
		{
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings() == true)
					requestSavePermission( 1, listIndex );
				else
					requestWriteSettingsPermission( 1, listIndex );
			}
			break;
		}

		case 2: // Notification sound
		{
			if (notificationMenuEnabled)
			{
				if (canWriteSettings() == true)
					requestSavePermission( 2, listIndex );
				else
					requestWriteSettingsPermission( 2, listIndex );
			}
			break;
		}

		case 3: // Alarm sound
		{
			if (alarmMenuEnabled)
			{
				if (canWriteSettings() == true)
					requestSavePermission( 3, listIndex );
				else
					requestWriteSettingsPermission( 3, listIndex );
			}
			break;
		}

		case 4: // Share
		{
			if (shareMenuEnabled)
			{
				// sendIntent stays null when there is no playlist or item, so only the error toast
				// appears.
				Intent sendIntent = null;
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.itemAt( listIndex );
					if (selectedItem != null)
					{
						String description = describeItem( selectedItem );

						// The app-name fallback applies only when describeItem returns an empty
						// string.
						if (description.length() == 0)
						{
							description = getString( R.string.listening_to,
									ColorUtils.appNameFor( this, appIconId ) );
						}

						sendIntent = new Intent();
						sendIntent.setAction( Intent.ACTION_SEND );
						sendIntent.setType( "text/plain" );
						sendIntent.putExtra( Intent.EXTRA_TEXT, description );
					} else
					{
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					}
				} else
				{
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}

				if (sendIntent != null)
				{
					startActivity( sendIntent );
				}
			}
			break;
		}

		case 6: // Get track info
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.itemAt( listIndex );
				if (selectedItem != null)
				{
					selectedItem.streamType.isLive();

					// Store it for later use
					trackInfoItem = selectedItem;
					// The item is kept in trackInfoItem because dialog 3's onPrepareDialog reads
					// it to choose and start the fetch.
					showDialog( 3 );
				}
			}
			break;
		}
		
		case 11: // Play
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.itemAt( listIndex );
				if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.streamType.isLive())
				{
					// With flags 0, PendingIntent.getService returns an existing PendingIntent
					// that matches on intent and request code, keeping its old extras; a fresh
					// code from IdGenerator per request keeps this track's index and title from
					// being replaced by an earlier one.
					int requestCode = IdGenerator.next();
					final Playlist currentPlaylist = playlist;
					String trackName = selectedItem.title;

					// Intent that starts playback once enough of the file is cached
					Intent onNextPlaylistItemIntent = new Intent(
							"zenvilio.wos.audio.action.PLAY", null,
							this, AudioService.class );
					onNextPlaylistItemIntent.putExtra( "zenvilio.wos.extra.TRACK_INDEX", listIndex );
					onNextPlaylistItemIntent.putExtra( "zenvilio.wos.extra.PLAYER_TYPE", 0 );
					if (currentPlaylist != null)
						onNextPlaylistItemIntent.putExtra( "zenvilio.wos.extra.PLAYLIST_ID", currentPlaylist.id );
					onNextPlaylistItemIntent.putExtra( "zenvilio.wos.extra.PLAYLIST_MANAGER_PREFIX", Audio600694_PlaylistManager.getActionPrefix() );
					if (trackName != null && trackName.isEmpty() == false)
						onNextPlaylistItemIntent.putExtra( "zenvilio.wos.extra.TITLE", trackName );

					// The service reloads the playlist through this intent
					Intent loadPlaylistIntent = Audio600694_PlaylistManager.createLoadIntent( this,
							"Audio600694_playlist.json" );
					onNextPlaylistItemIntent.putExtra( "zenvilio.wos.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService( this, IdGenerator.next(), loadPlaylistIntent, 0 ) );

					final PendingIntent onFinish = PendingIntent.getService( this, requestCode, onNextPlaylistItemIntent, 0 );

					if (onFinish != null)
					{
						// Send directly if bound to the cache service, the
						// intent otherwise
						if (cacheService != null)
						{
							// The bound service gets the uri and the play PendingIntent directly;
							// the intent fallback below carries the same uri, AUTOPLAY true and
							// the same PendingIntent.
							cacheService.enqueueDownload( selectedItem.uri, false, true, onFinish );
						}
						else
						{
							Intent intent = new Intent( "zenvilio.wos.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "zenvilio.wos.extra.FROM_URI", selectedItem.uri );
							intent.putExtra( "zenvilio.wos.extra.AUTOPLAY", true );
							intent.putExtra( "zenvilio.wos.extra.AUTOPLAY_INTENT", onFinish );
							this.startService( intent );
						}

						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}

					Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
					return true;
				}
			}

			break;
		}

		case 12: // Download
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.itemAt( listIndex );
				if (selectedItem != null && selectedItem.isPlayable() && !selectedItem.streamType.isLive())
				{
					// Send directly if bound to service, the intent otherwise
					if (cacheService != null)
					{
						// A plain download carries no play intent, and the fallback intent sets
						// AUTOPLAY false.
						cacheService.downloadFile( selectedItem.uri );
					} else
					{
						Intent intent = new Intent( "zenvilio.wos.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "zenvilio.wos.extra.FROM_URI", selectedItem.uri );
						intent.putExtra( "zenvilio.wos.extra.AUTOPLAY", false );
						this.startService( intent );
					}
					return true;
				}
			}

			break;
		}

		case 13: // Stop download
		{
			// Stopping a download has no intent fallback, so it does nothing until the cache
			// service is bound.
			if (playlist != null && cacheService != null)
			{
				AudioItem selectedItem = playlist.itemAt( listIndex );
				if (selectedItem != null)
				{
					cacheService.cancelDownload( selectedItem.uri );
					return true;
				}
			}
			break;
		}

		// Groups 14 and 15 both play the row through playTrackAt.
		case 14:
		case 15:
		{
			playTrackAt( listIndex );
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}

		case 16: // Pause
		{
			// Pause and stop act only when the service is on this playlist and the row is
			// playable; both reset startIndex and turn autostart off before sending the action.
			if ( audioService != null
					&& playlist != null
					&& playlist.matches( audioService.getPlaylist() )
					&& playlist.isPlayable( listIndex ) == true )
			{
				audioService.startIndex = 0;
				audioService.setAutoStart( false );
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
				return true;
			}
			break;
		}

		case 17: // Stop
		{
			if (audioService != null && playlist != null
					&& playlist.matches( audioService.getPlaylist() ) && playlist.isPlayable( listIndex ) == true)
			{
				audioService.startIndex = 0;
				audioService.setAutoStart( false );
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
				return true;
			}
			break;
		}

		case 18: // Seek to beginning
		{
			if (audioService != null && playlist != null)
			{
				boolean updated = false;

				// If this is the currently playing / paused track
				if (playlist.matches( audioService.getPlaylist() ) && playlist.isPlayable( listIndex ) == true)
				{
					// For the playlist the service holds, playback seeks to 0 and the row's saved
					// cache progress is zeroed; for another playlist only the saved progress is
					// reset, which needs the cache service. Either way the list is redrawn so the
					// row shows the new position.
					audioService.startIndex = 0;
					audioService.setAutoStart( false );
					audioService.seekTo( 0 );
					if (cacheService != null)
						cacheService.setItemProgress( playlist.uriAt( listIndex ), 0 );
					updated = true;
				}
				else if (cacheService != null)
				{
					cacheService.setItemProgress( playlist.uriAt( listIndex ), 0 );
					updated = true;
				}

				if (updated)
				{
					// Refresh the playlist view
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}

		case 19: // Delete
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.itemAt( listIndex );
				if (selectedItem != null)
				{
					// Uses the bound service when present, otherwise a DELETE intent to
					// AudioCacheService carrying the same uri.
					if (cacheService != null)
					{
						cacheService.deleteCachedFile( selectedItem.uri );
					}
					else
					{
						Intent intent = new Intent( "zenvilio.wos.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "zenvilio.wos.extra.FROM_URI", selectedItem.uri );
						this.startService( intent );
					}
					return true;
				}
			}
			break;
		}

		default:
		{
			return super.onContextItemSelected( item );
		}
		}

		return true;
	}

	/**
	 * Builds share text: the title, then the non-empty details in brackets joined by ", ", then
	 * the uri for remote items, all wrapped in the listening_to string. For example title "Song",
	 * detail1 empty, detail2 "Band", detail3 "2001" and remote uri "u" give "Song (Band, 2001) u".
	 * With no title only the uri is used; with neither, listening_to is formatted with an empty
	 * string.
	 */
	private String describeItem( AudioItem item )
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Append only non-blank detail items if any of them are
				// non-blank.
				String detail1 = item.detail1;
				String detail2 = item.detail2;
				String detail3 = item.detail3;
				boolean detail1Nonblank = !( detail1 == null
						|| detail1.length() == 0 );
				boolean detail2Nonblank = !( detail2 == null
						|| detail2.length() == 0 );
				boolean detail3Nonblank = !( detail3 == null
						|| detail3.length() == 0 );
				if (detail1Nonblank
						|| detail2Nonblank
						|| detail3Nonblank)
				{
					description = title + " (";

					if (detail1Nonblank)
					{
						description += detail1;
						if (detail2Nonblank)
							description += ", " + detail2;
						if (detail3Nonblank)
							description += ", " + detail3;
					}

					else if (detail2Nonblank)
					{
						description += detail2;
						if (detail3Nonblank)
							description += ", " + detail3;
					}

					else if (detail3Nonblank)
					{
						description += detail3;
					}

					description += ")";
				} else
					description = title;

				// Append the url if any
				if (item.isRemote() == true)
				{
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			}
			// Without a title, use the url, if any.
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					description = item.uri;
			}
		}

		description = getString( R.string.listening_to, description );
		return description;
	}

	/**
	 * Settings.System.canWrite exists from API 23; on earlier releases no runtime grant applies,
	 * so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite( this );
		} else
		{
			return true;
		}
	}

	/**
	 * A missing TelephonyManager is treated as a phone; only a reported PHONE_TYPE_NONE disables
	 * ringtone setting.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)this.getSystemService( Context.TELEPHONY_SERVICE );
		return ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	/**
	 * Order matters here: the control stub is inflated before the buttons are looked up, restored
	 * state is read before deciding how to load the playlist, and the playlist is then either
	 * built immediately or requested from the playlist manager.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle(R.string.Audio600694_activity_title);
		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
		if (stub != null)
		{
			stub.setLayoutResource( R.layout.music_controls );
			// NO_ID leaves the inflated root with the id from its own layout instead of replacing
			// it.
			stub.setInflatedId( View.NO_ID );
			View musicControls = stub.inflate();
			if (musicControls == null)
				stub.setVisibility( View.GONE );
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById( R.id.play );

		if (playButton != null)
		{
			playButton.setOnClickListener( this );
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById( R.id.pause );

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener( this );
		}

		ImageButton button = (ImageButton)findViewById( R.id.prev );
		if (button != null)
		{
			button.setOnClickListener( this );
		}

		button = (ImageButton)findViewById( R.id.next );
		if (button != null)
		{
			button.setOnClickListener( this );
		}

		button = (ImageButton)findViewById( R.id.indicator_shuffle );
		if (button != null)
			button.setOnClickListener( this );

		button = (ImageButton)findViewById( R.id.indicator_repeat );
		if (button != null)
			button.setOnClickListener( this );

		playlistView = (RecyclerView)findViewById( R.id.recycler );

		// Fixed size lets RecyclerView skip measuring itself again when rows change.
		playlistView.setHasFixedSize( true );

		playlistLayoutManager = new LinearLayoutManager( this );
		playlistView.setLayoutManager( playlistLayoutManager );

		if (appIconId == -1)
			appIconId = ColorUtils.appIconFor( this );

		// Track info counts as being restored when the dialog was showing or a fetch was still in
		// progress (a saved trackInfoItem); either one makes the playlist load below ignore the
		// age limit.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Get parameters from the saved instance state bundle
			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restoringTrackInfo;
			lastFailedUri = savedInstanceState.getString( "LastBad7Html" );
			trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if (statusText != null)
				setTrackTitle( statusText );

			refreshProgressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no autoplay. The value is consumed by onServiceConnected or
			// updatePlaylistView, whichever sees a playlist and a service first. A recreated
			// screen does not ask again.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		// autoPlayPending starts false on every creation, so only autoPlayTrack can request
		// playback from the launching intent.
		autoPlayPending = false;

		// Only set up the playlist here if the playlist manager isn't loading
		// or expanding it
		if (Audio600694_PlaylistManager.isLoadingOrExpanding( this ) == false)
		{
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio600694_track_types,
					R.array.Audio600694_track_files );
			// Expandable playlists go through the manager: a saved copy is accepted with a maximum
			// age of 0 while track info is involved, else 24*60*60*1000 = 86,400,000 ms. A miss
			// comes back as PLAYLIST_NOT_LOADED and triggers expansion.
			if (playlistExpandable)
			{
				refreshNeeded = true;

				// Load regardless of age when track info is being shown,
				// otherwise accept a saved playlist up to a day old.
				loadPlaylist( showingTrackInfo
						|| restoringTrackInfo ? 0
								: ( 24 * 60 * 60 * 1000L ) );
			} else
			{
				// Build the playlist directly from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				// Built synchronously from the four resource arrays with the current modes and
				// shown at once, so a non-expandable list needs no manager round trip.
				builder.key = "Audio600694/playlist_1041745_798737_600694";
				builder = builder.withResources( this, R.array.Audio600694_track_files,
						R.array.Audio600694_track_titles,
						R.array.Audio600694_track_descriptions,
						R.array.Audio600694_track_types );
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
		}

		// Otherwise the PlaylistManagerReceiver updates the list.
		else
		{
			// While the manager is busy, expandability is worked out only on first creation; a
			// recreated screen already restored it and refreshNeeded from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Audio600694_track_types,
						R.array.Audio600694_track_files );
				refreshNeeded = playlistExpandable;
			}

			// Indicate expanding
			if (Audio600694_PlaylistManager.isExpanding( this ))
				showRefreshProgress();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Set bottom ad
		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Record the current rotation
		Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyThemeColors to take the text color from the toolbar theme instead of a
		// given color.
		applyThemeColors( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		android.support.v7.app.AlertDialog.Builder builder = null;
		// Managed dialogs: 2 shows fetched track info and 3 is the waiting progress. Each is
		// created once and reused until removeDialog, and onPrepareDialog refills it every time it
		// is shown.
		switch (id)
		{
		case 2: // Track info
		{
			LayoutInflater inflater = LayoutInflater.from( this );
			trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

			// Set custom dialog layout
			builder = new android.support.v7.app.AlertDialog.Builder( this ).setTitle( R.string.audio_context_menu_track_info ).setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// Clearing the flag stops onPrepareDialog from refilling the dialog and
					// onSaveInstanceState from saving it as showing.
					showingTrackInfo = false;
				}
			} ).setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog )
				{
					showingTrackInfo = false;
				}
			} );

			return builder.create();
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
					// Cancelling the wait stops the fetch and removes dialog 3, so the next
					// request creates a fresh dialog and prepares it for the new item.
					if (infoTask != null)
					{
						infoTask.cancel( true );
						infoTask = null;
						trackInfoItem = null;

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
		MenuInflater inflater = getMenuInflater();

		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// The share action is pinned to the toolbar with its icon when enabled and removed
		// otherwise.
		if (shareActionEnabled == true)
		{
			MenuItem shareAction = menu.findItem( R.id.share );
			if (shareAction != null)
			{
				shareAction.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if (shareAction != null)
				{
					shareAction.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareAction.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else
			menu.removeItem( R.id.share );

		// Show the refresh item only when the playlist can be refreshed
		if (refreshNeeded)
		{
			// The item is kept so showRefreshProgress and hideRefreshProgress can expand or
			// collapse its action view; a progress request that came before the menu existed is
			// shown now.
			refreshMenuItem = menu.findItem( R.id.refresh );

			if (refreshProgressPending)
				showRefreshProgress();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A running track info fetch is cancelled, and audioService is nulled here because a
		// disconnect alone only clears serviceBound.
		if (infoTask != null)
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// handled stays false for items not matched below, and those are passed to the superclass.
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
		{
			Toast toast = Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG );
			toast.show();
			handled = true;
			break;
		}

		case R.id.refresh:
		{
			// Scroll position and current track are saved first, since expansion replaces the
			// playlist.
			savePlaybackState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.shuffle_mode_on:
		{
			setShuffleMode( Playlist.PlayMode.SHUFFLE, null );
			break;
		}

		case R.id.shuffle_mode_off:
		{
			setShuffleMode( Playlist.PlayMode.SEQUENTIAL, null );
			break;
		}

		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
						null );
				handled = true;
			}
			break;
		}

		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			break;
		}

		case R.id.stop:
		{
			// Stop the player if it is active
			if (audioService != null)
			{
				final Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( stopIntent );
			}
			handled = true;
			break;
		}

		// Prefers the service's current track: its title, unless it is the no-track string, then
		// its uri when remote. For example title "Live Set" with remote uri "u" gives the
		// listening_to text for "Live Set" followed by " u". Without a service track the activity
		// playlist's current item is described; if both give nothing, the app name fills
		// listening_to.
		case R.id.share:
		{
			String description = "";

			// Describe the track the service is playing
			if (audioService != null
					&& audioService.hasTrack())
			{
				String title = audioService.getTitle();
				if (title != null
						&& title.length() > 0
						&& title.equals( getString( R.string.no_track ) ) == false)
				{
					description = getString( R.string.listening_to, title );
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote() == true)
				{
					if (description.length() > 0)
						description += " ";

					description += audioItem.uri;
				}
			}

			// Otherwise describe the current item of the activity playlist
			else if (playlist != null && playlist.currentIndex() != -1)
			{
				description = describeItem( playlist.currentItem() );
			}

			// If nothing is playing or no track info was set
			if (description.length() == 0)
				description = getString( R.string.listening_to, ColorUtils.appNameFor( this, appIconId ) );

			Intent sendIntent = new Intent();

			sendIntent.setAction( Intent.ACTION_SEND );
			sendIntent.setType( "text/plain" );
			sendIntent.putExtra( Intent.EXTRA_TEXT, description );
			startActivity( sendIntent );

			handled = true;
			break;
		}
		}

		if (handled == false)
		{
			if (super.onOptionsItemSelected( item ) == true)
			{
				return true;
			} else
			{
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores scroll position, playback state and current track each time the screen leaves the
		// foreground.
		savePlaybackState();

		activityPaused = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		switch (id)
		{
		case 2: // Track info
		{
			// Dialog 2 is filled only while showingTrackInfo is set and its view exists. Each of
			// artist, album, year, server and description hides its heading, divider and text when
			// empty, so only sections with content appear under the title.
			if (showingTrackInfo == false || trackInfoView == null)
				break;

			TextView titleText = (TextView)trackInfoView.findViewById( R.id.title_text );

			if (titleText != null)
			{
				if (trackInfoTitle == null
						|| trackInfoTitle.length() == 0)
				{
					titleText.setText( getString( R.string.track_has_no_title ) );
				} else
				{
					titleText.setText( trackInfoTitle );
				}
			}

			View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
			View artistLines = trackInfoView.findViewById( R.id.artist_line );
			TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
			if (trackInfoArtist == null
					|| trackInfoArtist.length() == 0)
			{
				if (artistHeading != null)
					artistHeading.setVisibility( View.GONE );
				if (artistLines != null)
					artistLines.setVisibility( View.GONE );
				if (artistText != null)
					artistText.setVisibility( View.GONE );
			} else
			{
				if (artistHeading != null)
					artistHeading.setVisibility( View.VISIBLE );
				if (artistLines != null)
					artistLines.setVisibility( View.VISIBLE );
				if (artistText != null)
				{
					artistText.setText( trackInfoArtist );
					artistText.setVisibility( View.VISIBLE );
				}
			}

			View albumHeading = trackInfoView.findViewById( R.id.album_heading );
			View albumLines = trackInfoView.findViewById( R.id.album_line );
			TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
			if (trackInfoAlbum == null
					|| trackInfoAlbum.length() == 0)
			{
				if (albumHeading != null)
					albumHeading.setVisibility( View.GONE );
				if (albumLines != null)
					albumLines.setVisibility( View.GONE );
				if (albumText != null)
					albumText.setVisibility( View.GONE );
			} else
			{
				if (albumHeading != null)
					albumHeading.setVisibility( View.VISIBLE );
				if (albumLines != null)
					albumLines.setVisibility( View.VISIBLE );
				if (albumText != null)
				{
					albumText.setText( trackInfoAlbum );
					albumText.setVisibility( View.VISIBLE );
				}
			}

			View yearHeading = trackInfoView.findViewById( R.id.year_heading );
			View yearLines = trackInfoView.findViewById( R.id.year_line );
			TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
			if (trackInfoYear == null
					|| trackInfoYear.length() == 0)
			{
				if (yearHeading != null)
					yearHeading.setVisibility( View.GONE );
				if (yearLines != null)
					yearLines.setVisibility( View.GONE );
				if (yearText != null)
					yearText.setVisibility( View.GONE );
			} else
			{
				if (yearHeading != null)
					yearHeading.setVisibility( View.VISIBLE );
				if (yearLines != null)
					yearLines.setVisibility( View.VISIBLE );
				if (yearText != null)
				{
					yearText.setText( trackInfoYear );
					yearText.setVisibility( View.VISIBLE );
				}
			}

			View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
			View shoutcastLines = trackInfoView.findViewById( R.id.shoutcast_line );
			TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
			if (trackInfoShoutcast == null
					|| trackInfoShoutcast.length() == 0)
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility( View.GONE );
				if (shoutcastLines != null)
					shoutcastLines.setVisibility( View.GONE );
				if (shoutcastText != null)
					shoutcastText.setVisibility( View.GONE );
			} else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility( View.VISIBLE );
				if (shoutcastLines != null)
					shoutcastLines.setVisibility( View.VISIBLE );
				if (shoutcastText != null)
				{
					shoutcastText.setText( trackInfoShoutcast );
					shoutcastText.setVisibility( View.VISIBLE );
				}
			}

			View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
			View descriptionLines = trackInfoView.findViewById( R.id.description_line );
			TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
			if (trackInfoDescription == null
					|| trackInfoDescription.length() == 0)
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility( View.GONE );
				if (descriptionLines != null)
					descriptionLines.setVisibility( View.GONE );
				if (descriptionText != null)
					descriptionText.setVisibility( View.GONE );
			} else
			{
				if (descriptionHeading != null)
					descriptionHeading.setVisibility( View.VISIBLE );
				if (descriptionLines != null)
					descriptionLines.setVisibility( View.VISIBLE );
				if (descriptionText != null)
				{
					descriptionText.setText( trackInfoDescription );
					descriptionText.setVisibility( View.VISIBLE );

					// Restore the scroll position
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
					// The saved offset is applied by posting, after layout, because
					// ScrollView.scrollTo clamps to the content height and before measuring that
					// would leave it at the top.
					if (scrollView != null)
					{
						// Delay until after the layout is done
						scrollView.post( new Runnable() {
							@Override
							public void run()
							{
								scrollView.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			}
			break;
		}

		case 3: // Getting track info
		{
			// The fetch depends on the item: a live stream asks RemoteInfoTask for server details
			// unless its uri equals lastFailedUri, a local asset is read from its file descriptor
			// by AssetInfoTask, and any other item goes to ShoutcastInfoTask with its uri.
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.streamType.isLive())
				{
					// When the uri equals lastFailedUri, the remote fetch is skipped and the dialog
					// opens with empty server info.
					if (differsFromLastFailedUri( item.uri ))
					{
						// Fetch the stream's server information
						trackInfoItem = item;
						TrackFetchCallback callback = new TrackFetchCallback( this, item );
						RemoteInfoTask remoteTask = new RemoteInfoTask( callback );
						infoTask = remoteTask;
						remoteTask.execute( item.uri );
					} else
					{
						showTrackInfo( item, ShoutcastInfo.empty() );
					}
				}

				else
				{
					trackInfoItem = item;

					// Read the metadata of the file itself
					TrackMetadataCallback callback = new TrackMetadataCallback( this, item );
					if (item.isLocalAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask( callback );
						infoTask = assetTask;
						try
						{
							// Example: folder "sounds" and uri "a.mp3" open the asset
							// "sounds/a.mp3"; a null or empty folder opens the uri as given.
							String uri = item.uri;
							// Track filenames are relative to the playlist's
							// asset folder, if any
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals( folder ))
								uri = folder + "/" + uri;

							assetTask.execute( getAssets().openFd( uri ) );
						} catch (IOException e)
						{
							e.printStackTrace();

							// When the asset cannot be opened the fetch fields are cleared and
							// TrackInfoSuccessRunnable is posted for the same item instead of
							// running a task.
							infoTask = null;
							trackInfoItem = null;

							if ( uiHandler != null )
								uiHandler.post( new TrackInfoSuccessRunnable( this, item ) );
						}
					}

					else
					{
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask( callback );
						infoTask = shoutcastTask;
						shoutcastTask.execute( item.uri );
					}
				}
			} else
			{
				// With no item to fetch, TrackInfoErrorRunnable is posted instead.
				if ( uiHandler != null )
					uiHandler.post( new TrackInfoErrorRunnable( this ) );
			}
			break;
		}

		default:
		{
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Checkmarks follow the saved modes each time the menu opens: any mode other than
		// SEQUENTIAL checks shuffle on, and repeat falls back to the off item for a mode not
		// listed.
		MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.PlayMode shuffleMode = getShuffleMode();

				int subMenuItemId = -1;
				if (shuffleMode == Playlist.PlayMode.SEQUENTIAL)
				{
					subMenuItemId = R.id.shuffle_mode_off;
				} else
				{
					subMenuItemId = R.id.shuffle_mode_on;
				}

				// Set the correct shuffle menu item checkmark
				MenuItem subItem = submenu.findItem( subMenuItemId );
				if (subItem != null)
					subItem.setChecked( true );
			}
		}

		MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int subMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
				{
					subMenuItemId = R.id.repeat_mode_single;
					break;
				}

				case ALL_TRACKS:
				{
					subMenuItemId = R.id.repeat_mode_all;
					break;
				}

				default:
				{
					break;
				}
				}

				// Set the correct repeat menu item checkmark
				MenuItem subItem = submenu.findItem( subMenuItemId );
				if (subItem != null)
					subItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		// Codes 1 to 3 come from requestSavePermission and map to ringtone, notification and
		// alarm; the row comes from pendingPermissionTrack because the request code carries only
		// the type. A denial does nothing, and the pending values are cleared after every code,
		// including ones passed to the superclass.
		switch (requestCode)
		{
		case 1:
		{
			if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSystemSound( pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		}

		case 2:
		{
			if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSystemSound( pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
		}

		case 3:
		{
			if (grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSystemSound( pendingPermissionTrack, RingtoneManager.TYPE_ALARM );
			}
			break;
		}

		default:
		{
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}
		}

		// Clear the pending status
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists refresh on return: an EXPANDED status re-expands from
		// resources, a SAVED status reloads the file if it is at most a day old, and any other
		// status leaves the list as it is.
		if (playlistExpandable)
		{
			// Get a new ad for this page
			AdManager.refresh();

			PlaylistStatus status = Audio600694_PlaylistManager.getStatus( this );
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist( 24 * 60 * 60 * 1000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// trackInfoItem is saved only while a fetch is in progress; onCreate reads it back to mark
		// the restore.
		if (trackInfoItem != null)
		{
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );
		}

		outState.putString( "LastBad7Html", lastFailedUri );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The description's scroll offset is read from the view only while the dialog is showing;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", refreshProgressPending );
		outState.putBoolean( "NeedRefreshAction", refreshNeeded );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		// Bind to the audio service, if not bound already
		if (serviceBound == false && serviceBinding == false)
		{
			// The flag is set before bindService so a second onStart while the bind is pending
			// does not bind again; onStop clears it when it unbinds.
			serviceBinding = true;
			Intent intent = new Intent( "zenvilio.wos.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "zenvilio.wos.extra.PLAYER_TYPE", 0 );
			this.bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		// Bind to the cache service beside it
		if (cacheBound == false)
			this.bindService( new Intent( "zenvilio.wos.AudioCache.action.START", null, this, AudioCacheService.class ),
					cacheConnection, Context.BIND_AUTO_CREATE );

		// Register to receive audio state changed, position, etc. broadcasts
		if (audioServiceReceiver == null)
		{
			// Receivers are created and registered only when their field is null, and onStop
			// unregisters and nulls them, so each start registers each receiver once.
			IntentFilter filter = new IntentFilter( "zenvilio.wos.broadcast.STATE_CHANGED" );
			filter.addAction( "zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "zenvilio.wos.broadcast.POSITION_CHANGED" );
			filter.addAction( "zenvilio.wos.broadcast.TRACK_CHANGED" );
			filter.addAction( "zenvilio.wos.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		// Register to receive Set Ringtone status.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter( "zenvilio.wos.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "zenvilio.wos.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
		}

		// Register to receive broadcasts from the playlist manager.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter( "zenvilio.wos.Audio600694.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "zenvilio.wos.Audio600694.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "zenvilio.wos.Audio600694.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "zenvilio.wos.Audio600694.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "zenvilio.wos.Audio600694.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver( playlistReceiver, filter );
		}

		// On a first start, with audioService still null, this shows the idle state with no track
		// until onServiceConnected refreshes it.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Expandable playlists are written back on stop unless the manager reports it is already
		// saving or expanding.
		if (playlistExpandable)
		{
			if (Audio600694_PlaylistManager.isSavingOrExpanding( this ) == false)
			{
				savePlaylist();
			}
		}

		// An unfinished cache sync is cancelled; AsyncTask then calls onCancelled instead of
		// onPostExecute, so no redraw follows.
		if (cacheTask != null)
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}

		// The blinking time stops with the screen; onServiceConnected starts it again
		resetTimeBlink();

		// Unbind from audio service, or drop a bind still pending
		if (serviceBound == true || serviceBinding == true)
		{
			// unbindService is called even while the bind is still pending, withdrawing the
			// request; both flags reset so the next onStart binds again.
			this.unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbind from the cache service with it
		if (cacheBound == true)
		{
			this.unbindService( cacheConnection );
			cacheBound = false;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Null now-invalid references
		trackTitleView = null;
		// Cached views are dropped so later code looks them up again after the screen restarts.
		seekBar = null;

		// Also clears refreshProgressPending, so a progress request made before stopping is not
		// shown when the menu is rebuilt.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady( int color, int textColor )
	{
		// -1 means no swatch color; the text color is still applied.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById( R.id.music_controls );
			if (musicControls != null)
				musicControls.setBackgroundColor( toolbarColor );
		}

		applyThemeColors( textColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName( int ringtoneType )
	{
		String soundType = null;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			soundType = getString( R.string.ringtone );
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			soundType = getString( R.string.notification_sound );
			break;

		case RingtoneManager.TYPE_ALARM:
			soundType = getString( R.string.alarm_sound );
			break;

		default:
			throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}

		return soundType;
	}

	/**
	 * statusText is written even when the view is missing, so the text survives into
	 * onSaveInstanceState and onCreate shows it after recreation. The view is cached and looked up
	 * again after onStop or playTrackAt clears it.
	 */
	private void setTrackTitle( String text )
	{
		this.statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById( R.id.track_title );
		if (trackTitleView != null)
			trackTitleView.setText( text );
	}

	private void applyThemeColors(int toolbarTextColor)
	{
		// Without a given text color, take it from the toolbar theme
		int themeId;
		// -1 means no text color was given, so defaultTint comes from the toolbar theme when one
		// resolves and otherwise keeps its previous value.
		if (toolbarTextColor == -1)
		{
			themeId = ThemeUtils.resolveThemeRef( this, R.attr.toolbar_theme );
			if (themeId != 0)
			{
				defaultTint = ThemeUtils.colorOf( ThemeUtils.themeFor( this, themeId ) );
			}
		}
		else
		{
			defaultTint = toolbarTextColor;
		}
		
		activeTint = defaultTint;
		
		// Derive the indicator tint from the toolbar theme
		themeId = ThemeUtils.resolveThemeRef( this, R.attr.toolbar_theme );
		// activeTint starts equal to defaultTint and is replaced by ThemeUtils.tintOf only when
		// the toolbar theme resolves.
		if (themeId != 0)
		{
			activeTint = ThemeUtils.tintOf( ThemeUtils.themeFor( this, themeId ), defaultTint );
		}

		// Transport buttons and time labels take defaultTint; the shuffle and repeat indicators
		// take activeTint here, and their update methods may switch it afterwards.
		ImageView indicator = (ImageView)findViewById( R.id.play );
		if (indicator != null)
			indicator.setColorFilter( this.defaultTint, PorterDuff.Mode.SRC_IN );

		indicator = (ImageView)findViewById( R.id.pause );
		if (indicator != null)
			indicator.setColorFilter( this.defaultTint, PorterDuff.Mode.SRC_IN );

		TextView trackTitle = (TextView)findViewById( R.id.track_title );
		if (trackTitle != null)
			trackTitle.setTextColor( this.defaultTint );

		TextView timeCurrent = (TextView)findViewById( R.id.time_current );
		if (timeCurrent != null)
			timeCurrent.setTextColor( this.defaultTint );

		indicator = (ImageView)findViewById( R.id.prev );
		if (indicator != null)
			indicator.setColorFilter( this.defaultTint, PorterDuff.Mode.SRC_IN );

		indicator = (ImageView)findViewById( R.id.next );
		if (indicator != null)
			indicator.setColorFilter( this.defaultTint, PorterDuff.Mode.SRC_IN );

		indicator = (ImageView)findViewById( R.id.indicator_shuffle );
		if (indicator != null)
			indicator.setColorFilter( this.activeTint, PorterDuff.Mode.SRC_IN );

		indicator = (ImageView)findViewById( R.id.indicator_repeat );
		if (indicator != null)
			indicator.setColorFilter( this.activeTint, PorterDuff.Mode.SRC_IN );

		trackTitle = (TextView)findViewById( R.id.time_total );
		if (trackTitle != null)
			trackTitle.setTextColor( this.defaultTint );
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays, which travel as extras,
	 * and to save it to Audio600694_playlist.json. The manager's current playlist is first set to
	 * one built without the arrays but carrying the key, source, current modes and class-name id;
	 * the EXPANDED or ERROR broadcast ends the progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "zenvilio.wos.Audio600694.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio600694_PlaylistManager.class );

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.key = "Audio600694/playlist_1041745_798737_600694";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();

		Audio600694_PlaylistManager.setCurrentPlaylist( builder.build() );

		intent.putExtra( "zenvilio.wos.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600694_track_files );
		intent.putExtra( "zenvilio.wos.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600694_track_titles );
		intent.putExtra( "zenvilio.wos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600694_track_descriptions );
		intent.putExtra( "zenvilio.wos.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600694_track_types );
		intent.putExtra( "zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio600694_playlist.json" );
		intent.putExtra( "zenvilio.wos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		this.startService( intent );
		// Show the progress bar
		showRefreshProgress();
	}

	/**
	 * A stored value wins: because getString falls back to the SEQUENTIAL name, mode is non-null
	 * whenever the preferences object exists, so the playlist and service fallbacks apply only if
	 * getPrefs returns null. A stored string that is not a constant name makes valueOf throw.
	 */
	private Playlist.PlayMode getShuffleMode()
	{
		// Saved preference first, then the playlist, then the service
		Playlist.PlayMode mode = null;
		SharedPreferences prefs = getPrefs();

		String modeString = null;
		if (prefs != null)
		{
			modeString = prefs.getString( "PLAYLIST_MODE",
					Playlist.PlayMode.SEQUENTIAL.name() );
			mode = Playlist.PlayMode.valueOf( modeString );
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.playMode;
			else if (audioService != null)
				mode = audioService.getPlayMode();
			else
				mode = Playlist.PlayMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the stored default; with nothing saved the result
	 * is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Saved preference first, then the playlist, then the service
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		String modeString = null;
		if (prefs != null)
		{
			modeString = prefs.getString( "REPEAT_MODE",
					Playlist.RepeatMode.OFF.name() );
			mode = Playlist.RepeatMode.valueOf( modeString );
		}

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Collapsing the refresh item's action view ends the progress display; the pending flag is
	 * cleared so a menu created later does not show it again.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		refreshProgressPending = false;
	}

	/**
	 * True only when both exist and the service's playlist matches the activity's. Receivers, the
	 * play/pause buttons and the seek bar use this to ignore playback of other playlists.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return ( audioService != null
				&& playlist != null && playlist.matches( audioService.getPlaylist() ) );
	}

	/**
	 * Asks the cache service for the on-disk path of the stored filePath; false when the service
	 * is missing, the path is null or empty, or no file exists there.
	 */
	private boolean isCachedFileAvailable( String filePath )
	{
		return cacheService != null && filePath != null && filePath.length() > 0
				&& new File( cacheService.getFilePath( filePath ) ).exists();
	}

	/**
	 * maxAge is the oldest saved file the manager may accept; PlaylistManagerReceiver handles the
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
	 */
	private void loadPlaylist(long maxAge)
	{
		final Intent intent = new Intent( "zenvilio.wos.Audio600694.PlaylistManager.action.LOAD", null,
				this, Audio600694_PlaylistManager.class );

		intent.putExtra( "zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio600694_playlist.json" );

		// Maximum age a saved playlist may have to be used
		intent.putExtra( "zenvilio.wos.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		this.startService( intent );
	}

	/**
	 * Selects the row first, so without a service the tap still moves the selection. With a
	 * service, the activity playlist is handed over and a play intent for the index is started; if
	 * the binding is gone the same intent is used to bind again, otherwise the UI is refreshed
	 * right away because no connection callback will do it.
	 */
	private void playTrackAt( int trackIndex )
	{
		if (playlist != null)
			playlist.setCurrentIndex( trackIndex );

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		// The adapter's item only gates playback; a null adapter or a null item means the service
		// is not called.
		AudioItem selectedItem = ( adapter == null ? null : (AudioItem)adapter.getItem( trackIndex ) );
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoStart( false );

			// Start playing
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "zenvilio.wos.extra.TRACK_INDEX", trackIndex );
			this.startService( intent );

			trackTitleView = null;

			if (serviceBound == false)
			{
				serviceBinding = true;
				this.bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
			} else
			{
				// If already bound, we must update the status manually.
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Stops the blinker and restores the time label; does nothing until setCurrentTimeText has
	 * looked the label up once.
	 */
	void resetTimeBlink()
	{
		if (null != blinkTimer && null != currentTimeView)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Records the type code and row as pending. Without storage permission it shows a rationale
	 * dialog when Android asks for one, or requests directly, and the result arrives in
	 * onRequestPermissionsResult under the same code. With permission already granted it sets the
	 * sound immediately and clears the pending values.
	 */
	private void requestSavePermission( int requestCode, final int trackIndex )
	{
		pendingRequestCode = requestCode;
		pendingPermissionTrack = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
			if (shouldShow)
			{
				// Show permission rationale
				String requestMessage = getString(
						R.string.file_save_permission_request );
				showConfirmDialog(
						requestMessage,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialogInterface, int which )
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(
											Audio600694.this,
											new String[] {
													Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode );
									break;
								}

								// Any button other than the positive one abandons the request and
								// clears the pending values.
								default:
									// fall through
								case DialogInterface.BUTTON_NEGATIVE:
								{
									// Do not request the permission
									pendingRequestCode = -1;
									pendingPermissionTrack = -1;
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog )
							{
								// Do not request the permission
								pendingRequestCode = -1;
								pendingPermissionTrack = -1;
							}
						} );
				return;
			}

			ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode );
			return;
		}

		// Permission has already been granted
		switch (requestCode)
		{
		case 1:
			setAsSystemSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
			break;

		case 2:
			setAsSystemSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
			break;

		case 3:
			setAsSystemSound( trackIndex, RingtoneManager.TYPE_ALARM );
			break;

		default:
			break;
		}

		// Clear the pending status
		pendingRequestCode = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Records the pending request and offers to open the system page for changing settings for
	 * this package; the result comes to onActivityResult as request 50, and declining or
	 * cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission( int requestCode, int trackIndex )
	{
		pendingRequestCode = requestCode;
		pendingPermissionTrack = trackIndex;
		// Ask the user to allow writing system settings
		String requestMessage = getString( R.string.write_settings_permission_request );
		showConfirmDialog(
				requestMessage,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialogInterface, int which )
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							// The package uri makes the settings page open on this app's entry.
							intent.setData( Uri.parse( "package:zenvilio.wos" ) );

							startActivityForResult( intent, 50 );
							break;
						}

						default:
							// fall through
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestCode = -1;
							pendingPermissionTrack = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingRequestCode = -1;
						pendingPermissionTrack = -1;
					}
				} );
	}

	/**
	 * The first fully visible row, or 0 when none is, is stored as listIndex and later restored by
	 * updatePlaylistView; the playback state name and current index are added when a playlist
	 * exists. commit writes synchronously before returning.
	 */
	private void savePlaybackState()
	{
		if (playlistLayoutManager != null)
		{
			// Save the current scroll position
			int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if (prefs != null)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null)
				{
					prefEditor.putInt( "listIndex", listIndex );
					if (playlist != null)
					{
						prefEditor.putString( "playerState", playlist.playbackState.name() );
						prefEditor.putInt( "currentTrack", playlist.currentIndex() );
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * The manager reads the playlist from its static holder, so it is set before the service is
	 * started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "zenvilio.wos.Audio600694.PlaylistManager.action.SAVE", null, this,
				Audio600694_PlaylistManager.class );

		intent.putExtra( "zenvilio.wos.PlaylistManager.extra.FILENAME",
				"Audio600694_playlist.json" );

		Audio600694_PlaylistManager.setCurrentPlaylist( playlist );
		this.startService( intent );
	}

	/**
	 * Looks the view up on first use and reuses the cached one afterwards; onStop does not clear
	 * this cache.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById( R.id.time_current );

		if (currentTimeView != null)
			currentTimeView.setText( text );
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById( R.id.time_total );

		if (totalTimeView != null)
			totalTimeView.setText( text );
	}

	/**
	 * Applies the mode to the service and the activity playlist, redraws the indicator and stores
	 * the name under "REPEAT_MODE" so getRepeatMode returns it next time. A null or empty toast
	 * text, as the options menu passes, shows nothing.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText )
	{
		// Set the mode in the service and activity playlists
		if (audioService != null)
			audioService.setRepeatMode( repeatMode );
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator( repeatMode );

		// Save it
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString( "REPEAT_MODE",
						repeatMode.name() );
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast( toastText );
	}

	/**
	 * The activity playlist is reshuffled on every switch to SHUFFLE. The service playlist is
	 * shuffled separately only when there is no activity playlist or sameContentAs reports
	 * different content from it. The choice is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode( Playlist.PlayMode playMode, String toastText )
	{
		// Set the mode in the activity and service playlists
		if (playlist != null)
		{
			playlist.playMode = playMode;

			if (playMode == Playlist.PlayMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.playMode = playMode;

			if (playMode == Playlist.PlayMode.SHUFFLE)
			{
				if (playlist != null)
				{
					// Only shuffle if the service playlist differs from the
					// activity playlist
					if (servicePlaylist.sameContentAs( playlist ) == false)
						servicePlaylist.shuffle();
				} else
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator( playMode );

		// Save it
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString( "PLAYLIST_MODE",
						playMode.name() );
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast( toastText );
	}

	// Points the service at the given playlist, keeping the service's current
	// track selected when both playlists hold the same tracks
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		// Callers pass the playlist field itself, so isSame compares the service list with the new
		// one. When they differ and do not match, the method returns without touching the service.
		// Otherwise the track index is carried over: the service list's current index if it points
		// at the service's current item, else that item's position in the new list, else its uri's
		// position. For example, service item "b" at index 1 and "b" at index 3 in the new list
		// makes index 3 current.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.reseed();
				if (serviceList.isSame( playlist ) == false)
				{
					if (serviceList.matches( newPlaylist ) == false)
						return;

					int itemIndex = serviceList.currentIndex();
					if (itemIndex == -1
							|| AudioItem.sameItem( serviceList.itemAt( itemIndex ), audioService.getCurrentItem() ) == false)
					{
						// Look up the service's current item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							itemIndex = newPlaylist.indexOf( currentItem );
							if (itemIndex == -1)
							{
								// Files may have moved; match by uri instead.
								itemIndex = newPlaylist.indexOf( currentItem.uri );
							}
						}
						else
						{
							itemIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex( itemIndex ) == true)
						newPlaylist.setCurrentIndex( itemIndex );
				}
				// The service's playback state is copied into the new playlist before the service
				// is pointed at it with startIndex reset.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist( newPlaylist );
			audioService.startIndex = 0;
		}
	}

	/**
	 * May be called from an info task's callback; the fetch fields are cleared at once and all UI
	 * work is posted to uiHandler. With no info or the empty sentinel only the item title and
	 * description appear; otherwise the server description follows the title after a blank line,
	 * and the server section lists status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are left empty.
	 */
	void showTrackInfo( final AudioItem item, final ShoutcastInfo info )
	{
		infoTask = null;
		trackInfoItem = null;

		final Handler handler = uiHandler;
		if (handler != null)
		{
			handler.post( new Runnable() {
				@Override
				public void run()
				{
					// Get rid of the "Getting track info" dialog
					removeDialog( 3 );
					
					String title, artist, album, year, shoutcast;

					if (info == null || info == ShoutcastInfo.empty())
					{
						title = item.title;
						shoutcast = "";
					} else
					{
						String descriptionSeparator = System.getProperty( "line.separator" );

						String description = info.getDescription();

						if (description.length() > 0)
							title = item.title + descriptionSeparator + descriptionSeparator + description;
						else
							title = item.title;

						// Any non-zero online value counts as online.
						shoutcast = getString( info.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline )
								+ descriptionSeparator
								+ getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners )
								+ descriptionSeparator
								+ getString( R.string.metadata_peak_listeners, info.peakListeners )
								+ descriptionSeparator
								+ getString( R.string.metadata_max_listeners, info.maxListeners )
								+ descriptionSeparator
								+ getString( R.string.metadata_bitrate, info.bitrate );
					}

					artist = "";
					album = "";
					year = "";

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog( 2 );

					differsFromLastFailedUri( item.uri );
				}
			} );
		}
	}
	
	/** A new track's info is shown from the top. */
	void updateTrackDisplay()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * False for a null uri, so an item without one never reaches RemoteInfoTask.
	 */
	private boolean differsFromLastFailedUri( String uri )
	{
		return uri != null && !uri.equals( lastFailedUri );
	}

	/** Syncs the rows' cache state with the player; a run still going is cancelled, so one runs at a time. */
	private void startCacheSync()
	{
		if (cacheTask != null)
			cacheTask.cancel( true );
		cacheTask = new PlaylistCacheTask();
		// owner is set before execute because doInBackground and onPostExecute read everything
		// through it.
		cacheTask.owner = this;
		cacheTask.execute();
	}

	// Updates the cache state of the playlist items
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync; the playlist, both services and their state are read through it
		 * from a worker thread.
		 */
		Audio600694 owner;

		@Override
		protected final Object doInBackground( Object[ ] params )
		{
			// Becomes true when any cache item changed, telling onPostExecute to redraw the list.
			boolean updateFlag = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isDownloadEnabled();

				// If connected to the audio service
				if (owner.audioService != null)
				{
					// When the service is on another playlist, currentItem is AudioItem.none(), so
					// no row counts as now playing.
					boolean isPlayingCurrentPlaylist = owner.playlist.matches( owner.audioService.getPlaylist() );

					// The currently playing item, or none if this playlist is
					// not playing
					AudioItem currentItem = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.none();

					int length = owner.playlist.size();
					// Stops early once cancelled, leaving the remaining rows for the next sync.
					for (int i = 0; i < length && isCancelled() == false; i++)
					{
						AudioItem item = owner.playlist.itemAt( i );
						if (item != null)
						{
							String cacheUri = item.uri;
							boolean nowPlaying = item.matches( currentItem );

							if ( owner.cacheService.isAvailable( cacheUri ) )
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem( cacheUri );
								// A flagged item keeps its flag only while caching is enabled and
								// its file exists; an unflagged DOWNLOADED item gets the flag when
								// both hold and otherwise falls back to NONE. Each of these
								// changes marks the list for redraw, while a flagged item that
								// stays flagged does not.
								if (cacheItem.flagged == true)
								{
									// Remove the flag if caching is disabled or
									// the file no longer exists.
									if (!( cacheEnabled && owner.isCachedFileAvailable( cacheItem.filePath ) ))
									{
										owner.cacheService.setItemFlag( cacheUri, false );
										updateFlag = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && owner.isCachedFileAvailable( cacheItem.filePath ))
									{
										owner.cacheService.setItemFlag( cacheUri, true );
									} else
									{
										owner.cacheService.setItemStatus( cacheUri, CacheItem.CacheState.NONE );
									}
									updateFlag = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Start queued downloads if downloading is
								// enabled
								if (downloadEnabled == true
										&& state == CacheItem.CacheState.QUEUED)
								{
									// QUEUED items are downloaded only when downloading is enabled
									// and the item is playable and not live; starting a download
									// does not mark the list for redraw.
									if (item.isPlayable() && !item.streamType.isLive())
									{
										owner.cacheService.downloadFile( item.uri );
									}
								}

								// Items marked playing that are not playing
								// now are stopped
								else if ( ( state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING )
										&& ( isPlayingCurrentPlaylist == false
												|| nowPlaying == false ) )
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item becomes STOPPED.
									owner.cacheService.setItemStatus( cacheUri, CacheItem.CacheState.STOPPED );
									updateFlag = true;
								}
							}

							// Mirror the service state on the current item
							if ( isPlayingCurrentPlaylist == true
									&& nowPlaying == true )
							{
								// The current row mirrors the service: STREAMING or PLAYING while
								// playing, PAUSED while paused; any other service state leaves the
								// row unchanged.
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
									owner.cacheService.setItemStatus( cacheUri, newState );
									updateFlag = true;
								}

								else if (owner.audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
									owner.cacheService.setItemStatus( cacheUri, newState );
									updateFlag = true;
								}
							}
						}
					}
				}

				else
				{
					// Without an audio service only the flag and DOWNLOADED reconciliation runs;
					// rows marked playing are left as they are.
					int count = owner.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++)
					{
						AudioItem item = owner.playlist.itemAt( i );
						if (item != null)
						{
							String cacheUri = item.uri;

							if ( owner.cacheService.isAvailable( cacheUri ) )
							{
								CacheItem cacheItem = owner.cacheService.getCacheItem( cacheUri );
								if (cacheItem.flagged == true)
								{
									// Remove the flag if caching is disabled or
									// the file no longer exists.
									if (!( cacheEnabled && owner.isCachedFileAvailable( cacheItem.filePath ) ))
									{
										owner.cacheService.setItemFlag( cacheUri, false );
										updateFlag = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && owner.isCachedFileAvailable( cacheItem.filePath ))
									{
										owner.cacheService.setItemFlag( cacheUri, true );
									} else
									{
										owner.cacheService.setItemStatus( cacheUri, CacheItem.CacheState.NONE );
									}

									updateFlag = true;
								}
							}
						}
					}
				}
			}

			return updateFlag;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			// The Boolean from doInBackground; the isCancelled check keeps a cancelled task from
			// redrawing.
			Boolean updateFlag = (Boolean)result;
			if (isCancelled() == false)
			{
				// Update the views if anything changed
				if (updateFlag && owner.playlistView != null)
				{
					RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use with this activity as context and both listeners, and
	 * afterwards only swaps its playlist; then restarts the cache sync, scrolls to the saved
	 * listIndex and settles any pending autoplay.
	 */
	void updatePlaylistView()
	{
		if (playlistView == null)
			return;

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio600694 ) );
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist( playlist );
		}
		startCacheSync();

		// Restore the saved scroll position
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if (prefs != null)
		{
			int listIndex = prefs.getInt( "listIndex", 0 );
			if (playlistLayoutManager != null)
				playlistLayoutManager.scrollToPosition( listIndex );
		}

		if (playlist != null && audioService != null)
		{
			// Autoplay fires when the service is stopped, or paused on a different playlist,
			// because && binds tighter than ||. A service paused on this playlist stays paused and
			// a playing one is not interrupted. autoPlayTrack is cleared either way, so it is
			// tried once.
			if (autoPlayTrack >= 0)
			{
				boolean matches = playlist.matches( audioService.getPlaylist() );
				if (audioService.isStopped() || audioService.isPaused() && !matches)
					playTrackAt( autoPlayTrack );
				autoPlayTrack = -1;
			} else
			{
				// Without a pending generic request the method returns here, leaving
				// autoPlayPending unchanged.
				if (autoPlayPending == false)
					return;
				boolean matches = playlist.matches( audioService.getPlaylist() );
				if (audioService.isStopped() || audioService.isPaused() && !matches)
					playTrackAt( 0 );
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Re-finds the seek bar each time, since onStop nulls the cached one. When the service plays
	 * this playlist with a track, the bar's max becomes the duration and progress, time and total
	 * follow the service, and the title is refreshed only when missing or reading no track.
	 * Otherwise the bar is disabled, the labels reset to 0:00 and the title shows no track.
	 */
	private void refreshPlaybackUi()
	{
		SeekBar seekBar = (SeekBar)findViewById( R.id.seekbar );

		this.seekBar = seekBar;

		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist() == true)
			{
				seekBar.setEnabled( true );
				if (audioService.hasTrack())
				{
					// Max and progress both come from the service, so the filled part is position
					// over duration; position 30,000 of duration 120,000 fills a quarter.
					seekBar.setMax( audioService.getDuration() );

					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals( getString( R.string.no_track ) ))
					{
						setTrackTitle( audioService.getTitle() );
					}

					// Update the seek bar current time.
					int position = audioService.getPosition();
					String currentString = "0:00";

					if (position != -1)
					{
						seekBar.setProgress( position );
						currentString = TimeFormat.format( position );

					} else
					{
						seekBar.setProgress( 0 );
					}

					setCurrentTimeText( currentString );

					// Update the duration
					int duration = audioService.getDuration();
					String durString = "0:00";

					// -1 means no known duration and leaves the total at 0:00.
					if (duration != -1)
					{
						durString = TimeFormat.format( duration );

					}

					setTotalTimeText( durString );

					// While playing, update the progress every second
					if (audioService.isPlaying())
					{
						// Starts the progressRunnable chain, which keeps posting itself while the
						// service plays.
						seekBar.postDelayed( progressRunnable, 1000L );
					}
				}

				else
				{
					seekBar.setProgress( 0 );
				}

				// Seek when the user drags the seek bar
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						// Only drags by the user act: they seek when the service is on this
						// playlist, and move the time label in either case; progress set by code
						// is ignored through fromUser.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist() == true)
							{
								audioService.seekTo( progress );
							}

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
			} else
			{
				// The service is not playing this playlist
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );

				updatePlayPauseButtons( false );

				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );

				resetTimeBlink();

				// Update the playlist view so the loading/playing/paused
				// indicator will refresh
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Expands the refresh item's action view as progress; before onCreateOptionsMenu has found the
	 * item the request is remembered in refreshProgressPending.
	 */
	private void showRefreshProgress()
	{
		// Without a menu item yet, remember to show the progress later
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
			refreshProgressPending = false;
		} else
			refreshProgressPending = true;
	}
	
	private void updatePlayPauseButtons( boolean playing )
	{
		// The pause button shows only when playing is passed and the service is on this playlist;
		// otherwise the play button shows. Once both views exist exactly one of them is visible.
		boolean isPlaying = playing == true && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById( R.id.play );

		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById( R.id.pause );

		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	private void showConfirmDialog( String requestMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener )
	{
		// Both buttons share one click listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder( this )
				.setMessage( requestMessage ).setPositiveButton( android.R.string.ok, onClickListener )
				.setNegativeButton( android.R.string.cancel, onClickListener )
				.setOnCancelListener( onCancelListener )
				.create().show();

	}

	private void showToast( final String message )
	{
		if (message != null && message.length() > 0)
		{
			// One toast is created lazily and reused; setText replaces its message and show
			// displays it again.
			if (this.statusToast == null)
				this.statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

			if (this.statusToast != null)
			{
				this.statusToast.setText( message );
				this.statusToast.show();
			}
		}
	}

	/**
	 * OFF uses the plain repeat icon with activeTint, ONE_TRACK the repeat-one icon with
	 * defaultTint, ALL_TRACKS the plain icon with defaultTint; any other value gets the OFF look.
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatIndicator = (ImageView)findViewById( R.id.indicator_repeat );
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
			{
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				repeatIndicator.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
				break;
			}

			case ONE_TRACK:
			{
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				repeatIndicator.setColorFilter( defaultTint, PorterDuff.Mode.SRC_IN );
				break;
			}

			case ALL_TRACKS:
			{
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				
				int color = ThemeUtils.resolveColor( this, R.attr.colorPrimary );
				repeatIndicator.setColorFilter( color );
				repeatIndicator.setColorFilter( defaultTint, PorterDuff.Mode.SRC_IN );
				break;
			}

			default:
			{
				repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				repeatIndicator.setColorFilter( activeTint, PorterDuff.Mode.SRC_IN );
				break;
			}
			}
		}
	}

	/**
	 * SEQUENTIAL sets the shuffle icon with activeTint; SHUFFLE keeps whatever drawable the button
	 * has and applies defaultTint.
	 */
	private void updateShuffleIndicator( Playlist.PlayMode playMode )
	{
		ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if (shuffleButton != null)
		{
			int indicatorColor;

			switch (playMode)
			{
			case SEQUENTIAL:
			{
				shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicatorColor = activeTint;
				break;
			}
			case SHUFFLE:
			{
				indicatorColor = defaultTint;
				break;
			}
			default:
			{
				shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicatorColor = activeTint;
				break;
			}
			}

			shuffleButton.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
		}
	}
}
