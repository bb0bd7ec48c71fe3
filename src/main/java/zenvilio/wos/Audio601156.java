package zenvilio.wos;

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

public class Audio601156 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {

	private static boolean debugEnabled = true;
	/**
	 * One helper for every instance of the screen; isParentReachable asks it with "material".
	 */
	private static AndromoActivity.ActivityHelper parentCheck = new AndromoActivity.ActivityHelper();
	/**
	 * Last swatch color from onToolbarSwatchReady, painted as the music_controls background.
	 */
	private int toolbarColor;
	/**
	 * The text last given to setTitleText, kept even while the title view is missing. It is saved
	 * as StatusText, and a value equal to the no_track string lets refreshPlayerControls overwrite
	 * the title with the service's.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy, so it outlives the
	 * binding after onStop; most uses check it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache connection until onStop; onStart binds again only while it is false.
	 */
	private boolean cacheServiceBound;
	/**
	 * Read by CacheSyncTask on its worker thread as well as on the UI thread.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The run started by startCacheSync, cancelled when a newer one starts and in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root of the info dialog's layout, inflated in onCreateDialog(2); onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is saved only while the dialog shows, restored by a
	 * posted scrollTo, and set to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * Texts of the info dialog's sections. A null or empty one hides its heading, line and text,
	 * and all of them survive recreation through the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched, or is due to be once dialog 3 is prepared; saved as
	 * GettingTrackInfo so a recreated screen starts the fetch again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, cancelled with interruption when the progress dialog is cancelled or
	 * the screen is destroyed.
	 */
	InfoFetchTask trackInfoTask;
	/**
	 * Compared with a live stream's uri before its info is fetched, and saved as LastBad7Html;
	 * volatile makes each write visible to reads on any thread.
	 */
	volatile String lastFailedUri;
	/**
	 * True when the track resource arrays call for Audio601156_PlaylistManager; the playlist then
	 * goes through its load, expand and save intents, and the refresh action is offered.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When set, track 0 plays once both playlist and service are present; it is cleared after the
	 * first try.
	 */
	private boolean autoPlayFirst;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item whose action view serves as the spinner; null before the menu is built
	 * or when there is no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can
	 * start it.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
	 * fills the dialog only while it holds.
	 */
	boolean showingTrackInfo;
	/**
	 * The screen's playlist. When the service already holds a matching list, this field is pointed
	 * at the service's object, so both sides see one current index.
	 */
	private Playlist playlist;
	private AudioServiceLink serviceLink;
	/**
	 * These views are found lazily by id; seekBar and titleView are dropped in onStop and found
	 * again later.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from ColorUtils.appIconFor; share texts fall back to the app name
	 * derived from it.
	 */
	int defaultColor = -1;
	/**
	 * Pending sound request kept across the permission dialogs: type 1 ringtone, 2 notification, 3
	 * alarm, plus the row index; -1 in both means none.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences.getPlayerType in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and reused after.
	 */
	private Toast toast = null;
	/**
	 * Starting tints that applyTheme replaces in onCreate and again when the toolbar swatch is
	 * ready; primary goes on the controls, secondary on the shuffle and repeat indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks; bindingService is set when a bind is
	 * requested, so onStart does not bind twice and onStop unbinds even a pending connection.
	 */
	private boolean serviceBound = false;
	private boolean bindingService = false;
	/**
	 * Switches for the context menu entries and the share action; onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Phase of the blink: true while the current time label is hidden.
	 */
	private boolean timeHidden = false;
	/**
	 * Made on the thread that builds the activity, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 for none; onServiceConnected or
	 * refreshList plays it once and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * When the playback service connects, the screen adopts the service's playlist object if it
	 * holds the same list, or gives the service this one if it holds none, and then plays any
	 * track asked for at launch.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// audioService can still come out null here, which is why the steps below test it.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Controls are refreshed first so the seek bar, times and title reflect whatever the
			// service is already doing.
			refreshPlayerControls();
			// A paused track of this playlist makes the current time blink, as a Paused broadcast
			// would.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding another non-empty list keeps it; only a matching one is
				// adopted.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						// From here on the screen and the adapter share the service's object, so
						// the service's current track shows in the rows.
						playlist = servicePlaylist;
						// startIndex 0 and autoStart false keep the service from starting playback
						// on its own after the handover.
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else
				{
					// The service had no tracks, so it receives this playlist without starting.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// A launch-requested track wins over autoPlayFirst; both are cleared so neither
				// plays twice.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else
				if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// The indicators are drawn from the stored modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * Connection to the cache service; CacheSyncTask does no work until cacheService is set here.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			// The cache service is pointed at audio_cache.dat and given the screen-named file
			// through mergeAndDelete before any sync reads it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio601156_cache.dat");
			// The rows' cache state is synced once the cache service is there.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// serviceLink is dropped along with the cache link.
			serviceLink = null;
		}

	};

	// Toggles the current time label to make it blink while paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run()
		{
			// Before the label has been looked up, ticks do nothing.
			if (currentTimeView != null)
			{
				if (timeHidden)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				} else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each tick flips the phase, so the label alternates between shown and hidden.
				timeHidden = !timeHidden;
			}
		}

	});

	/**
	 * Polls the service position once a second. It reposts itself only while the service reports
	 * isPlaying, so after a pause or stop the polling ends until refreshPlayerControls starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 goes to the bar as it is, while the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					} else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Builds the listening-to text: the title, then whichever of artist, album and year are
	 * present in brackets, then the uri when isRemote. For example, title Song, artist Ann
	 * and album Live give "Song (Ann, Live)". Without a title the uri alone is used.
	 */
	private String buildShareText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.detail1;
				String album = item.detail2;
				String year = item.detail3;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only present fields appear, joined by comma and space: with just a year 1999 the
				// text is "Song (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					} else
					if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					} else
					if (hasYear)
					{
						details = details + year;
					}
					title = details + ")";
				}
				// For a remote item the uri follows after a space; other items give the title
				// alone.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// Whatever was built, even an empty string, is formatted into the listening_to string
		// resource.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets a track as sound once external storage writing is allowed. requestType 1, 2 or 3 picks
	 * ringtone, notification or alarm and doubles as the permission request code, so
	 * onRequestPermissionsResult can map the answer back; both arguments are parked in fields for
	 * the dialog listeners and that callback.
	 */
	private void setSoundWithStoragePermission(int requestType, int trackIndex)
	{
		permissionRequestType = requestType;
		permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, the user sees one first; only the positive
			// button goes on to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						// Any other button than the positive one, like cancelling, drops the
						// pending request.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio601156.this,
								new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
							return;

						default:
							permissionRequestType = -1;
							permissionTrackIndex = -1;
							return;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}

				});
				return;
			}
			// No rationale needed: the system prompt comes straight away, and
			// onRequestPermissionsResult continues the request.
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}
		// Already granted: the type becomes a RingtoneManager type, for example 2 becomes
		// TYPE_NOTIFICATION, and an unknown type does nothing.
		switch (requestType)
		{
		case 1:
			setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		// The request is complete, so the parked values are cleared.
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, with maxAge as its
	 * MAX_AGE_MILLISECS limit; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("zenvilio.wos.Audio601156.PlaylistManager.action.LOAD", null, this,
			Audio601156_PlaylistManager.class);
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio601156_playlist.json");
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the info fields for a stream from its ShoutcastInfo.
	 */
	private void applyShoutcastMetadata(AudioItem item, ShoutcastInfo metadata)
	{
		String text;
		// The check against ShoutcastInfo.empty() compares references, so only that very object
		// counts as empty; any other non-null value yields the status block.
		if (metadata != null && metadata != ShoutcastInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			// With a station description, the title is followed by two line separators and then
			// the description.
			trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + separator + separator + metadata.getDescription() : item.title;
			// Five lines: online or offline, current and unique listeners, peak listeners, maximum
			// listeners, and bitrate, each from its string resource.
			text = new StringBuilder()
				.append(getString(metadata.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
					metadata.uniqueListeners)).append(separator)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
				.append(separator)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
				.append(separator)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else
		{
			trackInfoTitle = item.title;
			text = "";
		}
		trackInfoShoutcast = text;
		// Streams carry no artist, album or year, so these are emptied and their sections hide.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows fetched stream info. The fetch state is cleared at once on the caller's thread, while
	 * the dialog work is posted to the handler so it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {

				@Override
				public final void run()
				{
					// removeDialog discards the progress dialog rather than hiding it, so it is
					// not restored with the screen.
					removeDialog(3);
					applyShoutcastMetadata(item, metadata);
					// New info starts at the top, and showingTrackInfo is set before showDialog
					// because onPrepareDialog fills the view only when it is true.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastFailedUri(item.uri);
				}

			});
		}
	}

	/**
	 * Sequential shows the shuffle icon in the secondary tint; shuffle keeps the current icon and
	 * uses the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.PlayMode playMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (playMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = primaryColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's, stores it, and shows message
	 * when it is non-empty.
	 */
	private void setShuffleMode(Playlist.PlayMode playMode, String message)
	{
		if (playlist != null)
		{
			playlist.playMode = playMode;
			if (playMode == Playlist.PlayMode.SHUFFLE)
			{
				// Turning shuffle on reorders now; going back to sequential only changes the mode.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		} else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.playMode = playMode;
			// The service list is shuffled only when sameContentAs says it differs from this one,
			// or there is no local list, since this one was shuffled just above.
			if (playMode == Playlist.PlayMode.SHUFFLE && (playlist != null ? !servicePlaylist.sameContentAs(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored in getPrefs under PLAYLIST_MODE, where getShuffleMode reads it back;
				// commit writes synchronously.
				editor.putString("PLAYLIST_MODE", playMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF uses the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
	 * the repeat icon, both in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (repeatMode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and this playlist, stores it under REPEAT_MODE and
	 * shows message when non-empty; a null message, as the options menu passes, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share listener, so it tells them apart by its which argument; cancelListener
	 * covers back presses and outside touches.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause when both are found: pause only when the service plays
	 * this screen's playlist, so playback of another list shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The name is resolved by cacheService.getFilePath before the existence check; no cache
	 * service, or a null or empty name, gives false without touching the disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The fetch is over and its fields are set: no task is left to cancel or save, and the info
	 * dialog shows from the top.
	 */
	void writeTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * A null uri returns false, so a live stream without uri is never fetched.
	 */
	private boolean isDifferentFromLastFailedUri(String uri)
	{
		return uri != null && !uri.equals(lastFailedUri);
	}

	private static String formatTime(int millis)
	{
		return TimeFormat.format(millis);
	}

	/**
	 * From Android M on, changing system sounds needs the user's consent on a settings screen.
	 * After the explanation, OK opens MANAGE_WRITE_SETTINGS for this package with request code 50,
	 * and onActivityResult resumes the parked request; any other outcome drops it.
	 */
	private void requestWriteSettings(int requestType, int trackIndex)
	{
		permissionRequestType = requestType;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:zenvilio.wos"));
					startActivityForResult(intent, 50);
					return;

				default:
					permissionRequestType = -1;
					permissionTrackIndex = -1;
					return;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog)
			{
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}

		});
	}

	// Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reseed();
				// When the service already holds this screen's list, the index step is skipped and
				// only the state copy and handover below run.
				if (!servicePlaylist.isSame(playlist))
				{
					// A service busy with some other list is left alone: nothing is handed over.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					// The service's current index is kept only when it still points at the item
					// the service plays; otherwise the playing item is searched in the new list,
					// first as an item, then by uri.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.sameItem(servicePlaylist.itemAt(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOf(current.uri);
							}
						} else
						{
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's current index
					// alone.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so the rows show it correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queueing. Null or
	 * empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Recolors the player controls. A color of -1 takes the primary color from the toolbar_theme
	 * theme; secondaryColor is then a tint of primary from that theme, or primary itself when no
	 * theme is found.
	 */
	private void applyTheme(int color)
	{
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				primaryColor = ThemeUtils.colorOf(ThemeUtils.themeFor(this, themeId));
			}
		} else
		{
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.tintOf(ThemeUtils.themeFor(this, themeId), primaryColor);
		}
		// Transport buttons, title and times get the primary color; the shuffle and repeat
		// indicators get the secondary.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not live, and for a ringtone that isGsmPhone holds; each failure shows its own
	 * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setSound(int trackIndex, int soundType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.itemAt(trackIndex);
				} else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.streamType.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					// soundType 1 is RingtoneManager.TYPE_RINGTONE.
					if (!isGsmPhone() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("zenvilio.wos.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("zenvilio.wos.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("zenvilio.wos.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Finds the total time label on first use; a missing view is skipped silently.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Makes index current, hands the playlist to the service and sends its play action with that
	 * index. The row must exist in the adapter and the service must be known; otherwise only the
	 * list's current index moves.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			// Sent with startService so the service keeps running after the screen unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("zenvilio.wos.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes refreshPlayerControls put the new track's title up, since
			// it overwrites the title whenever the view is null.
			titleView = null;
			// Not bound yet: bind with the same intent, and the controls are refreshed in
			// onServiceConnected.
			if (!serviceBound)
			{
				bindingService = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerControls();
		}
	}

	/**
	 * Same lazy lookup for the current time label.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Names a RingtoneManager type for messages: 1 ringtone, 2 notification sound, 4 alarm sound;
	 * anything else throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;
		if (soundType != 4)
		{
			switch (soundType)
			{
			case 1:
				resId = R.string.ringtone;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * statusText is updated even when the view is missing, so it still reaches the saved state.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * to the JSON file afterwards. The expander is handed over through the static setCurrentPlaylist
	 * before the service starts, so it is in place when EXPAND is handled.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("zenvilio.wos.Audio601156.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio601156_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio601156/playlist_1041745_798737_601156";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio601156_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601156_track_files);
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601156_track_titles);
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio601156_track_descriptions);
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio601156_track_types);
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio601156_playlist.json");
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
		// ERROR_EXPANDING.
		startRefreshSpinner();
	}

	/**
	 * Shows the current playlist: the first call creates the adapter, later ones swap its
	 * playlist. It then resyncs cache states, scrolls to the saved listIndex and, when playlist
	 * and service are both present, plays any pending launch track or track 0.
	 */
	void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio601156));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.isSame(audioService.getPlaylist());
				// Plays when the service is stopped, or paused on another list; && binds tighter
				// than ||, so a pause on this same list is left alone. Example: service paused on
				// this list, isCurrent true, nothing plays.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
				{
					playTrackAt(autoPlayTrack);
				}
				// The launch track is consumed even when the service was busy and nothing played.
				autoPlayTrack = -1;
			} else
			{
				if (!autoPlayFirst)
				{
					return;
				}
				boolean isCurrent = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
				{
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Holds shuffle and repeat modes. It is a separate file from the activity's own
	 * getPreferences(MODE_PRIVATE), which holds listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("zenvilio.wos.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored REPEAT_MODE name wins, defaulting to OFF. valueOf throws IllegalArgumentException
	 * on an unknown stored name, and the playlist and service fallbacks are reached only when
	 * getPrefs gives null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else
		{
			repeatMode = null;
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlayMode getShuffleMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.PlayMode playMode;
		if (preferences != null)
		{
			playMode = Playlist.PlayMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
		} else
		{
			playMode = null;
		}
		if (playMode == null)
		{
			if (playlist != null)
			{
				return playlist.playMode;
			}
			if (audioService != null)
			{
				return audioService.getPlayMode();
			}
			playMode = Playlist.PlayMode.SEQUENTIAL;
		}
		return playMode;
	}

	/**
	 * Stores the first fully visible row as listIndex, or 0 when none is fully visible, plus the
	 * playback state name and current index; nothing is stored before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The service is shared, so its list may belong to another screen; matches decides whether
	 * playback concerns this list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android M this check does not apply, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * True when there is no TelephonyManager or its phone type is anything but PHONE_TYPE_NONE.
	 * It gates the ringtone entry in the context menu and in setSound.
	 */
	private boolean isGsmPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands refreshItem's action view now or, before the menu exists, sets the flag for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		boolean pending;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else
		{
			pending = true;
		}
		startProgressWhenActionReady = pending;
	}

	/**
	 * Zeroes the seek bar and the current time label.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the spinner and drops any pending start.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
	 * bar is looked up anew each time; when it is missing, nothing is updated.
	 */
	private void refreshPlayerControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Active branch, taken only when the service plays this screen's playlist.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The bar's max is the service duration, so progress maps one to one onto
					// getPosition values.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTitleText(audioService.getTitle());
					}
					int position = audioService.getPosition();
					String positionText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					// Starts the once-a-second poll while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else
				{
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only on this list; the label follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Idle branch: the bar is disabled and zeroed, both times read 0:00, the title shows
			// no_track, blinking stops and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is set on the manager's static holder before the SAVE intent starts, so it is
	 * in place when SAVE is handled.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("zenvilio.wos.Audio601156.PlaylistManager.action.SAVE", null, this,
			Audio601156_PlaylistManager.class);
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio601156_playlist.json");
		Audio601156_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Acts only once the label was found, and leaves it visible whichever phase the blink stopped
	 * in.
	 */
	void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu. The group id names the action and the item id carries the row position,
	 * which is how onContextItemSelected finds the track.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.itemAt(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a row with an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isGsmPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// The cache and playback actions of onContextItemSelected, by the row's cache state.
			if (cacheService != null && item != null)
				cacheService.addCacheMenuItems(menu, item, position);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio601156_activity_title);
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

	/**
	 * Parent screen class names come from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentCheck.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 returns from the write settings screen opened by requestWriteSettings. With
	 * permission now given, the parked request goes on to the storage step; without it, the
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestType != -1 && permissionTrackIndex != -1)
				{
					setSoundWithStoragePermission(permissionRequestType, permissionTrackIndex);
				}
			} else
			{
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the player controls by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service first and asks for its current index, or
				// 0 without a playlist, with player type 0.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("zenvilio.wos.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else
		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else
		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else
		if (id == R.id.prev)
		{
			// Prev and next go to the service only when it plays this list; otherwise they move
			// this list's current index without playing and redraw the rows.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
		if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
		if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE; any stored mode other
			// than SEQUENTIAL counts as on.
			if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else
		if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each.
			switch (getRepeatMode())
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				return;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				return;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				return;

			default:
				return;
			}
		}
	}

	/**
	 * Runs the row menu actions. The item id is the row position set when the menu was built and
	 * the group id picks the action; groups 11 to 19 come from cacheService.addCacheMenuItems.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		// An item id of -1 is not a row position, so the base class handles it.
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		// Track info: the row is parked in pendingTrackInfoItem and the progress dialog shown;
		// preparing that dialog starts the fetch.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.itemAt(itemId);
				if (item != null)
				{
					item.streamType.isLive();
					pendingTrackInfoItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
		// Sound entries first clear the write settings check, then the storage permission; both
		// paths end in setSound.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithStoragePermission(1, itemId);
					return true;
				}
				requestWriteSettings(1, itemId);
				return true;
			}
			break;

		case 2:
			if (notificationSoundEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithStoragePermission(2, itemId);
					return true;
				}
				requestWriteSettings(2, itemId);
				return true;
			}
			break;

		case 3:
			if (alarmSoundEnabled)
			{
				if (canWriteSettings())
				{
					setSoundWithStoragePermission(3, itemId);
					return true;
				}
				requestWriteSettings(3, itemId);
				return true;
			}
			break;

		case 4:
			if (shareEnabled)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem item = playlist.itemAt(itemId);
					if (item != null)
					{
						String text = buildShareText(item);
						// Falls back to listening_to with the app name when the built text is
						// empty.
						String shareText = text.length() == 0
							? getString(R.string.listening_to, ColorUtils.appNameFor(this, defaultColor))
							: text;
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", shareText);
					} else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;

		case 11:
			// Download then play: the service's play request is wrapped in a PendingIntent and
			// handed to the download. The cache service is used directly when bound, or reached
			// through a DOWNLOAD intent with AUTOPLAY set.
			if (playlist != null)
			{
				AudioItem item = playlist.itemAt(itemId);
				if (item != null && item.isPlayable() && !item.streamType.isLive())
				{
					// Each PendingIntent gets a fresh request code from IdGenerator.next: with
					// flags 0, a second getService for an equal intent and equal code would return
					// the earlier one with its old extras.
					int requestCode = IdGenerator.next();
					String title = item.title;
					Intent playIntent = new Intent("zenvilio.wos.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("zenvilio.wos.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
					playIntent.putExtra("zenvilio.wos.extra.PLAYLIST_ID", playlist.id);
					playIntent.putExtra("zenvilio.wos.extra.PLAYLIST_MANAGER_PREFIX", Audio601156_PlaylistManager.getKeyPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("zenvilio.wos.extra.TITLE", title);
					}
					// The play request also carries a PendingIntent that loads this screen's saved
					// playlist, alongside the manager's key prefix and the playlist id.
					Intent loadIntent = Audio601156_PlaylistManager.createLoadIntent(this, "Audio601156_playlist.json");
					playIntent.putExtra("zenvilio.wos.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingPlayIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					if (cacheService != null)
					{
						cacheService.enqueueDownload(item.uri, false, true, pendingPlayIntent);
					} else
					{
						Intent downloadIntent = new Intent("zenvilio.wos.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("zenvilio.wos.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("zenvilio.wos.extra.AUTOPLAY", true);
						downloadIntent.putExtra("zenvilio.wos.extra.AUTOPLAY_INTENT", pendingPlayIntent);
						startService(downloadIntent);
					}
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;

		// Download only, for playable non-live rows.
		case 12:
			if (playlist != null)
			{
				AudioItem item = playlist.itemAt(itemId);
				if (item != null && item.isPlayable() && !item.streamType.isLive())
				{
					if (cacheService != null)
					{
						cacheService.downloadFile(item.uri);
						return true;
					}
					Intent downloadIntent = new Intent("zenvilio.wos.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("zenvilio.wos.extra.FROM_URI", item.uri);
					downloadIntent.putExtra("zenvilio.wos.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;

		// Cancelling needs the bound cache service; without it the case breaks and still returns
		// true.
		case 13:
			if (playlist != null && cacheService != null)
			{
				AudioItem item = playlist.itemAt(itemId);
				if (item != null)
				{
					cacheService.cancelDownload(item.uri);
					return true;
				}
			}
			break;

		// Both groups simply play the row.
		case 14:
		case 15:
			playTrackAt(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only on the row that is the current track of the list the service
		// plays.
		case 16:
			if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()) && itemId == playlist.currentIndex())
			{
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;

		case 17:
			if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist()) && itemId == playlist.currentIndex())
			{
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;

		// Restart: the playing row is sought to 0 and its stored progress reset; for any other row
		// only the stored progress is reset, which needs the cache service. Rows are redrawn when
		// something changed.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && itemId == playlist.currentIndex())
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.uriAt(itemId), 0);
					}
					changed = true;
				} else
				if (cacheService != null)
				{
					cacheService.setItemProgress(playlist.uriAt(itemId), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		// Deletes the row's cached file, directly or through a DELETE intent.
		case 19:
			if (playlist != null)
			{
				AudioItem item = playlist.itemAt(itemId);
				if (item != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(item.uri);
						return true;
					}
					Intent deleteIntent = new Intent("zenvilio.wos.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("zenvilio.wos.extra.FROM_URI", item.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		// Known groups whose conditions fail still end here, so the selection counts as handled.
		return true;
	}

	/**
	 * Sets up the controls and list, restores saved state, decides how the playlist arrives, and
	 * then sets the volume stream, ads and colors.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio601156_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep its own id. onToolbarSwatchReady looks
			// it up as music_controls.
			stub.setInflatedId(View.NO_ID);
			// When the stub yields no view, the control area is hidden.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain recycler: later code uses recyclerView without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultColor == -1)
		{
			defaultColor = ColorUtils.appIconFor(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null)
		{
			// This becomes true when the track info dialog was showing or its info was still being
			// fetched. It forces a fresh playlist load below.
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUri = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else
		{
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		// A recreated screen does not ask for its launch track again.
		if (intent != null && bundle == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// When the manager is idle this screen decides: an expandable playlist is loaded from its
		// saved JSON with an age limit of 86400000 ms, one day, or 0 while track info is being
		// restored; otherwise the list is built straight from the resource arrays and shown now.
		if (!Audio601156_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio601156_track_types,
				R.array.Audio601156_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio601156/playlist_1041745_798737_601156";
				Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Audio601156_track_files,
					R.array.Audio601156_track_titles,
					R.array.Audio601156_track_descriptions, R.array.Audio601156_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.playMode = getShuffleMode();
				filled.repeatMode = getRepeatMode();
				filled.id = getClass().getName();
				playlist = filled.build();
				refreshList();
			}
		} else
		{
			// The manager is busy: its result arrives by broadcast once onStart registers the
			// receiver. A fresh screen works out the flags, a recreated one keeps the saved ones,
			// and the spinner shows while expanding.
			if (bundle == null)
			{
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio601156_track_types,
					R.array.Audio601156_track_files);
			}
			if (Audio601156_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}
		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// getSystemService("window") gives the WindowManager.
		Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			rotation = defaultDisplay.getRotation();
		}
		// -1 takes the theme's colors until onToolbarSwatchReady supplies its own.
		applyTheme(-1);
	}

	/**
	 * Dialog 2 is the track info dialog, filled later by onPrepareDialog; dialog 3 is the
	 * indeterminate progress shown during a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					// Closing the info dialog either way clears the flag, so onSaveInstanceState
					// no longer records it as showing.
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}

			}).create();

		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					// Cancel aborts a running fetch with interruption and removes the dialog so it
					// is not rebuilt; with no task, the dialog just closes.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}

			});
			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Builds the options menu: share is pinned as an action with its icon or removed, and refresh
	 * is kept only when needRefreshAction is set, starting a spinner that was asked for earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
			{
				startRefreshSpinner();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is placed again in contentAdLayout after the delayed load.
		AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A running info fetch is cancelled with interruption; audioService is dropped here, not
		// in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled;
		switch (menuItem.getItemId())
		{
		// This item always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before expanding so the rebuilt list scrolls back to it.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		// Sharing prefers the service's title, unless it is the no_track text, plus the uri of a
		// remote current item; without a service track it builds the text from this list's current
		// item, and falls back to the app name.
		case R.id.share:
			String text = "";
			if (audioService != null && audioService.hasTrack())
			{
				String nowPlaying = audioService.getTitle();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + current.uri;
				}
			} else
			if (playlist != null && playlist.currentIndex() != -1)
			{
				text = buildShareText(playlist.currentItem());
			}
			String shareText = text.length() == 0
				? getString(R.string.listening_to, ColorUtils.appNameFor(this, defaultColor)) : text;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Stores scroll position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Refills a managed dialog each time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each section below, artist, album, year, ShoutcastInfo status and description, shows
			// its heading, line and text only when its text is non-empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is restored only when a description is present, and is posted
						// so it runs after the dialog lays out the new text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {

								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else
		if (id == 3)
		{
			// Preparing the progress dialog starts the fetch for pendingTrackInfoItem, which may
			// have been restored from saved state. Live streams use RemoteInfoTask, assets
			// AssetInfoTask, and everything else ShoutcastInfoTask. Each result replaces
			// dialog 3 with dialog 2.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.streamType.isLive())
				{
					// A stream whose uri equals lastFailedUri, or has none, skips the fetch and
					// shows the info with empty metadata.
					if (isDifferentFromLastFailedUri(item.uri))
					{
						pendingTrackInfoItem = item;
						RemoteInfoTask shoutcastTask = new RemoteInfoTask(new Audio601156_TrackFetchCallback(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackInfoItem = item;
				if (item.isLocalAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(new Audio601156_TrackMetadataCallback(this, item));
					trackInfoTask = assetTask;
					try
					{
						String uri = item.uri;
						// Asset paths are prefixed with the playlist folder when it is set: folder
						// "music" and uri "a.mp3" open "music/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
						{
							handler.post(new Audio601156_TrackInfoSuccessRunnable(this, item));
						}
						return;
					}
				}
				// Other non-live items go through ShoutcastInfoTask with their uri.
				ShoutcastInfoTask remoteTask = new ShoutcastInfoTask(new Audio601156_TrackMetadataCallback(this, item));
				trackInfoTask = remoteTask;
				remoteTask.execute(item.uri);
				return;
			}
			// Dialog 3 without a pending item posts Audio601156_TrackInfoErrorRunnable.
			if (handler != null)
			{
				handler.post(new Audio601156_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries from the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the request types from setSoundWithStoragePermission; a grant
	 * goes on to setSound with the parked row, a denial does nothing. The parked values are
	 * cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Back from the background, an expandable playlist checks the manager's status: EXPANDED
	 * expands again, SAVED reloads with a one-day age limit, and other states do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio601156_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back: the info dialog state and texts, the spinner and refresh
	 * flags, expandability and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (pendingTrackInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", lastFailedUri);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog shows; otherwise the key is absent
		// and onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent and player type 0, binds the cache service,
	 * registers the three local receivers once each, and refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		// bindingService is set before binding, so a second onStart while the connection is
		// pending does not bind twice.
		if (!serviceBound && !bindingService)
		{
			bindingService = true;
			Intent intent = new Intent("zenvilio.wos.audio.action.START", null, this, AudioService.class);
			intent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside it.
		if (!cacheServiceBound)
		{
			bindService(new Intent("zenvilio.wos.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			// Playback events: state, now playing text, position, track change and errors.
			IntentFilter filter = new IntentFilter("zenvilio.wos.broadcast.STATE_CHANGED");
			filter.addAction("zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("zenvilio.wos.broadcast.POSITION_CHANGED");
			filter.addAction("zenvilio.wos.broadcast.TRACK_CHANGED");
			filter.addAction("zenvilio.wos.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			// Results sent by SetRingtoneService.
			IntentFilter filter = new IntentFilter("zenvilio.wos.SetRingtoneService.RINGTONE_SET");
			filter.addAction("zenvilio.wos.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			// The playlist manager's answers for this screen's actions.
			IntentFilter filter = new IntentFilter("zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("zenvilio.wos.Audio601156.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Controls reflect what is known now; onServiceConnected refreshes them again once bound.
		refreshPlayerControls();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels cache sync, unbinds both services, unregisters the receivers, drops the
	 * lazily found title and seek bar, and stops the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistIsExpandable && !Audio601156_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The blinking time stops with the screen; onServiceConnected starts it again.
		stopBlinking();
		// A completed connection or one still pending is unbound. Both flags are reset so the
		// next onStart binds again.
		if (serviceBound || bindingService)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindingService = false;
		}
		// The cache service is unbound with it.
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * A swatch of -1 leaves the control bar's background alone; textColor goes to applyTheme,
	 * where -1 means the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"zenvilio.wos.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"zenvilio.wos.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's answers: loaded or expanded lists replace the playlist, a
	 * list not loaded triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = true;
				// Decided before the playlist is replaced: the service is fed again only when it
				// has no list or one that matches the old playlist. Example: the service plays
				// another screen's list, updateService is false, and that playback is left alone.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();
				// The result is passed through the manager's static current playlist, not the
				// intent.
				Playlist loaded = Audio601156_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					// Stored modes override those read from the file.
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// A freshly loaded list is saved straight back.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerControls();
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}
			if ("zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list: it is built by expansion instead, and that answer comes as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			}
			if ("zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();
				Playlist expanded = Audio601156_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
				return;
			}
			// PLAYLIST_SAVED needs no action. For ERROR, only ERROR_EXPANDING changes anything, by
			// stopping the spinner; an unknown STATUS name makes valueOf throw
			// IllegalArgumentException.
			if (!"zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "zenvilio.wos.Audio601156.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("zenvilio.wos.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshSpinner();
						return;

					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Follows playback broadcasts, ignoring every one while the service plays some other list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("zenvilio.wos.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("zenvilio.wos.extra.STATE");
				intent.getIntExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
				// Preparing shows pause with a zeroed bar, Stopped resets the bar and blanks a
				// real title, Playing refreshes all controls, and Paused shows play and blinks the
				// time.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					if (audioService != null)
					{
						setTitleText(audioService.getTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTitleText("");
					}
					break;

				case Playing:
					refreshPlayerControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				// Every state change redraws the rows and resyncs their cache states.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
				return;
			}
			if ("zenvilio.wos.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("zenvilio.wos.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				return;
			}
			if ("zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows no_track; while the service is stopped with a real title up,
				// the title is blanked instead.
				String text = intent.getStringExtra("zenvilio.wos.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				} else
				{
					text = getString(R.string.no_track);
				}
				setTitleText(text);
				return;
			}
			// TRACK_CHANGED passes without action; ERROR shows its message as the title.
			if (!"zenvilio.wos.broadcast.TRACK_CHANGED".equals(action) && "zenvilio.wos.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("zenvilio.wos.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTitleText(message);
				}
			}
		}
	}

	// Syncs the rows' cache state with the player; a run still going is cancelled, so one runs at a time.
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the activity through this field, so it is set before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	// Brings the cache states of the playlist items in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		Audio601156 activity;

		/**
		 * Works off the UI thread and returns whether any cache entry changed. Flagged entries
		 * lose the flag when caching is off or their file is gone; unflagged DOWNLOADED entries
		 * are flagged when the file exists, else reset to NONE. With a service, QUEUED rows
		 * download when auto download is on, rows left PLAYING or STREAMING become STOPPED, and
		 * the playing row gets its live state.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist activityPlaylist = activity.playlist;
			boolean changed = false;
			if (activityPlaylist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// Outside this list AudioItem.none() is compared with, and isPlayingItem only
					// counts together with isCurrent below.
					AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.none();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every row so a newer sync cuts it short.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isPlayingItem = item.matches(currentItem);
							if (activity.cacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.flagged)
								{
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)))
									{
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
									{
										activity.cacheService.setItemFlag(uri, true);
									} else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isPlayable() && !item.streamType.isLive())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								} else
								if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing row gets STREAMING, PLAYING or PAUSED; a service neither
							// playing nor paused leaves it as it is.
							if (isCurrent && isPlayingItem)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									} else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								} else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else
				{
					// Without the playback service only the flag and file checks run.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.itemAt(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.flagged)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
									{
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
									{
										activity.cacheService.setItemFlag(uri, true);
									} else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Rows redraw only for a run that was not cancelled and changed something, and only while
		 * the list view exists.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
