/*
 * Shows a list of audio tracks in a RecyclerView above a bar of player controls, and drives two
 * bound services: AudioService plays the tracks and AudioCacheService keeps the cache state shown
 * on each row. The playlist is either built at once from resource arrays or loaded and expanded by
 * the Audio601164_PlaylistManager service, whose replies arrive as local broadcasts in
 * PlaylistManagerReceiver. Player events reach AudioServiceReceiver, which updates the seek bar,
 * title, play and pause buttons and the blinking elapsed time. onStart binds both services and
 * registers the three receivers, and onStop undoes all of it, so broadcasts are handled only
 * between the two calls. Shuffle and repeat modes are kept in shared preferences and copied into
 * both the screen's playlist and the service's playlist. A row's context menu opens a track info
 * dialog, sets the track as a ringtone, notification or alarm sound after a permission flow,
 * shares it, or runs cache actions.
 */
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio601164 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {

    private static boolean flagEnabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; code elsewhere
     * compares it with R.string.no_track to decide whether a title may be replaced, and it
     * survives recreation through the saved state.
     */
    private String statusText;
    /**
     * Obtained in onCreate; onStart registers all three receivers with it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered, which is what stops onStart from
     * registering a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; most methods test it
     * for null before use.
     */
    private AudioService audioService;
    /**
     * Set with cacheBound when the cache service connects; CacheSyncTask and the cache context
     * actions read it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceLink pendingCache;
    /**
     * The running cache sync, if any; startCacheSync cancels it before starting another, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Swatch color from onToolbarSwatchReady, painted onto the music control bar.
     */
    private int toolbarColor;
    /**
     * True when the resource arrays say the list has to be expanded by the playlist manager; it
     * decides between loading and building in onCreate, whether onRestart reloads, and whether
     * onStop saves the list.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null when the menu has none; startRefreshSpin and stopRefreshSpin
     * expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spin that was asked for before the refresh item existed; onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean showRefreshProgress;
    /**
     * Keeps the refresh item in the options menu; when false the item is removed.
     */
    private boolean needRefreshAction;
    private boolean shareMenuVisible = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * -1 until onCreate fills it from ColorUtils.appIconFor; share texts use it to name the app.
     */
    int themeId = -1;
    /**
     * Sound-setting request waiting on a permission: 1 ringtone, 2 notification, 3 alarm; -1 when
     * none is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index of the waiting request, -1 when none; cleared together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast reused by showToast, so quick taps replace the message instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    // Placeholder color until the toolbar theme or swatch supplies one
    private int activeColor = -536870913;
    /**
     * Same placeholder as activeColor; applyColors replaces both.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback, bindingRequested as soon as bindService is
     * called; onStart binds only when both are false, so a pending bind is not repeated, and
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true, track 0 starts once both the playlist and the player service are ready; each path
     * that acts on it resets it to false.
     */
    private boolean restorePlayback;
    /**
     * The list shown by the adapter; after onServiceConnected it may be the very object the
     * service plays.
     */
    private Playlist playlist;
    /**
     * Visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer;
    /**
     * Posts work to the main thread, where dialog calls must run.
     */
    private final Handler mainHandler = new Handler();
    /**
     * True while the track info dialog is meant to be on screen; saved so a recreated screen can
     * show it again.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and restored by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2: they are filled before showDialog(2),
     * read by onPrepareDialog and kept across recreation; an empty string hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; saved as "GettingTrackInfo" so a recreated screen knows a
     * fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoFetchTask pendingTask;
    /**
     * Volatile so a write made on one thread is seen by others.
     */
    volatile String lastFailedUri;
    /**
     * Track to play once the list and service are ready, taken from the launch intent; -1 means
     * none.
     */
    private int autoPlayIndex = -1;
    private static AndromoActivity.ActivityHelper materialChecker = new AndromoActivity.ActivityHelper();

    /**
     * Connects the player service: it refreshes the controls, then reconciles the screen's
     * playlist with the service's, then starts any requested track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference is read from the binder; it stays null when the reference
            // returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first, so the seek bar and buttons show the service's
            // state before the playlist is reconciled.
            refreshPlayerUi();
            // onStop stopped the blink, so a player paused on this list starts blinking again
            // here.
            if ((audioService != null) && isCurrentPlaying() &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) blinkTimer.start();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given the screen's list without
                // starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A requested track wins over restorePlayback, and both are reset so they act only
                // once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    restorePlayback = false;
                } else if (restorePlayback) {
                    playTrack(0);
                    restorePlayback = false;
                }
            }
            // Icons are set from the stored modes, which getShuffleMode and getRepeatMode read
            // from preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service, points it at the shared cache file, merges the file this screen
     * used before into it, then syncs the rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio601164_cache.dat");
            // The rows' cache state is synced once the cache service is there.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingCache is dropped along with the connection.
            pendingCache = null;
        }
    };

    /**
     * The constructor only builds the blink timer; its runnable runs on each tick of BlinkTimer
     * while playback is paused.
     */
    public Audio601164() {
        // Toggles the elapsed time view while playback is paused
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // The visibility is applied first and then flipped: blinkVisible starts false, so
                // the first tick hides the time and the second shows it.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Pushes the player position to the seek bar and elapsed time; it posts itself again one
     * second later only while the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int progress = audioService.getPosition();
                // A position of -1 means the player has none, and the time reads "0:00".
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles the player service's local broadcasts; each is ignored unless the service's playlist
     * matches the screen's, so a service playing another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaying()) return;
            if ("zenvilio.wos.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("zenvilio.wos.extra.STATE");
                intent.getIntExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title and the pause button at once and resets
                        // the position to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // The title is blanked only when it isn't already the "no track" text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // A pause starts the blinking elapsed time; each other state calls
                        // stopBlink.
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows and re-syncs cache states, since the playing
                // row's state shown in the list depends on the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                startCacheSync();
                return;
            }
            if ("zenvilio.wos.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position from the extra moves both the seek bar and the elapsed
                    // time text.
                    int seekPosition = intent.getIntExtra("zenvilio.wos.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("zenvilio.wos.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // While the player is stopped, a new text blanks the title unless it already
                    // shows "no track".
                    if ((audioService != null) && (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) && (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
                return;
            }
            if ("zenvilio.wos.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("zenvilio.wos.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"zenvilio.wos.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "zenvilio.wos.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies; the LOADED and EXPANDED actions install the
     * manager's last playlist as the screen's list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenvilio.wos.Audio601164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced, so it compares the service's list with
                // the old one: true when the service has no list or plays the old list, in which
                // case the service gets the new list below.
                boolean playerChanged = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences first so the loaded list takes the user's stored
                // choices rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();
                // The loaded list is fetched from the manager's static slot, not from the intent;
                // a null result leaves everything as it was.
                Playlist loaded = Audio601164_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back at once through the manager.
                    savePlaylist();
                    if (playerChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // As in onServiceConnected, a player paused on this list blinks again.
                    if ((audioService != null) && isCurrentPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("zenvilio.wos.Audio601164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so it is built from the resources through the
                // manager.
                expandPlaylist();
            } else if ("zenvilio.wos.Audio601164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, but without saving the list or refreshing the player
                // controls, and the refresh spin stops whether or not a list came back.
                boolean playerChanged = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();
                Playlist loaded = Audio601164_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playerChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpin();
            } else if ("zenvilio.wos.Audio601164.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("zenvilio.wos.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws on an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        // Only an expand error stops the refresh spin; save and load errors are
                        // ignored here.
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Syncs the rows' cache state with the player; a run still going is cancelled, so one runs at
     * a time.
     */
    private void startCacheSync() {
        if (cacheTask != null) cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        // The task reads the activity's fields from its background thread through this reference.
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Runs in the background to bring each cached row's state in line with the files on disk and
     * the player; its result is a Boolean telling onPostExecute whether any state changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio601164 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Nothing can be synced without both a playlist and the cache service, and false means
            // no redraw.
            if ((owner.playlist == null) || (owner.cacheService == null)) {
                return false;
            }
            // With caching off, no cached file counts as present, so every flagged or downloaded
            // item is reset below.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean downloadEnabled = CacheSettings.isDownloadEnabled();
            boolean changed = false;
            if (owner.audioService != null) {
                boolean matchCurrent = owner.playlist.matches(owner.audioService.getPlaylist());
                // When the service plays another list, AudioItem.none() stands in for the current
                // item so no row counts as current.
                AudioItem currentItem = (matchCurrent ?
                    owner.audioService.getCurrentItem() : AudioItem.none());
                int trackCount = owner.playlist.size();
                // The loop stops as soon as the task is cancelled, so a newer sync cuts this one
                // short.
                for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled();
                     trackIndex++) {
                    AudioItem item = owner.playlist.itemAt(trackIndex);
                    if (item == null) continue;
                    String uri = item.uri;
                    boolean isCurrentItem = item.matches(currentItem);
                    // Cache states are checked only for uris the cache service knows.
                    if (owner.cacheService.isAvailable(uri)) {
                        CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                        // A flagged item stays flagged only while caching is on and its file
                        // exists; otherwise it is unflagged.
                        if (cacheItem.flagged) {
                            boolean cachePresent = (cacheEnabled && owner.isCached(cacheItem.filePath));
                            if (!cachePresent) {
                                // No cached file for the item, so it can't stay pinned
                                owner.cacheService.setItemFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cachePresent = (cacheEnabled && owner.isCached(cacheItem.filePath));
                            if (cachePresent) {
                                owner.cacheService.setItemFlag(uri, true);
                            } else {
                                // The cache file is not present (or no longer present)
                                owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        // The state used below is the one read from the CacheItem fetched at the
                        // top of this iteration.
                        CacheItem.CacheState status = cacheItem.state;
                        // With downloads enabled, queued entries are requested again, but only for
                        // streamable items that are not live.
                        if (downloadEnabled && (status == CacheItem.CacheState.QUEUED)) {
                            if (item.isPlayable() && !item.streamType.isLive()) {
                                owner.cacheService.downloadFile(item.uri);
                            }
                        } else {
                            // Reset items that are marked as playing but are not the current track
                            if ((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING)) {
                                // A row marked PLAYING or STREAMING is set to STOPPED unless it is
                                // the service's current item on this list.
                                if (!matchCurrent || !isCurrentItem) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    // This step runs whether or not the cache service knew the uri: the current
                    // item gets STREAMING or PLAYING while playing, PAUSED while paused, and no
                    // change otherwise.
                    if (matchCurrent && isCurrentItem) {
                        CacheItem.CacheState state;
                        if (owner.audioService.isPlaying()) {
                            state = (owner.audioService.isStreaming() ?
                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        } else if (owner.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        owner.cacheService.setItemStatus(uri, state);
                        changed = true;
                    }
                }
            } else {
                // Without a player only the flagged and downloaded checks run, so PLAYING and
                // similar states are left as they are.
                int trackCount = owner.playlist.size();
                for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled();
                     trackIndex++) {
                    AudioItem item = owner.playlist.itemAt(trackIndex);
                    if (item == null) continue;
                    String uri = item.uri;
                    if (!owner.cacheService.isAvailable(uri)) {
                        continue;
                    }
                    CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                    if (cacheItem.flagged) {
                        boolean cachePresent = (cacheEnabled && owner.isCached(cacheItem.filePath));
                        if (cachePresent) {
                            // A flagged item whose file is present needs no change and does not
                            // count as one.
                            continue;
                        }
                        // No cached file for the item, so it can't stay pinned
                        owner.cacheService.setItemFlag(uri, false);
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean cachePresent = (cacheEnabled && owner.isCached(cacheItem.filePath));
                        if (cachePresent) {
                            owner.cacheService.setItemFlag(uri, true);
                        } else {
                            // The cache file is not present (or no longer present)
                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                    } else {
                        continue;
                    }
                    // Reached only after an unflag, a flag or a reset to NONE.
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled run leaves the list alone; only a run that changed something redraws the
            // rows.
            if (isCancelled()) return;
            boolean changed = ((Boolean)result).booleanValue();
            if (!changed || (owner.recyclerView == null)) return;
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the current playlist, restores the scroll and starts any pending track; called once a
     * list has been built or loaded.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, later calls hand the existing adapter the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio601164));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        startCacheSync();
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Scroll position stored by savePlaybackState, 0 when none was stored.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                // A track is started only when the player is stopped, or when it is paused on a
                // different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                restorePlayback = false;
            } else if (restorePlayback) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                restorePlayback = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved list file, passing maxAgeMillis as the greatest
     * age it may have; the replies handled here are the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("zenvilio.wos.Audio601164.PlaylistManager.action.LOAD", null,
            this, Audio601164_PlaylistManager.class);
        playlistIntent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio601164_playlist.json");
        playlistIntent.putExtra("zenvilio.wos.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the uri for remote items
     * and wraps it in R.string.listening_to; for example a title "Song" with no artist, album "A"
     * and year "1999" gives "Song (A, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.detail1;
                String album = item.detail2;
                String year = item.detail3;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                description = item.title;
                // The brackets are added only when at least one of the three details is present.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                }
                // For a remote item the uri is appended after a space.
                if (item.isRemote()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                description = item.uri;
            }
        }
        // The text always goes through the format string, so a null item still yields the format
        // with an empty argument.
        return getString(R.string.listening_to, description);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Decided by the shared helper for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return materialChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio601164_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dialog 3 is the spinner shown while track info is fetched and dialog 2 shows the info; both
     * are started through showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog so a later
                // showDialog(3) builds it afresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll.
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                    setTitle(R.string.audio_context_menu_track_info).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a recreated screen
                            // does not show the dialog again.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing: for dialog 2 it fills the view from the trackInfo fields, and for
     * dialog 3 it starts the fetch, so every showDialog(3) starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView control = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (control != null) {
                    // An empty title falls back to the track_has_no_title string.
                    control.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                control = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only when its string is
                // non-empty and hidden with GONE otherwise; album, year, Shoutcast and description
                // follow the same pattern.
                boolean showArtistInfo = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
                if (showArtistInfo) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (control != null) {
                        control.setText(trackInfoArtist);
                        control.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (control != null) control.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                control = (TextView)trackInfoView.findViewById(R.id.album_text);
                boolean showAlbumInfo = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
                if (showAlbumInfo) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (control != null) {
                        control.setText(trackInfoAlbum);
                        control.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (control != null) control.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                control = (TextView)trackInfoView.findViewById(R.id.year_text);
                boolean showYearInfo = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
                if (showYearInfo) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (control != null) {
                        control.setText(trackInfoYear);
                        control.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (control != null) control.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                control = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                boolean showShoutcastInfo = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
                if (showShoutcastInfo) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (control != null) {
                        control.setText(trackInfoShoutcast);
                        control.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (control != null) control.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                control = (TextView)trackInfoView.findViewById(R.id.description_text);
                boolean showDescription = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
                if (showDescription) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (control != null) {
                        control.setText(trackInfoDescription);
                        control.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no height to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (control != null) control.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            // With no item to query, the progress dialog is removed on the next message-loop pass,
            // after this prepare call returns, and a toast tells the user.
            if (item == null) {
                if (mainHandler != null) mainHandler.post(new Audio601164_TrackInfoErrorRunnable(this));
                return;
            }
            // For a live stream, lastFailedUri holds the uri of the last stream that gave no info.
            // The same uri is not queried again.
            if (item.streamType.isLive()) {
                // Only query the stream again if it was not the last one that failed
                boolean requestLoad = isNewUri(item.uri);
                if (requestLoad) {
                    pendingItem = item;
                    RemoteInfoTask task = new RemoteInfoTask(new Audio601164_TrackFetchCallback(this, item));
                    pendingTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {
                // Non-live items are fetched with fileCallback: local assets from the app's
                // assets, others by uri.
                pendingItem = item;
                InfoCallback fileCallback = new InfoCallback() {
                    @Override
                    public void onMetadataLoaded(final TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null) mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                                trackInfoAlbum = ((info != null) && (info.album != null) ? info.album : "");
                                trackInfoArtist = ((info != null) && (info.artist != null) ? info.artist : "");
                                trackInfoYear = ((info != null) && (info.year != null) ? info.year : "");
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isLocalAsset()) {
                    AssetInfoTask loader = new AssetInfoTask(fileCallback);
                    pendingTask = loader;
                    try {
                        String filename = item.uri;
                        // The asset path is the playlist folder plus the uri when a folder is set,
                        // for example folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if ((folder != null) && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        loader.execute(getAssets().openFd(filename));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null) mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                fillTrackInfo(item, ShoutcastInfo.empty());
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                } else {
                    ShoutcastInfoTask task = new ShoutcastInfoTask(fileCallback);
                    pendingTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastFailedUri; with lastFailedUri "x", the uri "x"
     * gives false and the stream is not queried again.
     */
    private boolean isNewUri(String uri) {
        return (uri != null) && (!uri.equals(lastFailedUri));
    }

    /**
     * A stream's now-playing text goes under the title after two line separators, and the listener
     * figures fill the Shoutcast section. ShoutcastInfo.empty() is matched by identity and clears
     * that section. Artist, album and year are always emptied here.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");
            // A non-empty now-playing text, for example "Live", makes the title "Title", two line
            // separators, then "Live".
            trackInfoTitle = (info.getDescription().length() > 0 ?
                item.title + newline + newline + info.getDescription() : item.title);
            // online other than 0 selects the online status string.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the info dialog for a fetched result: pending state is cleared at once, so a save
     * taken before the post runs does not restart the fetch, and the dialog work is posted to the
     * main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                fillTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewUri(item.uri);
            }
        });
    }

    /**
     * A new track's info is shown from the top.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies a repeat mode to the service, the screen's list, the icon and the preferences; the
     * stored value is what getRepeatMode returns later, so it also decides the mode after a
     * restart.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Empty messages show nothing; otherwise the one shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) return;
        // OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
        // active color, and ALL_TRACKS the plain repeat icon in the active color, so OFF and
        // ALL_TRACKS differ by color only.
        switch (mode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the play mode on the screen's list and the service's list, shuffling each when SHUFFLE
     * is chosen, then updates the icon and stores the mode.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String message) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = ((audioService != null) ?
            audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            // The service's list is shuffled on its own only when there is no screen list or its
            // content differs from the screen's.
            if ((mode == Playlist.PlayMode.SHUFFLE) &&
                ((playlist == null) || !servicePlaylist.sameContentAs(playlist))) {
                // Shuffle the service playlist, if it wasn't shuffled with the original list
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.PlayMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) return;
        // SHUFFLE only recolors the icon and keeps its drawable; other modes reset the shuffle
        // drawable in the inactive color.
        switch (mode) {
            case SHUFFLE:
                shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets up the controls and list, restores the saved state, then either starts a load through
     * the playlist manager or builds the list at once; binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio601164_activity_title);
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar is inflated into the stub; the stub is hidden when inflation gives no
        // view.
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Create button handlers
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows never change the list's own size, so RecyclerView can skip some layout work.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = ColorUtils.appIconFor(this);
        }

        boolean gettingTrackInfo = false;
        // A recreated screen gets back the dialog state, the pending fetch, the title and the
        // refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The launch intent may name a track to play once the list is ready. -1 means none.
            // A recreated screen does not ask again.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        restorePlayback = false;
        // When the manager is already loading, no second request is made; the result arrives as a
        // broadcast.
        if (!Audio601164_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio601164_track_types, R.array.Audio601164_track_files);
            // An expandable list is loaded from the saved file; the refresh item is needed to
            // expand it again.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old, unless track info is being restored
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L));
            } else {
                // A non-expandable list is built from the four resource arrays with the stored
                // modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio601164/playlist_1041745_798737_601164";
                expander = expander.withResources(this,
                    R.array.Audio601164_track_files, R.array.Audio601164_track_titles,
                    R.array.Audio601164_track_descriptions, R.array.Audio601164_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // Only a fresh start works out the expandable flags here; a recreated screen has them
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio601164_track_types, R.array.Audio601164_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the refresh spin.
            if (Audio601164_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
            getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyColors take the toolbar theme's color.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no swatch color, so the bar keeps its background; the text color still goes to
     * applyColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlBar != null) {
                musicControlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog state, fetch state, title and refresh flags so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so a restore sees null otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll is read only while it is showing; otherwise the last stored
        // value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollControl = trackInfoView.findViewById(R.id.scrollview);
            if (scrollControl != null) {
                trackInfoScrollY = scrollControl.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Shuffle choices leave handled false, so they also reach super; repeat choices need a
     * playlist to count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is stored before the list is expanded again.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                // The share text is the service's current title plus the uri of a remote item,
                // else the screen list's current item, else the app's name.
                String actionMessage = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        actionMessage = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (actionMessage.length() > 0) actionMessage += " ";
                        actionMessage += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    actionMessage = describeTrack(playlist.currentItem());
                }
                if (actionMessage.length() == 0) {
                    actionMessage = getString(R.string.listening_to, ColorUtils.appNameFor(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, actionMessage);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop is sent as a service intent rather than a direct call.
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items matching the stored modes; the repeat submenu falls back to "off"
        // for any other mode.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int shuffleItem = (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(shuffleItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int repeatItem = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(repeatItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown as an action when enabled and removed from the menu otherwise.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set; a spin asked for earlier
        // starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) startRefreshSpin();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Starts the refresh progress now, or once the refresh action exists
    void startRefreshSpin() {
        // When the item already exists the spin runs now and nothing stays pending; otherwise
        // onCreateOptionsMenu picks it up.
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        showRefreshProgress = pending;
    }

    /**
     * Collapses the spin if shown and drops any pending request.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Context menu group ids: 6 is track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 to
     * 19 the cache actions. Each item id carries the track index. The ringtone entry is offered only on devices with phone
     * service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Nothing is added for an invalid index; a null item still gets the sound and share
        // entries under a generic header.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache and playback actions of onContextItemSelected, by the row's cache state.
            if ((cacheService != null) && (item != null))
                cacheService.addCacheMenuItems(contextMenu, item, index);
        }
    }

    /**
     * The item id is the row index and the group id the action; -1 ids are not row items and go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info is shown by starting dialog 3, whose onPrepareDialog fetches the info for
        // pendingItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.itemAt(itemIndex);
                if (trackItem != null) {
                    trackItem.streamType.isLive();
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound needs the system write-settings permission first and the
                    // storage permission next; each step stores the request so it can continue
                    // later.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex);
                        return true;
                    }
                    requestWriteSettings(1, itemIndex);
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemIndex);
                        return true;
                    }
                    requestWriteSettings(2, itemIndex);
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemIndex);
                        return true;
                    }
                    requestWriteSettings(3, itemIndex);
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.itemAt(itemIndex);
                        if (trackItem != null) {
                            String description = describeTrack(trackItem);
                            // describeTrack never returns an empty string, so the description is
                            // what is shared.
                            String text = (description.length() == 0
                                ? getString(R.string.listening_to, ColorUtils.appNameFor(this, themeId))
                                : description);
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupId) {
                    // Download then play: a play intent for this row is wrapped in a PendingIntent
                    // and handed to the cache as the autoplay intent; live streams and unplayable
                    // items are skipped.
                    case 11:
                        if (playlist != null) {
                            AudioItem trackItem = playlist.itemAt(itemIndex);
                            if ((trackItem != null) && trackItem.isPlayable() && !trackItem.streamType.isLive()) {
                                // Fresh request codes from IdGenerator keep each PendingIntent
                                // from being matched to an earlier one with an equal intent.
                                int requestCode = IdGenerator.next();
                                Playlist current = playlist;
                                String title = trackItem.title;
                                Intent playIntent = new Intent("zenvilio.wos.audio.action.PLAY", null, this,
                                    AudioService.class);
                                playIntent.putExtra("zenvilio.wos.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
                                if (current != null) {
                                    playIntent.putExtra("zenvilio.wos.extra.PLAYLIST_ID", current.id);
                                }
                                playIntent.putExtra("zenvilio.wos.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio601164_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("zenvilio.wos.extra.TITLE", title);
                                }
                                // A PendingIntent that loads the saved list file travels with the
                                // play intent.
                                Intent loadIntent = Audio601164_PlaylistManager.createLoadIntent(this,
                                    "Audio601164_playlist.json");
                                playIntent.putExtra("zenvilio.wos.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service gets the download directly; otherwise
                                    // a DOWNLOAD intent starts the service with the same autoplay
                                    // intent.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(trackItem.uri, false, true, autoplayIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("zenvilio.wos.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("zenvilio.wos.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("zenvilio.wos.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("zenvilio.wos.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    case 12:
                        // Download only, through the bound service or a DOWNLOAD intent when it
                        // isn't bound.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.itemAt(itemIndex);
                            if ((trackItem != null) && trackItem.isPlayable() && !trackItem.streamType.isLive()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(trackItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("zenvilio.wos.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("zenvilio.wos.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("zenvilio.wos.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        return true;
                    case 13:
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem trackItem = playlist.itemAt(itemIndex);
                            if (trackItem != null) {
                                cacheService.cancelDownload(trackItem.uri);
                                return true;
                            }
                        }
                        return true;
                    case 14:
                    // Groups 14 and 15 both just play the row.
                    case 15:
                        playTrack(itemIndex);
                        break;
                    case 16:
                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing.
                        if ((audioService != null) && (playlist != null)
                                && playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                            return true;
                        }
                        return true;
                    case 17:
                        if ((audioService != null) && (playlist != null)
                                && playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                            return true;
                        }
                        return true;
                    case 18:
                        // Restarting the current track seeks to 0 and clears its stored progress;
                        // for other rows only the stored progress is cleared.
                        if ((audioService != null) && (playlist != null)) {
                            boolean reset = false;
                            if (playlist.matches(audioService.getPlaylist()) && (playlist.currentIndex() == itemIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.uriAt(itemIndex), 0);
                                }
                                reset = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.uriAt(itemIndex), 0);
                                reset = true;
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    case 19:
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when it isn't bound.
                        if (playlist != null) {
                            AudioItem trackItem = playlist.itemAt(itemIndex);
                            if (trackItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(trackItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("zenvilio.wos.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("zenvilio.wos.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
        }
        return true;
    }

    /**
     * Handles the control bar buttons by view id; play, pause and stop go to the service as
     * intents.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this list and starts from the list's current index, 0
                // when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("zenvilio.wos.extra.TRACK_INDEX",
                    (playlist != null ? playlist.currentIndex() : 0));
                playIntent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next move the service when it plays this list; otherwise only the
            // screen list's cursor moves and the rows are redrawn.
            if (isCurrentPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
            if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the list in the manager's static slot and then asks the manager to save it to the
     * list file.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("zenvilio.wos.Audio601164.PlaylistManager.action.SAVE", null,
            this, Audio601164_PlaylistManager.class);
        playlistIntent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME",
            "Audio601164_playlist.json");
        Audio601164_PlaylistManager.setLastPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row, plus the list's playback state and current track, for
     * later starts.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, stored as 0.
        if (listIndex == -1) listIndex = 0;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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

    /**
     * Request code 50 returns from the write-settings screen opened by requestWriteSettings; if
     * writing is now allowed the stored request goes on to the storage step, otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * grantResults is empty when the request was interrupted, so nothing is set. Request code 3
     * (alarm) maps to TYPE_ALARM. The pending request is always cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request so that permission callbacks can finish it. When permission is already
     * held, the sound is set at once.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // The request is stored first so the dialog listeners and permission callbacks can finish
        // or clear it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the permission, a dialog asks first; OK requests
            // it with the stored code, cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ActivityCompat.requestPermissions(Audio601164.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            } else {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // The answer comes to onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                requestCode);
            return;
        }
        // With the permission held the sound is set at once and the request cleared.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and asks before opening the system write-settings page for this package;
     * the page returns to onActivityResult with code 50.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:zenvilio.wos"));
                        startActivityForResult(intent, 50);
                    } else {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * One listener serves both OK and Cancel, and tells them apart by which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live stream, and
     * phone service for the ringtone type; any failure shows a toast and stops. Otherwise
     * SetRingtoneService gets the item, folder and type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.streamType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("zenvilio.wos.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("zenvilio.wos.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("zenvilio.wos.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws.
     */
    private String getTypeName(int ringtoneType) {
        int nameRes;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant from API 23; older versions always allow
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded: an EXPANDED status expands again, a SAVED status
        // reloads with the one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio601164_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each step, so they run
     * in pairs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingRequested keeps a bind that is still pending from being started twice.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent bindIntent = new Intent("zenvilio.wos.audio.action.START",
                null, this, AudioService.class);
            bindIntent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it.
        if (!cacheBound) {
            bindService(new Intent("zenvilio.wos.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("zenvilio.wos.broadcast.STATE_CHANGED");
            intentFilter.addAction("zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("zenvilio.wos.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is added to the filter along with the actions the receiver handles.
            intentFilter.addAction("zenvilio.wos.broadcast.TRACK_CHANGED");
            intentFilter.addAction("zenvilio.wos.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("zenvilio.wos.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("zenvilio.wos.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "zenvilio.wos.Audio601164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("zenvilio.wos.Audio601164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("zenvilio.wos.Audio601164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("zenvilio.wos.Audio601164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("zenvilio.wos.Audio601164.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Controls are refreshed now and again when the service connects.
        refreshPlayerUi();
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service; the seek bar is looked up
     * on each call since onStop clears the field.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // True whenever the service holds a list matching this one, whether it plays, is paused or
        // is stopped.
        if ((audioService != null) && isCurrentPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is only filled in when none is set or it shows "no track", so a
                // now-playing text already shown is kept.
                if ((trackTitleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }
                String currentTime;
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    currentTime = TimeFormat.format(seekPos);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                // The variable is reused for the total time, "0:00" when the duration is -1.
                setCurrentTime(currentTime);
                currentTime = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) currentTime = TimeFormat.format(duration);
                setTotalTime(currentTime);
                // The one-second progress loop starts only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Only drags by the user seek the player, and only on the list it is playing;
                    // set progress from code is ignored.
                    if (fromTouch && (audioService != null)) {
                        if (isCurrentPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
        } else {
            // With no service or another list playing, the controls are reset and disabled and all
            // rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only while playing this list; exactly one of the two buttons is
        // visible.
        boolean showPause = playing && isCurrentPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Acts only when the time view exists, and leaves it visible so it can't stay hidden after the
     * blink stops.
     */
    void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the screen list's current index, hands the list to the service and starts the track;
     * with no adapter item or no service nothing else happens.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("zenvilio.wos.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the title view makes setTrackTitle look it up again.
            trackTitleView = null;
            // Without a bound service the same intent is used to bind, and onServiceConnected
            // refreshes the controls.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    // Hands the playlist loaded by the manager to the player service, keeping its current track
    private void syncServicePlaylist(Playlist loaded) {
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reseed();
                // When the service plays a different object that doesn't match the loaded list,
                // the service keeps its own list.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item;
                    // otherwise the current item is searched in the loaded list by item and then
                    // by uri, giving -1 when absent.
                    int index = servicePlaylist.currentIndex();
                    if ((index == -1) || !AudioItem.sameItem(servicePlaylist.itemAt(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the loaded list leaves its current index as it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Seeds the manager with a list carrying the key, modes and id, then asks it to expand the
     * four resource arrays and save the result to the list file; the refresh spin runs until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("zenvilio.wos.Audio601164.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio601164_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio601164/playlist_1041745_798737_601164";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio601164_PlaylistManager.setLastPlaylist(expander.build());
        playlistIntent.putExtra("zenvilio.wos.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio601164_track_files);
        playlistIntent.putExtra("zenvilio.wos.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio601164_track_titles);
        playlistIntent.putExtra("zenvilio.wos.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio601164_track_descriptions);
        playlistIntent.putExtra("zenvilio.wos.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio601164_track_types);
        playlistIntent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME",
                "Audio601164_playlist.json");
        playlistIntent.putExtra("zenvilio.wos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshSpin();
    }

    /**
     * Preference file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("zenvilio.wos.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins, with OFF as default; Enum.valueOf throws on an unknown stored name.
     * The playlist, the service and OFF are used only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup for the play mode, with SEQUENTIAL as default.
     */
    private Playlist.PlayMode getShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.PlayMode mode;
        if (prefs != null) {
            mode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playMode;
            }
            if (audioService != null) {
                return audioService.getPlayMode();
            }
            mode = Playlist.PlayMode.SEQUENTIAL;
        }
        return mode;
    }

    private boolean isCurrentPlaying() {
        return (audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * True only for a non-empty path whose file, resolved by the cache service, exists.
     */
    private boolean isCached(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
            new File(cacheService.getFilePath(path)).exists();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll and playback state are stored each time the screen is paused.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // An info fetch still running is cancelled and the service reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio601164_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The blinking time stops with the screen; onServiceConnected starts it again.
        stopBlink();
        // A bind still pending is dropped too.
        if (serviceBound || bindingRequested) {
            // Unbinding also covers a bind still pending, so onStart binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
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
        // View fields are cleared so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The text is recorded even when no title view exists, so later checks see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * color -1 takes the active color from the toolbar theme, keeping the placeholder when no
     * theme is set; any other value becomes the active color. The inactive color is a tint of it
     * from that theme, or equal to it without one.
     */
    private void applyColors(int color) {
        boolean applyActiveTheme = (color == -1);
        if (applyActiveTheme) {
            int themeResId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.colorOf(ThemeUtils.themeFor(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor =
                ThemeUtils.tintOf(ThemeUtils.themeFor(this, themeResId), activeColor);
        }
        // Play, pause, previous, next and the texts use the active color; shuffle and repeat start
        // inactive until the update icon methods recolor them.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView control = (TextView)findViewById(R.id.track_title);
        if (control != null) {
            control.setTextColor(activeColor);
        }
        control = (TextView)findViewById(R.id.time_current);
        if (control != null) {
            control.setTextColor(activeColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        control = (TextView)findViewById(R.id.time_total);
        if (control != null) {
            control.setTextColor(activeColor);
        }
    }
}
