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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
 * Activity that plays an audio playlist with playback controls.
 */
public class Audio601023 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener
{
	private static boolean sEnabled = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable delegates to
	 * it with the "material" argument.
	 */
	private static AndromoActivity.ActivityHelper reachability = new AndromoActivity.ActivityHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	String trackInfoDescription;
	private TextView trackTitleView;

	/**
	 * Set in onStart from PodcastPreferences each time the screen becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Indicates a deferred startRefreshAnimation call. If the animation is
	 * requested while the menu isn't available, this is set to true and the
	 * animation is started once the menu is created.
	 */
	private boolean progressPending;

	private View trackInfoView;

	/** Whether the refresh action is shown in the options menu. */
	private boolean needRefresh;

	/**
	 * The screen's playlist. It is replaced when the manager reports a load or an expansion, and
	 * onServiceConnected swaps in the service's own object when matches agrees, so afterwards
	 * calls such as setCurrentIndex act on the service's copy as well.
	 */
	private Playlist playlist;
	boolean showingTrackInfo;

	/**
	 * Track whose info is being fetched for the progress dialog. It is saved under
	 * "GettingTrackInfo" so that a recreated screen knows a fetch was under way, and it is cleared
	 * when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private TrackInfoLoader pendingCallback;
	/**
	 * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	InfoFetchTask pendingTask;

	/**
	 * Compared by isNewUri, so a live stream whose URI equals this value gets no new remote fetch.
	 * Volatile, so a write from any thread is seen by the others; it is saved and restored with
	 * the instance state.
	 */
	volatile String lastFailedUri;
	/**
	 * True when the track resources call for the playlist manager. It decides whether onCreate
	 * loads through the manager, whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no auto-play track is set, the first track is started once both the playlist
	 * and the service are there; each path that consumes it resets it to false.
	 */
	private boolean expandPending;
	/**
	 * Set when the activity hands over its non-configuration instance before a configuration
	 * change.
	 */
	private boolean retained;

	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;
	private static final int WRITE_PERMISSIONS_REQUEST = 50;

	/** ID for track info dialog. */
	static final int DIALOG_TRACK_INFO = 2;
	/** ID for the progress dialog shown while track info is fetched. */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Sound kind and track waiting on a permission outcome; -1 in either means nothing is pending.
	 * The sound kind doubles as the runtime permission request code, which is how
	 * onRequestPermissionsResult maps the answer back to a sound type.
	 */
	private int pendingRequest = -1;
	private int pendingTrack = -1;
	private AudioService audioService;
	/**
	 * One toast reused by showToast, so a fresh message replaces the text of the visible one
	 * rather than queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Tint for the play, pause, previous and next buttons and the time and title texts;
	 * applyToolbarTheme replaces the starting value from the toolbar theme or the swatch.
	 */
	private int defaultTint = 0xdfffffff;	
	/**
	 * Tint for the shuffle and repeat indicators, derived from defaultTint in applyToolbarTheme.
	 */
	private int activeTint = 0xdfffffff;
	/**
	 * serviceBound becomes true when the connection arrives. serviceBinding is set as soon as
	 * bindService is called, so onStart and playTrackAt don't bind twice while a bind is still on
	 * its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	// Which context menu and options menu entries are offered.
	private boolean enableRingtone = true;
	private boolean enableNotificationSound = true;
	private boolean enableAlarmSound = true;
	private boolean enableShare = true;
	private boolean enableShareMenu = true;
	/**
	 * Visibility the blinker applies on its next tick; each tick flips it, so the current time
	 * label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text put in the track title, kept even when the view is missing. Other code compares it
	 * with the no_track string to tell a real title from the placeholder, and it is saved and
	 * restored across recreation.
	 */
	private String statusText;
	private int fallbackTitleRes = -1;

	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity. It
	 * is used to defer dialog changes until after onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack intent extra on a fresh start; -1 means there is no
	 * request. It is used up by the first of onServiceConnected or refreshPlaylistView that can
	 * act on it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Used while playback is paused. startTimeBlink and stopTimeBlink drive it, and each tick does
	 * nothing until the current time view has been found.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the current time once, then reposts itself one second later only
	 * while the service reports playing, so the loop ends by itself on pause or stop.
	 * refreshPlaybackUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				// A position of -1 is passed to the seek bar unchanged, and the label shows 0:00
				// for it.
				int position = audioService.getPosition();
				String time;
				if (position != -1) {
					seekBar.setProgress(position);
					time = TimeFormat.format(position);
				}
				else
				{
					seekBar.setProgress(position);
					time = "0:00";
				}
				setCurrentTimeText(time);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * On connection the service's playlist is reconciled with the screen's, and any auto-play or
	 * expand request that arrived before the service did is carried out.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			audioService = (AudioService) sb.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service found paused on this playlist starts the blinking time straight away,
			// since no STATE_CHANGED broadcast arrives for a state that already holds.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				// Either way startIndex goes to 0 and auto-start is turned off, so the hand-over
				// alone never starts sound.
				if (p == null || 0 == p.size()) {
					// No playlist in the service yet, so hand ours over without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else {
					// Use the service's copy of the same playlist.
					if (playlist.matches(p)) {
						// After this the activity and the service share one playlist object, and
						// the adapter is pointed at it as well, so rows reflect the service's
						// current index. When matches is false, the service keeps its own playlist
						// and nothing changes here.
						playlist = p;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				// A pending auto-play request wins over expandPending, and both are cleared, so at
				// most one track is started per connection. Unlike refreshPlaylistView, this path
				// doesn't check whether the service is already playing.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					expandPending = false;
				}
				else {
					if (expandPending) {
						playTrackAt(0);
						expandPending = false;
					}
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is pointed at "audio_cache.dat", the activity-specific
	 * file is passed to mergeAndDelete, and the rows' cache state is synced.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder sb = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) sb.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio601023_cache.dat");

			// The rows' cache state is synced once the cache service is there.
			startCacheSync();
		}

		@Override public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The connection callback is dropped along with the service.
			pendingCallback = null;
		}
	};

	/**
	 * Looks the view up lazily and caches it. A missing view is skipped without error, which lets
	 * the callbacks run before the controls are inflated or after onStop.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the saved state and the title comparisons
	 * stay right even when the view isn't there.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Puts the seek bar at 0 and the time label at 0:00, finding the seek bar first if onStop had
	 * dropped it.
	 */
	private void resetPosition()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * False for a missing cache service, a null name or an empty name; otherwise checks that a
	 * file exists at the path the cache service maps the name to.
	 */
	private boolean audioCacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track if it's the same playlist.
	 */
	private void setSoundFromPlaylist(Playlist newPlaylist)
	{
		// Does nothing without both a service and a new playlist. With no playlist in the service
		// yet, the new one is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.reseed();
				// If the service already holds the screen's own playlist, the index search is
				// skipped. Otherwise a service playlist that doesn't match the new one is left
				// untouched and the method returns early.
				if (!current.isSame(playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					int index = current.currentIndex();
					// The service's index is kept only when the item there is the one the service
					// is actually playing. Otherwise the current item is looked up in the new
					// playlist, first as an item and then by its uri. For example, if index 3
					// holds a different item, the current item might be found at 5 in the new
					// list, and 5 is used.
					if (index == -1 || !AudioItem.sameItem(current.itemAt(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one the new list rejects, leaves the new playlist's own
					// current index alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so that the rows of the new playlist show the
				// service's state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Sets the current index before anything else, so even when no item or no service is available
	 * the list still shows the chosen row as current. The item is read through the adapter, so
	 * recyclerView must already exist.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			// The track index travels as an intent extra. startService runs the play action even
			// while the bind is still being made.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("zenvilio.wos.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next refreshPlaybackUi take the title from
			// the service rather than keeping the old one.
			trackTitleView = null;
			// Without a bound service, the connection is made here and onServiceConnected
			// refreshes the controls, so refreshPlaybackUi is not called now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer in the list, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackPosition)
	{
		// Each entry's item id is the track position and its group id is the action, which is how
		// onContextItemSelected decodes the choice. An invalid position adds no entries.
		if (playlist != null && playlist.isValidIndex(trackPosition)) {
			AudioItem item = playlist.itemAt(trackPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only when the device has a phone radio.
			if (enableRingtone && hasPhoneService()) {
				menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (enableNotificationSound) {
				menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (enableAlarmSound) {
				menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (enableShare) {
				menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
			}

			// The cache and playback actions of onContextItemSelected, by the row's cache state.
			if (audioCacheService != null && item != null)
				audioCacheService.addCacheMenuItems(menu, item, trackPosition);
		}
	}

	/**
	 * Returns "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio601023_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachability.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Writes the first fully visible row (0 if none is fully visible) and, when there is a
	 * playlist, its playback state name and current index to this activity's own preferences.
	 * refreshPlaylistView later scrolls back to the saved row. Does nothing without a layout
	 * manager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is known, the screen has a playlist, and that playlist matches
	 * the service's. Most control paths use this to decide between commanding the service and
	 * changing only the local list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Counts the device as having phone service unless a telephony manager exists and reports
	 * PHONE_TYPE_NONE, so a missing manager is treated as having a phone.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhone = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		return hasPhone;
	}

	/**
	 * Expands the refresh item's action view. If the menu isn't built yet, the request is recorded
	 * in progressPending and onCreateOptionsMenu calls this again.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Also clears a deferred request, so a menu built later won't start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. Its two
	 * paths depend on whether the service is playing this playlist.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up again on every call, since onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		// When the service is missing or busy with another playlist, all controls are reset to
		// their idle look and the rows are redrawn so that none appears active.
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			int seekMax = audioService.getDuration();
			seekBar.setMax(seekMax);
			String itemTitle = "";
			// The service title is used only when no title view is cached, no title was ever set,
			// or the placeholder is showing, so a title that arrived by broadcast isn't
			// overwritten.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				itemTitle = audioService.getTitle();
				setTrackTitle(itemTitle);
			}

			int position = audioService.getPosition();
			String time;
			if (position != -1) {
				seekBar.setProgress(position);
				time = TimeFormat.format(position);
			}
			else
			{
				seekBar.setProgress(0);
				time = "0:00";
			}
			setCurrentTimeText(time);

			int duration = audioService.getDuration();
			if (duration != -1) {
				time = TimeFormat.format(duration);
			}
			else
			{
				time = "0:00";
			}
			setTotalTimeText(time);

			// Starts the one-second progress loop only while the service is playing.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		// The listener is installed again on every refresh; seeking reaches the service only when
		// the move came from the user and this playlist is the one playing.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormat.format(progress));
				}
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position and the group id carries the action. Group
		// numbers must match the ones used when the entries are added, as onCreateItemContextMenu
		// does for 1, 2, 3, 4, 6 and 11 to 19.
		int trackPosition = item.getItemId();
		// An item id of -1 carries no track and is passed straight to the superclass, as are
		// unknown groups in the default branch.
		if (trackPosition != -1) {
			Intent intent = null;
			switch (item.getGroupId())
			{
				case 6: { // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(trackPosition);
						if (audioItem != null) {
							audioItem.streamType.isLive();
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case 1: { // ringtone
					if (enableRingtone) {
						// Each sound choice needs write-settings access first. Without it,
						// requestWriteSettingsPermission keeps the choice so that onActivityResult
						// can resume it after the settings screen.
						if (canWriteSettings()) {
							setSoundWithPermission(RINGTONE_REQUEST, trackPosition);
						}
						else {
							requestWriteSettingsPermission(RINGTONE_REQUEST, trackPosition);
						}
					}
					break;
				}

				case 2: { // notification sound
					if (enableNotificationSound) {
						if (canWriteSettings()) {
							setSoundWithPermission(NOTIFICATION_SOUND_REQUEST, trackPosition);
						}
						else {
							requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, trackPosition);
						}
					}
					break;
				}

				case 3: { // alarm sound
					if (enableAlarmSound) {
						if (canWriteSettings()) {
							setSoundWithPermission(ALARM_SOUND_REQUEST, trackPosition);
						}
						else {
							requestWriteSettingsPermission(ALARM_SOUND_REQUEST, trackPosition);
						}
					}
					break;
				}

				case 4: { // share
					if (enableShare) {
						if (playlist != null) {
							AudioItem audioItem = playlist.itemAt(trackPosition);
							if (audioItem != null) {
								// The share text is built from the item's title and details, with
								// the app name as the fallback when that text is empty.
								String pageUrl = buildNowPlayingText(audioItem);
								if (pageUrl.length() == 0) {
									pageUrl = getString(R.string.listening_to, ColorUtils.appNameFor(this, fallbackTitleRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, pageUrl);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				case 11: { // download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(trackPosition);
						// Only playable, non-live items can be downloaded, since a live stream has
						// no file to fetch.
						if (audioItem != null && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
							// A fresh id for each PendingIntent, so it doesn't replace an earlier
							// one that has the same intent.
							int nextId = IdGenerator.next();
							String itemTitle = audioItem.title;

							Intent playIntent = new Intent("zenvilio.wos.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("zenvilio.wos.extra.TRACK_INDEX", trackPosition);
							playIntent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("zenvilio.wos.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("zenvilio.wos.extra.PLAYLIST_MANAGER_PREFIX", Audio601023_PlaylistManager.getIntentPrefix());
							if (itemTitle != null && ! itemTitle.isEmpty())
							{
								playIntent.putExtra("zenvilio.wos.extra.TITLE", itemTitle);
							}

							// The play intent carries a pending load of the saved playlist file,
							// so the player can reload the playlist when the download triggers
							// playback.
							Intent loadIntent = Audio601023_PlaylistManager.createLoadIntent(this, "Audio601023_playlist.json");
							PendingIntent playlistManagerLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("zenvilio.wos.extra.PLAYLIST_LOAD_INTENT", playlistManagerLoadIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, nextId, playIntent, 0);
							if (pendingIntent != null) {
								// With the cache service bound, the download is queued directly.
								// Otherwise the service is started with a DOWNLOAD intent carrying
								// the same autoplay PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									intent = new Intent("zenvilio.wos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("zenvilio.wos.extra.FROM_URI", audioItem.uri);
									intent.putExtra("zenvilio.wos.extra.AUTOPLAY", true);
									intent.putExtra("zenvilio.wos.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								// Returns early, so the analytics calls below are skipped when no
								// PendingIntent could be made.
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case 12: { // download
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(trackPosition);
						// Same download path as above, but with no autoplay intent, so the file is
						// only fetched.
						if (audioItem != null && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								intent = new Intent("zenvilio.wos.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("zenvilio.wos.extra.FROM_URI", audioItem.uri);
								intent.putExtra("zenvilio.wos.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case 13: { // cancel download
					// Cancelling needs the bound cache service; without it the choice is ignored.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.itemAt(trackPosition);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case 14:
				case 15: { // play
					playTrackAt(trackPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: { // pause
					if (audioService != null && playlist != null) {
						// Pause and stop reach the service only when it is playing this playlist
						// and the chosen track is playable.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackPosition)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 17: { // stop
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackPosition)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case 18: { // rewind to start
					if (audioService != null && playlist != null) {
						boolean playlistUpdated = false;
						// On the active playlist the service seeks to 0 as well. For another
						// playlist only the stored progress is cleared, and only when the cache
						// service is bound; the rows are redrawn only when something changed.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackPosition)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.uriAt(trackPosition), 0);
							}
							playlistUpdated = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.uriAt(trackPosition), 0);
								playlistUpdated = true;
							}
						}
						if (playlistUpdated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19: { // delete download
					if (playlist != null) {
						AudioItem audioItem = playlist.itemAt(trackPosition);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								intent = new Intent("zenvilio.wos.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("zenvilio.wos.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Keeps the shuffle drawable for every mode. SEQUENTIAL is tinted with activeTint and SHUFFLE
	 * with defaultTint; any other mode gets activeTint and returns early.
	 */
	private void updateShuffleIcon(Playlist.PlayMode mode)
	{
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int shuffleColor = 0;
			switch (mode) {
				case SEQUENTIAL: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = activeTint;
					break;
				}
				case SHUFFLE: {
					shuffleColor = defaultTint;
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Writes the mode to the local playlist and to the service's playlist, updates the icon,
	 * stores the mode name under PLAYLIST_MODE in the named preferences, and shows msg if it is
	 * non-empty.
	 */
	private void setShuffleMode(Playlist.PlayMode mode, String msg)
	{
		if (playlist != null) {
			playlist.playMode = mode;
			if (mode == Playlist.PlayMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.playMode = mode;
			if (mode == Playlist.PlayMode.SHUFFLE) {
				// The service's playlist is shuffled only when sameContentAs says it differs from
				// the local one that was just shuffled, so the same contents aren't shuffled
				// twice.
				if (playlist == null || !p.sameContentAs(playlist)) {
					p.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * OFF shows the plain repeat icon in activeTint, ONE_TRACK the repeat-one icon in defaultTint,
	 * and ALL_TRACKS the plain icon ending in defaultTint; other values get activeTint and return
	 * early.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int repeatColor = 0;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = activeTint;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = defaultTint;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = defaultTint;
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sends the mode to the service and the local playlist, updates the icon, and stores the name
	 * under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_PERMISSIONS_REQUEST: {
				if (canWriteSettings()) {
					// After the settings screen, the stored sound choice is resumed only if write
					// access is now granted and a choice is still pending; a refusal drops the
					// pending choice.
					if (pendingRequest != -1 && pendingTrack != -1) {
						setSoundWithPermission(pendingRequest, pendingTrack);
					}
				}
				else
				{
					pendingRequest = -1;
					pendingTrack = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		// Play always hands the local playlist to the service first. Pause and stop only send
		// actions. Previous and next either command the service or move the local index.
		if (v != null) {
			int viewId = v.getId();
			Intent intent = null;
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the playlist's current index, or at 0 when there is no playlist.
					intent.putExtra("zenvilio.wos.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
					intent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// When another playlist is playing, or none is, previous only moves the local
				// current index and redraws the rows, without starting playback.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a click turns it off; SEQUENTIAL
				// turns shuffle on.
				if (getShuffleMode() != Playlist.PlayMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				else
				{
					setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Clicks cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own
				// toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}
					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for registering and unregistering the three receivers in onStart and onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio601023_activity_title);

		// The controls layout goes into the stub. View.NO_ID lets the inflated root keep the id
		// from its own layout.
		ViewStub bar = (ViewStub) findViewById(R.id.music_controls);
		// onToolbarSwatchReady looks the bar up by R.id.music_controls as a LinearLayout, so the
		// inflated layout's root must carry that id. If inflation yields nothing, the stub is
		// hidden.
		if (bar != null) {
			bar.setLayoutResource(R.layout.music_controls);
			bar.setInflatedId(View.NO_ID);
			if (bar.inflate() == null) {
				bar.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Later code calls recyclerView.getAdapter without a null check, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager= new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTitleRes == -1)
		{
			fallbackTitleRes = ColorUtils.appIconFor(this);
		}

		// The local flags also choose the playlist load age below. The field copy is what
		// onPrepareDialog and onSaveInstanceState use.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The failed URI, pending item and dialog contents come back from the bundle, so a
			// fetch or an open info dialog carries on after recreation.
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingItem) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// progressPending is restored so that the refresh animation resumes once the menu
			// exists.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null && savedInstanceState == null) {
			// A non-negative AutoPlayTrack extra is played once the service connects, or when the
			// playlist view is refreshed; a recreated screen does not ask again.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		expandPending = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Audio601023_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio601023_track_types, R.array.Audio601023_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				long maxAge;
				// Loads the saved playlist with a max age of 0 when track info was showing or
				// being fetched; otherwise the age is one day, 1000 × 60 × 60 × 24 = 86,400,000
				// ms.
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAge = 0;
				}
				else
				{
					maxAge = 1000 * 60 * 60 * 24;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// Playlists that need no expansion are built here from the resource arrays, with
				// the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio601023/playlist_1041745_798737_601023";
				expander = expander.withResources(this, R.array.Audio601023_track_files, R.array.Audio601023_track_titles, R.array.Audio601023_track_descriptions, R.array.Audio601023_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();

				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the expandable flag is recomputed so the refresh item still shows.
			// A recreated screen keeps the restored values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio601023_track_types, R.array.Audio601023_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio601023_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the tint from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: onCreateDialog builds each dialog once and onPrepareDialog fills it in
		// before every showing.
		Dialog dialog = null;
		switch (id) {

			case DIALOG_TRACK_INFO:{
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						// Both the OK button and cancelling clear the flag, so a later save won't
						// try to restore the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running fetch and removes the dialog, so the next
						// showing is built fresh; with no task pending, the cancel does nothing
						// more.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progress;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Fills the fields only while the dialog is meant to be showing and its view
				// exists.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					}
					else {
						title = getString(R.string.track_has_no_title);
					}
					tv.setText(title);
				}
				// Each section (artist, album, year, stream summary and description) shows its
				// heading, divider and text only when its string is non-empty; otherwise all three
				// are GONE.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the restored
						// trackInfoScrollY can take effect.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Because this runs before every showing, each showing of the progress dialog
				// starts a new fetch for pendingItem, including the item restored from saved
				// state.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams get a remote lookup unless their URI equals lastFailedUri, in
					// which case the dialog is shown at once with empty stream info.
					if (item.streamType.isLive()) {
						if (isNewUri(item.uri)) {
							pendingItem = item;
							RemoteInfoTask task = new RemoteInfoTask(new TrackFetchCallbackAlt(this, item));
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						pendingItem = item;
						InfoFetchTask task;
						// Bundled assets are read through a file descriptor. When the playlist has
						// a non-empty folder, the path becomes folder + "/" + uri, so item "a.mp3"
						// in folder "f" opens "f/a.mp3".
						if (item.isLocalAsset()) {
							task = new AssetInfoTask(new TrackMetadataCallbackAlt(this, item));
							pendingTask = task;
							AssetManager assetManager = getAssets();
							try {
								String url = item.uri;
								String prefix = playlist != null ? playlist.folder : null;
								if (prefix != null && !"".equals(prefix)) {
									url = prefix + "/" + url;
								}
								AssetFileDescriptor afd = assetManager.openFd(url);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException err) {
								err.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								// The item alone is shown from a posted runnable, so removeDialog and
								// showDialog run after this prepare call has returned.
								if (handler != null) {
									handler.post(new TrackInfoSuccessRunnableAlt(this, item));
								}
							}
						} else {
							// Other non-live items are fetched by URI with ShoutcastInfoTask.
							task = new ShoutcastInfoTask(new TrackMetadataCallbackAlt(this, item));
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed and a toast says the track info could not be got.
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnableAlt(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Share is forced onto the toolbar with its icon when enabled and removed otherwise. The
	 * refresh item stays only when needRefresh is set.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (enableShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// A deferred animation request is started now that the refresh item exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		}
		else {
			// With no refresh item, later start requests only set progressPending.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.show(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the fetch keeps its callback from acting on a destroyed screen; the service
		// reference is dropped as well.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A tint of -1 means the tint is read from the toolbar theme; if no theme resolves,
	 * defaultTint keeps its value. activeTint is derived from defaultTint through the same theme
	 * and otherwise equals it.
	 */
	private void applyToolbarTheme(int tintColor)
	{
		int mainTheme;
		if (tintColor == -1)
		{
			mainTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
			if (mainTheme != 0) {
				tintColor = ThemeUtils.colorOf(ThemeUtils.themeFor(this, mainTheme));
				defaultTint = tintColor;
			}
		}
		else
		{
			defaultTint = tintColor;
		}
		activeTint = defaultTint;
		mainTheme = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
		if (mainTheme != 0) {
			activeTint = ThemeUtils.tintOf(ThemeUtils.themeFor(this, mainTheme), defaultTint);
		}
		// The playback buttons and texts take defaultTint, while the shuffle and repeat indicators
		// take activeTint.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true. passToSuper hands the rest to the superclass, whose
		// answer is returned; the shuffle items are handled and still passed on.
		boolean passToSuper = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The list position is saved before the playlist is rebuilt, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
				passToSuper = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
				passToSuper = true;
				break;
			}
			// Repeat choices apply only with a playlist; without one they fall through to the
			// superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					passToSuper = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					passToSuper = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					passToSuper = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.share: {
				// The service's title is used unless it is empty or the placeholder, and a remote
				// current item adds its uri. Without a track in the service, the playlist's
				// current item is described instead, and the app name is the last fallback.
				String pageUrl = "";
				if (audioService != null && audioService.hasTrack()) {
					String itemTitle = audioService.getTitle();
					if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
						pageUrl = getString(R.string.listening_to, itemTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (pageUrl.length() > 0) {
							pageUrl = pageUrl + " ";
						}
						pageUrl = pageUrl + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					AudioItem audioItem = playlist.currentItem();
					pageUrl = buildNowPlayingText(audioItem);
				}
				if (pageUrl.length() == 0) {
					pageUrl = getString(R.string.listening_to, ColorUtils.appNameFor(this, fallbackTitleRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, pageUrl);
				startActivity(intent);
				break;
			}
			default: {
				passToSuper = true;
			}
		}
		if (passToSuper) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes; repeat
		// defaults to the off entry for any other value.
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.PlayMode mode = getShuffleMode();
				int shuffleItemId = (mode == Playlist.PlayMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = submenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatSubmenuItem != null) {
			SubMenu submenu = repeatSubmenuItem.getSubMenu();
			if (submenu != null) {
				int repeatItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK: {
						repeatItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatItemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatItem = submenu.findItem(repeatItemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the sound kind that setSoundWithPermission passed, so each grant
		// sets that kind for pendingTrack. A refusal or an empty result does nothing.
		switch (requestCode)
		{
			case RINGTONE_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForItem(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending choice is cleared whatever the outcome.
		pendingRequest = -1;
		pendingTrack = -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-backed playlists are refreshed. EXPANDED status rebuilds the playlist and
		// SAVED reloads it with the one-day max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio601023_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START action binds the audio service without playing anything. The connection
		// callback does the reconciling.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("zenvilio.wos.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside it.
		if (!cacheBound) {
			bindService(new Intent("zenvilio.wos.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if onStop has cleared it, so a receiver is
		// never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("zenvilio.wos.broadcast.STATE_CHANGED");
			filter.addAction("zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("zenvilio.wos.broadcast.POSITION_CHANGED");
			filter.addAction("zenvilio.wos.broadcast.TRACK_CHANGED");
			filter.addAction("zenvilio.wos.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("zenvilio.wos.SetRingtoneService.RINGTONE_SET");
			filter.addAction("zenvilio.wos.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.EXTENDED_ACTION_PLAYLIST_LOADED);
			filter.addAction(PlaylistManagerReceiver.EXTENDED_ACTION_PLAYLIST_NOT_LOADED);
			filter.addAction(PlaylistManagerReceiver.EXTENDED_ACTION_PLAYLIST_SAVED);
			filter.addAction(PlaylistManagerReceiver.EXTENDED_ACTION_PLAYLIST_EXPANDED);
			filter.addAction(PlaylistManagerReceiver.EXTENDED_ACTION_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Draws the idle state now; the connection callback redraws once the service is known.
		refreshPlaybackUi();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on leaving, unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio601023_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The blinking time stops with the screen; onServiceConnected starts it again.
		stopTimeBlink();
		// A bind still pending is dropped too.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service is unbound with it.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/** Called when the user is about to start interacting with another app. */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int tintColor)
	{
		// A background of -1 leaves the controls bar's color unchanged; the tint is applied either
		// way.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(tintColor);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Prefix of the manager's broadcast action names, for example PREFIX +
	 * ".broadcast.PLAYLIST_LOADED".
	 */
	static final String PREFIX = "zenvilio.wos.Audio601023.PlaylistManager";

	/**
	 * Asks the playlist manager service to load the saved playlist.
	 */
	private void loadPlaylist(long maxAge)
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts
		// an expansion.
		Intent intent = new Intent("zenvilio.wos.Audio601023.PlaylistManager.action.LOAD", null, this, Audio601023_PlaylistManager.class);
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio601023_playlist.json");
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Asks the playlist manager service to expand the playlist from the track resources.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("zenvilio.wos.Audio601023.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio601023_PlaylistManager.class);

		// The manager gets a seed playlist with the key, id and stored modes; the intent names the
		// resource arrays to fill it from. The finished playlist comes back through
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio601023/playlist_1041745_798737_601023";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Playlist p = expander.build();
		Audio601023_PlaylistManager.setCurrentPlaylist(p);

		// Resource arrays the manager builds the playlist from.
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601023_track_files);
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601023_track_titles);
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601023_track_descriptions);
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601023_track_types);

		intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio601023_playlist.json");
		// Asks the manager to save the result itself, which is why the EXPANDED handler doesn't
		// save.
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}


	/**
	 * Shows the current playlist, creating the adapter on first use with this activity as click
	 * and menu listener, then syncs the cache state, restores the scroll position and consumes any
	 * auto-play or expand request.
	 */
	void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio601023);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		{
			// Scrolls to the row savePlaybackState stored, or to row 0 if none was saved.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
		}
		// Requests wait until both the playlist and the service exist; onServiceConnected handles
		// the other order.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or paused on another
				// playlist. The request is used up either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without an expand request there is nothing more to do, and the early return
				// leaves expandPending untouched.
				if (!expandPending) {
					return;
				}
				boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrackAt(0);
				}
			}
			expandPending = false;
		}
	}

	/**
	 * Receiver for messages from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Full action names are PREFIX plus the broadcast suffix, and onStart's filter lists all
		 * five.
		 */
		public static final String EXTENDED_ACTION_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
		public static final String EXTENDED_ACTION_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
		public static final String EXTENDED_ACTION_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
		public static final String EXTENDED_ACTION_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
		public static final String EXTENDED_ACTION_ERROR = PREFIX + ".broadcast.ERROR";

		/**
		 * {@inheritDoc}
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (EXTENDED_ACTION_PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist is swapped. A service with no playlist counts as
				// playing this one, so the new list is handed to it.
				boolean isPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();

				// The stored repeat and shuffle modes override those in the loaded playlist.
				Playlist p = Audio601023_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					setSoundFromPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is saved back through the manager.
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if (EXTENDED_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// Nothing saved to load, so build the playlist.
				expandPlaylist();
			}
			else if (EXTENDED_ACTION_PLAYLIST_EXPANDED.equals(action)) {
				// Same adoption as for a load, minus the save, which SAVE_AFTER_EXPANDING already
				// asked the manager to do.
				boolean isPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayMode playMode = getShuffleMode();

				Playlist p = Audio601023_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.playMode = playMode;

					setSoundFromPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stops the spinner even when no playlist came back.
				stopRefreshAnimation();
			}
			else if (EXTENDED_ACTION_PLAYLIST_SAVED.equals(action)) {
			}
			else if (EXTENDED_ACTION_ERROR.equals(action)) {
				String statusString = intent.getStringExtra("zenvilio.wos.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant, as valueOf throws
					// otherwise. Only ERROR_EXPANDING acts, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING: {
							break;
						}
					}
				}
			}

		}
	}

	/**
	 * Checks mounted external storage, a playlist, a valid index, a non-live item and, for
	 * ringtones, phone service, showing a toast for the first check that fails. Only when all pass
	 * does it start SetRingtoneService with the item, folder and sound type.
	 */
	private void setSoundForItem(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.itemAt(trackIndex) : null;
				if (item != null) {
					// A live stream has no file to use as a sound.
					if (item.streamType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Without phone service a ringtone can't be set.
					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("zenvilio.wos.SetRingtoneService.AUDIO_ITEM", item);
					setIntent.putExtra("zenvilio.wos.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setIntent.putExtra("zenvilio.wos.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receiver for messages from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * {@inheritDoc}
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("zenvilio.wos.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("zenvilio.wos.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receiver for cache broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * {@inheritDoc}
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receiver for messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * {@inheritDoc}
		 */
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// another screen's playback can't change these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("zenvilio.wos.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name a PlaybackState constant, as valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("zenvilio.wos.extra.STATE"));
				intent.getIntExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
				boolean isPlaying = false;
				switch (state)
				{
				// Stopping resets the seek bar and buttons, stops blinking and blanks a real
				// title; the placeholder is left in place.
				case Stopped: {
					resetPosition();
					updatePlayPauseButtons(false);
					stopTimeBlink();

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// A pause keeps the position and makes the time blink.
				case Paused: {
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;
				}
				// While preparing, the pause button already shows and the time reads 0:00, before
				// any position exists.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					isPlaying = true;
					updatePlayPauseButtons(isPlaying);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				// Playing does a full refresh, which also sets the seek bar's maximum and starts
				// the progress loop.
				case Playing: {
					isPlaying = true;
					refreshPlaybackUi();
					updatePlayPauseButtons(isPlaying);
					stopTimeBlink();
					break;
				}
				default: {
					break;
				}
				}

				// After any state change the rows are redrawn and the cache state is synced, so
				// row icons follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			}
			else if ("zenvilio.wos.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("zenvilio.wos.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String itemTitle = intent.getStringExtra("zenvilio.wos.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A real text is blanked while the service is
				// stopped and a real title is already showing.
				if (itemTitle == null || itemTitle.length() == 0) {
					itemTitle = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							itemTitle = "";
						}
					}
				}
				setTrackTitle(itemTitle);
			}
			else if ("zenvilio.wos.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("zenvilio.wos.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title.
				String text = intent.getStringExtra("zenvilio.wos.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Appends the non-empty artist, album and year in brackets to a non-empty title, then the uri
	 * for remote items. With no title, the uri alone is used. The result always goes through the
	 * listening_to string. For example, title "T" with artist "A", no album and year "Y" becomes
	 * "T (A, Y)".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String itemTitle = "";
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.detail1;
				String album = item.detail2;
				String year = item.detail3;
				itemTitle = text;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle = itemTitle + " (";
					if (hasArtist) {
						itemTitle = itemTitle + artist;
						if (hasAlbum) {
							itemTitle = itemTitle + ", " + album;
						}
						if (hasYear) {
							itemTitle = itemTitle + ", " + year;
						}
					}
					else if (hasAlbum) {
						itemTitle = itemTitle + album;
						if (hasYear) {
							itemTitle = itemTitle + ", " + year;
						}
					}
					else if (hasYear) {
						itemTitle = itemTitle + year;
					}
					itemTitle = itemTitle + ")";
				}
				if (item.isRemote()) {
					if (itemTitle.length() > 0) {
						itemTitle = itemTitle + " ";
					}
					itemTitle = itemTitle + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				itemTitle = item.uri;
			}
		}
		itemTitle = getString(R.string.listening_to, itemTitle);
		return itemTitle;
	}

	/**
	 * The pause button shows only while playing and the service is on this playlist; otherwise
	 * play shows. Exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A fetched track's info is shown from the top, and no fetch is pending any more.
	 */
	void updateTrackDisplay()
	{
		pendingTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * True for a non-null URI that differs from lastFailedUri; null is never new.
	 */
	private boolean isNewUri(String url)
	{
		return (url != null && !url.equals(lastFailedUri));
	}

	/**
	 * Shows the track info dialog for the given item via the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The pending state is cleared at once. The dialog swap is posted so it runs after
		// onPrepareDialog returns.
		pendingTask = null;
		pendingItem = null;
		if (handler == null)
		{
			return;
		}
		handler.post(new Runnable()
		{
			@Override public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// With stream info, the description is added under the title with a blank line
				// between. Without it, the title stands alone and the stream section is emptied.
				if (info != null && info != ShoutcastInfo.empty())
				{
					String br = System.getProperty("line.separator");
					String title = info.getDescription();
					if (title.length() > 0)
					{
						title = item.title + br + br + title;
					}
					else
					{
						title = item.title;
					}
					trackInfoTitle = title;

					// The stream summary lists online state, current and unique listeners, peak,
					// maximum and bitrate, one per line.
					String shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					shoutcast = shoutcast + br + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
					shoutcast = shoutcast + br + getString(R.string.metadata_peak_listeners, info.peakListeners);
					shoutcast = shoutcast + br + getString(R.string.metadata_max_listeners, info.maxListeners);
					shoutcast = shoutcast + br + getString(R.string.metadata_bitrate, info.bitrate);
					trackInfoShoutcast = shoutcast;
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are blanked, so those sections stay hidden; the
				// description comes from the item.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewUri(item.uri);
			}
		});
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Named file shared by every screen that opens the same name, unlike getPreferences in
	 * savePlaybackState, which is private to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("zenvilio.wos.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. The stored name must match a RepeatMode constant, as
	 * valueOf throws otherwise. The playlist, the service and OFF are tried in that order only
	 * when no preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode r = null;
		if (prefs != null) {
			r = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (r == null) {
			if (playlist != null) {
				r = playlist.repeatMode;
			}
			else if (audioService != null) {
				r = audioService.getRepeatMode();
			}
			else {
				r = Playlist.RepeatMode.OFF;
			}
		}
		return r;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.PlayMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.PlayMode r = null;
		if (prefs != null) {
			r = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
		}
		if (r == null) {
			if (playlist != null) {
				r = playlist.playMode;
			}
			else if (audioService != null) {
				r = audioService.getPlayMode();
			}
			else {
				r = Playlist.PlayMode.SEQUENTIAL;
			}
		}
		return r;
	}

	/**
	 * The playlist is handed to the manager with setCurrentPlaylist before the SAVE request is
	 * sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("zenvilio.wos.Audio601023.PlaylistManager.action.SAVE", null, this, Audio601023_PlaylistManager.class);
		intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio601023_playlist.json");
		Audio601023_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTimeBlink()
	{
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Only acts once the time view has been found, and makes it visible again in case the blinker
	 * stopped on a hidden tick.
	 */
	void stopTimeBlink()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below Android M no special grant is needed, so this is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the choice before asking. OK opens the system write-settings screen for this package,
	 * and onActivityResult resumes from there; Cancel or dismissing clears the choice.
	 */
	private void requestWriteSettingsPermission(int sound, int track) {
		pendingRequest = sound;
		pendingTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:zenvilio.wos"));
						startActivityForResult(intent, WRITE_PERMISSIONS_REQUEST);
						break;
					}
					case Dialog.BUTTON_NEGATIVE: {
						pendingRequest = -1;
						pendingTrack = -1;
						break;
					}
					default: {
						pendingRequest = -1;
						pendingTrack = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequest = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * One click handler serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickHandler)
				.setNegativeButton(android.R.string.cancel, clickHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Records the choice, then checks storage permission. If granted, it sets the sound now and
	 * clears the choice. If not, it requests the permission with the sound kind as request code,
	 * showing the rationale dialog first when the platform asks for one.
	 */
	private void setSoundWithPermission(int sound, int track) {
		pendingRequest = sound;
		pendingTrack = track;
		String[] permissions = new String[1];
		permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								// Uses pendingRequest, which holds the same sound kind recorded
								// above, as the request code.
								ActivityCompat.requestPermissions(Audio601023.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequest);
								break;
							}
							case Dialog.BUTTON_NEGATIVE: {
								pendingRequest = -1;
								pendingTrack = -1;
								break;
							}
							default: {
								pendingRequest = -1;
								pendingTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequest = -1;
						pendingTrack = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, permissions, sound);
			}
		}
		else {
			switch (sound) {
				case RINGTONE_REQUEST: {
					setSoundForItem(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_SOUND_REQUEST: {
					setSoundForItem(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_SOUND_REQUEST: {
					setSoundForItem(track, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequest = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
	 */
	private String getSoundTypeLabel(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
	}

	/**
	 * Syncs the rows' cache state with the player; a run still going is cancelled, so one runs at
	 * a time.
	 */
	private void startCacheSync()
	{
		// cancel(true) may interrupt the old run; its loops also check isCancelled between items.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Reconciles each playlist row's cache entry with the files on disk and, when the service is
	 * there, with playback. It returns whether anything changed, so onPostExecute redraws the rows
	 * only when needed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute and read by both doInBackground and onPostExecute.
		 */
		Audio601023 activity;

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean needRefresh = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// With caching turned off, a flagged or downloaded entry counts as having no file,
				// so it is unflagged or reset.
				boolean prefsCache = CacheSettings.isCacheEnabled();
				boolean prefsAuto = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// AudioItem.none() stands in when another playlist is playing, so matches
					// finds no current item here.
					AudioItem audioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isCurrentItem = item.matches(audioItem);
						if (activity.audioCacheService.isAvailable(url)) {
							CacheItem cache = activity.audioCacheService.getCacheItem(url);
							// A flagged entry whose file is missing is unflagged. For example, a
							// deleted file for item 2 clears its flag and sets needRefresh.
							if (cache.flagged) {
								boolean fileExists = (prefsCache && activity.audioCacheFileExists(cache.filePath));
								if (!fileExists) {
									activity.audioCacheService.setItemFlag(url, false);
									needRefresh = true;
								}
							}
							else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded entry not yet flagged is flagged when its file
								// exists and reset to NONE when it doesn't; either way the rows
								// need a redraw.
								boolean fileExists = (prefsCache && activity.audioCacheFileExists(cache.filePath));
								if (fileExists) {
									activity.audioCacheService.setItemFlag(url, true);
								}
								else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								needRefresh = true;
							}
							CacheItem.CacheState state = cache.state;

							// With auto-download on, a queued playable non-live item starts
							// downloading.
							if (prefsAuto && state == CacheItem.CacheState.QUEUED) {
								if (item.isPlayable() && !item.streamType.isLive()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Anything shown as playing that isn't the current track is reset.
								if (!isPlayingThisPlaylist || !isCurrentItem) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}
						}
						// The current item's row takes the service's live state: STREAMING or
						// PLAYING while playing, PAUSED while paused. Any other state leaves the
						// row alone.
						if (isPlayingThisPlaylist && isCurrentItem) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								state = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(url, state);
							needRefresh = true;
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; entries already
					// consistent are skipped, and any change marks a refresh.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.itemAt(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.audioCacheService.isAvailable(url)) {
							CacheItem cache = activity.audioCacheService.getCacheItem(url);
							if (cache.flagged) {
								boolean fileExists = (prefsCache && activity.audioCacheFileExists(cache.filePath));
								if (fileExists) {
									continue;
								}
								activity.audioCacheService.setItemFlag(url, false);
							}
							else {
								if (cache.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								boolean fileExists = (prefsCache && activity.audioCacheFileExists(cache.filePath));
								if (fileExists) {
									activity.audioCacheService.setItemFlag(url, true);
								}
								else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							needRefresh = true;
						}
					}
				}
			}

			// Autoboxed to Boolean for onPostExecute.
			return needRefresh;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needRefresh = (Boolean) result;
			// Redraws only when the run wasn't cancelled, something changed and the list still
			// exists.
			if (!isCancelled() && needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
