/*
 * Lists one audio playlist, plays its tracks through a bound AudioService and offers per-row
 * actions: track info, sharing, setting a ringtone, notification or alarm sound, and caching. The
 * playlist is either built straight from resource arrays or handed over by
 * Audio601143_PlaylistManager through local broadcasts. It is then given to the service whenever
 * the service holds no list or a matching one, so the screen and the service share one current
 * index and one playback state. Services are bound and receivers registered in onStart and
 * released in onStop, and service broadcasts keep the seek bar, times, title and rows current.
 * Permission dialogs and the track-info dialogs keep their pending request in fields between
 * callbacks, and the info dialog's contents are saved in the instance bundle.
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
 * The activity is its own button listener and its own row-click and row-menu listener.
 * PlaylistAdapter calls back onItemClick and onCreateItemContextMenu with row positions that index
 * this.playlist, so those positions are only meaningful while the adapter shows the same list as
 * that field.
 */
public class Audio601143 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {

    private static boolean sFlag = true;
    /**
     * One helper shared by all instances; it is used only by isParentReachable, with the
     * "material" argument.
     */
    private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means not yet resolved. onCreate replaces it with ColorUtils.appIconFor, and the share
     * fallbacks pass it to ColorUtils.appNameFor.
     */
    int accentColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every method
     * checks it for null, because taps, menus and broadcasts can arrive before the first bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceLink playbackSession;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache connection's onServiceConnected and its disconnect or the unbind in
     * onStop. onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync is meant to run: startCacheSync cancels the previous task before it creates
     * the next one, and onStop cancels the last one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated layout of dialog 2. It is kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved across recreation,
     * reapplied after the description is filled, and reset to 0 whenever a new track's info is
     * produced.
     */
    int trackInfoScrollY;
    /**
     * Contents of the info dialog (id 2). They are filled by showTrackInfo or by the metadata
     * callback, copied into the views by onPrepareDialog, and written to and read back from the
     * instance bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched while the progress dialog (id 3) is up.
     * onSaveInstanceState stores it as "GettingTrackInfo", and onCreate treats a restored value as
     * an info request still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it; every result path clears it first.
     */
    InfoFetchTask pendingTask;
    /**
     * volatile, so a write made on any thread is seen by isNewUri on the main thread.
     * onSaveInstanceState stores it under the bundle key "LastBad7Html" and onCreate reads it
     * back.
     */
    volatile String lastFailedUri;
    /**
     * True while the info dialog should be visible. onPrepareDialog fills dialog 2 only when it is
     * set, the dialog's OK button and cancel clear it, and it is saved as "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. onServiceConnected may swap in the service's own instance and
     * PlaylistManagerReceiver swaps in the manager's list, so code must read the field each time
     * rather than keep an older reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When set, the first bind or refresh that finds both a list and a bound service starts track
     * 0; it is cleared once that happens. onCreate sets it false.
     */
    private boolean startPlaybackPending;
    /**
     * Shared by the storage-permission and write-settings flows: the pending action code (1
     * ringtone, 2 notification, 3 alarm, the same numbers as the context-menu groups) and the row
     * it applies to. -1 in either means nothing is pending.
     */
    private int storageRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart with PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The last text put in the title view. It is compared with the no_track string to decide
     * whether a title may be replaced, and it is saved as "StatusText" and shown again on
     * recreation.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    private int swatchColor;
    /**
     * toolbarColor tints the transport controls, the time labels, the title and any active shuffle
     * or repeat indicator; indicatorColor tints the inactive indicators. applyToolbarColors
     * recomputes both.
     */
    private int toolbarColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound tracks a live playback connection. bindRequested marks a bind that was started
     * and not yet undone, so onStart and playTrack do not bind twice and onStop unbinds even while
     * the connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Runs on every bind of the playback service. The service reference is stored first, so that
     * refreshControls, isPlayingThisPlaylist and the playlist reconciliation below all see it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceReference; the null checks below allow
            // for get() returning null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null) {
                // A service that is paused on this list when the screen comes back restarts the
                // blinking time label, which onStop stopped.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }
            }

            // Three cases. A service with no list or an empty one gets this list with autostart
            // off. A service list that matches this one replaces this screen's instance, so both
            // work on the same object and index, and the adapter is re-pointed at it. Any other
            // list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(playlist2)) {
                    playlist = playlist2;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist2);
                    }
                }

                // A launch track from the intent wins over the generic start-at-zero request. Each
                // is consumed once, so a later rebind does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Indicators are redrawn on every bind from the modes read by getShuffleMode and
            // getRepeatMode, which take the stored preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until the next bind
            // or onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binds the cache service. Every connect sets the cache file name, merges this screen's own
     * file and then starts the row sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            // The shared file name "audio_cache.dat" is set before mergeAndDelete receives this
            // screen's own "Audio601143_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio601143_cache.dat");
            // The rows' cache state is synced once the cache service is there.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            playbackSession = null;
        }
    };
    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkState is the visibility to apply on the next tick, and each tick flips it.
            // Starting from false, the ticks give INVISIBLE, VISIBLE, INVISIBLE and so on. Nothing
            // happens until the time view has been looked up.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Moves the seek bar once per second. It reposts itself only while isPlaying is true, so
     * pausing or stopping ends the loop without any removeCallbacks.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // getPosition returns -1 when no position is known, and the label then reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a refresh-progress request made before the options menu
     * existed, so onCreateOptionsMenu can replay it. needRefresh decides whether the menu keeps
     * its refresh item at all. Both are saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable reports that the resource tracks need the manager. Only then
     * is the list loaded, saved and re-expanded through Audio601143_PlaylistManager.
     */
    private boolean playlistExpandable;
    /**
     * Gate the ringtone, notification, alarm and share rows of the context menu and their
     * handlers. shareAction decides whether the options menu keeps its share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareAction = true;
    /**
     * Created together with the activity on the main thread, so runnables that fetch callbacks
     * post to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * A track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed by
     * onServiceConnected or by refreshPlaylistView, whichever first has both a list and a bound
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one row. A title with details becomes "title (d1, d2, d3)",
     * skipping empty details; a remote item then adds a space and its uri; an item without a title
     * uses its uri alone. Example: title "Song", detail1 empty, detail2 "Band", detail3 "1999"
     * gives "Song (Band, 1999)". A null item formats the listening_to string with "".
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                String detail1 = audioItem.detail1;
                String detail2 = audioItem.detail2;
                String detail3 = audioItem.detail3;
                boolean detail1Nonblank = detail1 != null && detail1.length() > 0;
                boolean detail2Nonblank = detail2 != null && detail2.length() > 0;
                boolean detail3Nonblank = detail3 != null && detail3.length() > 0;
                if (detail1Nonblank || detail2Nonblank || detail3Nonblank) {
                    // The first non-empty detail is appended bare and each later one after ", ",
                    // so no leading comma appears. With details only in detail3 the result is
                    // "title (d3)".
                    String titleWithDetails = title + " (";
                    if (detail1Nonblank) {
                        titleWithDetails = titleWithDetails + detail1;
                        if (detail2Nonblank) {
                            titleWithDetails = titleWithDetails + ", " + detail2;
                        }
                        if (detail3Nonblank) {
                            titleWithDetails = titleWithDetails + ", " + detail3;
                        }
                    } else if (detail2Nonblank) {
                        titleWithDetails = titleWithDetails + detail2;
                        if (detail3Nonblank) {
                            titleWithDetails = titleWithDetails + ", " + detail3;
                        }
                    } else if (detail3Nonblank) {
                        titleWithDetails = titleWithDetails + detail3;
                    }
                    title = titleWithDetails + ")";
                }

                text = title;
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Carries out action requestCode (1 ringtone, 2 notification, 3 alarm) on row itemIndex once
     * writing to external storage is allowed. The code and the row are stored first, because
     * onRequestPermissionsResult receives only the code and reads the row from pendingItemIndex.
     * If permission is already granted, the action runs at once and the pending fields are
     * cleared.
     */
    private void requestStoragePermission(final int requestCode, final int itemIndex) {
        this.storageRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that a rationale is due, the user confirms in this screen's
            // own dialog before the system request is made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to the system request; every other
                        // outcome drops the pending request.
                        switch (which) {
                            default: {
                                storageRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE: {
                                storageRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio601143.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, storageRequestCode);
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        storageRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                // The pending fields stay set here, so the dialog and then the permission result
                // can finish the request.
                return;
            }
            // No rationale needed: the system dialog is shown directly, and its answer arrives in
            // onRequestPermissionsResult with the same code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Any other code does nothing here, but the pending fields are still cleared below.
        switch (requestCode) {
            case 1: {
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case 2: {
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3: {
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            default: {
                break;
            }
        }
        this.storageRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, accepting a copy no older than
     * maxAge milliseconds (86400000 is one day). The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("zenvilio.wos.Audio601143.PlaylistManager.action.LOAD", null, this, Audio601143_PlaylistManager.class);
        intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio601143_playlist.json");
        intent.putExtra("zenvilio.wos.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows dialog 2 for a stream item with the stream data that was fetched. The pending fields
     * are cleared at once, so a later cancel or onDestroy does not cancel a finished task. The
     * dialog work is posted to the main-thread handler, so callers need not be on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates and prepares it anew.
                    removeDialog(3);
                    String str;
                    // ShoutcastInfo.empty() is compared by identity as the "no data" value. With
                    // data, the title gets the stream description after a blank line and the
                    // status lists online state, current and unique listeners, peak, maximum and
                    // bitrate, one per line. Without data the status stays empty and its section
                    // is hidden.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getDescription().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getDescription() : audioItem.title;
                        str = (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        str = "";
                    }
                    trackInfoShoutcast = str;
                    // Stream items have no artist, album or year, so these are blanked to drop
                    // values left from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(2);
                    isNewUri(audioItem.uri);
                }
            });
        }

    }

    /**
     * Applies playMode to this list and to the service's list, then redraws the indicator, stores
     * the mode's name under "PLAYLIST_MODE" and shows toastText when it is non-empty. A null
     * toastText, as passed from the options menu, shows nothing.
     */
    private void setShuffleMode(Playlist.PlayMode playMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                this.playlist.shuffle();
            }

        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playMode = playMode;
            // The service's list is shuffled only when this list is null or the two lists differ
            // in content; with equal content only its mode field is set.
            if (playMode == Playlist.PlayMode.SHUFFLE && (this.playlist == null || !playlist.sameContentAs(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(playMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
            if (sharedPreferencesEdit != null) {
                sharedPreferencesEdit.putString("PLAYLIST_MODE", playMode.name());
                sharedPreferencesEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Shuffle on keeps the drawable and tints it with toolbarColor; any other mode resets the
     * drawable and tints it with indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.PlayMode playMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playMode) {
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case SHUFFLE: {
                    imageButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }

    }

    /**
     * Same pattern as setShuffleMode, stored under "REPEAT_MODE". The service receives the mode
     * through its setter, while this list's field is set directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
            if (sharedPreferencesEdit != null) {
                sharedPreferencesEdit.putString("REPEAT_MODE", repeatMode.name());
                sharedPreferencesEdit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF and any unlisted mode show the plain repeat icon in indicatorColor. ONE_TRACK swaps to
     * the repeat-one icon and ALL_TRACKS keeps the plain icon, and both end tinted with
     * toolbarColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                }
                break;
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * One click listener serves both buttons, so it must tell them apart by its which argument.
     * Back or a touch outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this list, so a service busy with another list leaves play visible here. The
     * buttons are looked up lazily and missing ones are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only for a non-null uri that differs from the last uri recorded in lastFailedUri.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(this.lastFailedUri);
    }

    /**
     * The lookup has answered: no fetch is pending any more, so none is saved or cancelled.
     */
    void stopTrackInfoLookup() {
        this.pendingTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * A new track's info is shown from the top.
     */
    void updateTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so the next showDialog(2) builds it anew.
     */
    void resetTrackInfoDialog() {
        this.removeDialog(2);
    }

    /**
     * Used when canWriteSettings is false. The pending code and row are stored, and OK opens the
     * system write-settings page for this package with request code 50. onActivityResult then goes
     * on to the storage step if access was granted; cancel or any other button clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.storageRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        storageRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE: {
                        storageRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                    break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:zenvilio.wos"));
                        startActivityForResult(intent, 50);
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                storageRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Null and empty messages are ignored. The toast is created once with empty text and then
     * reused for every message.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * adjustColor -1 means the toolbar color is taken from the toolbar theme; if that theme cannot
     * be resolved, toolbarColor keeps its previous value. indicatorColor starts equal to
     * toolbarColor and is then replaced by the theme's tint of it. Controls, labels and title get
     * toolbarColor; shuffle and repeat get indicatorColor until their update methods tint an
     * active mode.
     */
    private void applyToolbarColors(int adjustColor) {
        if (adjustColor == -1) {
            int themeAttr = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                adjustColor = ThemeUtils.colorOf(ThemeUtils.themeFor(this, themeAttr));
                this.toolbarColor = adjustColor;
            }
        } else {
            this.toolbarColor = adjustColor;
        }
        this.indicatorColor = this.toolbarColor;
        int themeAttr = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.indicatorColor = ThemeUtils.tintOf(ThemeUtils.themeFor(this, themeAttr), this.toolbarColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarColor);
        }
        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.toolbarColor);
        }
    }

    /**
     * TYPE_RINGTONE needs telephony hardware. Live streams cannot be set as any sound. External
     * storage must be mounted before the service is started.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. The first failed check shows a long
        // toast and stops; an index that fails isValidIndex gives
        // error_could_not_get_selected_item. Only when every check passes is SetRingtoneService
        // started with the item, the playlist folder and the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem;
            if (this.playlist != null) {
                audioItem = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.itemAt(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("zenvilio.wos.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("zenvilio.wos.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("zenvilio.wos.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; a layout without it makes the call a no-op.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Marks trackIndex current in this list, then asks the service to play it. Nothing is sent if
     * the adapter has no item at that index or the service is not bound yet. The intent is started
     * and, when unbound, also used for the bind, so the service keeps running as a started service
     * after this screen unbinds.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            // The service always gets this activity's list with startIndex reset, and the track is
            // picked by the TRACK_INDEX extra.
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("zenvilio.wos.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes refreshControls take the title from the service
            // again, because its check treats a null view as stale.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshControls();
            }
        }
    }

    /**
     * Looked up lazily like the total-time label; the blink timer and stopBlink use the same
     * cached view.
     */
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased followed by "_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are valid here; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
            }
            break;
        }
        return this.getString(nameId);
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons with no_track
     * still see the intended text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist with the fixed key, the automatic source, the stored modes and this
     * class's name as id, then publishes it as the manager's current playlist. The manager is then
     * asked to fill it from the four resource arrays and save it to the JSON file. Refresh
     * progress shows until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("zenvilio.wos.Audio601143.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio601143_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio601143/playlist_1041745_798737_601143";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.playMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio601143_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601143_track_files);
        intent.putExtra("zenvilio.wos.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601143_track_titles);
        intent.putExtra("zenvilio.wos.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601143_track_descriptions);
        intent.putExtra("zenvilio.wos.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601143_track_types);
        intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio601143_playlist.json");
        intent.putExtra("zenvilio.wos.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and re-points it afterwards, restarts the cache sync,
     * scrolls to the row stored by savePlaylistPosition, then handles a pending playback request.
     * Example: autoPlayTrack 4 with the service paused on another list plays track 4; paused on
     * this list it plays nothing, and autoPlayTrack is still reset to -1.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio601143));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        startCacheSync();
        // getPreferences is this activity's own preference file, separate from getPrefs, which
        // holds the play and repeat modes.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // A pending request starts playback only when the service is stopped, or paused on
                // a different playlist; a paused service on this playlist is left to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

            } else {
                return;
            }
        } else {
            return;
        }

        // Reached only after one of the two pending branches has run, so startPlaybackPending is
        // cleared only when a request was handled.
        startPlaybackPending = false;
    }

    /**
     * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("zenvilio.wos.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws for a name that is not a constant, so whenever preferences exist a mode
     * is returned, OFF when none is stored. The fallbacks to the list, the service and OFF run
     * only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the same fallback
     * order.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode playMode = null;
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            playMode = Playlist.PlayMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (playMode == null) {
            if (this.playlist != null) {
                playMode = this.playlist.playMode;
            } else if (this.audioService != null) {
                playMode = this.audioService.getPlayMode();
            } else {
                playMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Stores the first fully visible row under "listIndex", using 0 when none is fully visible
     * (-1), and also the list's playback state name and current index. refreshPlaylistView scrolls
     * back to "listIndex" after the next list arrives.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();
                if (sharedPreferencesEdit != null) {
                    sharedPreferencesEdit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        sharedPreferencesEdit.putString("playerState", this.playlist.playbackState.name());
                        sharedPreferencesEdit.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    sharedPreferencesEdit.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its list matches this one per Playlist.matches; it does
     * not check that anything is playing. It routes prev, next and seeks, and it filters the
     * service's broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M) on; earlier versions have no runtime check,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager also counts as a phone; only PHONE_TYPE_NONE gives false, which
     * hides the ringtone row and blocks TYPE_RINGTONE in setRingtone.
     */
    private boolean hasPhone() {
        boolean phone = false;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            phone = true;
        }
        return phone;
    }

    /**
     * With the refresh item present, its action view is expanded at once; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Collapses the action view and drops any remembered request, so a menu created later does not
     * show progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service. When the service plays this
     * list, the bar's maximum is the duration, position and times are shown, and the progress loop
     * starts if it is playing. Otherwise everything resets to 0:00 and no_track, blinking stops
     * and the rows redraw. A layout without the seek bar skips all of it.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced from the service only when no title view is cached, no
                    // title was set yet, or it still reads no_track; a now-playing or error text
                    // already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTitle());
                    }
                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    // getDuration returns -1 when the length is unknown, for example on a live
                    // stream, and the label then shows 0:00.
                    if (duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on every refresh. Only changes made by the user seek,
                // and the label follows the drag even when the seek is skipped.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                            return;
                        }
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Publishes this list as the manager's current playlist and asks the manager to save it to the
     * JSON file; the resulting PLAYLIST_SAVED broadcast needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("zenvilio.wos.Audio601143.PlaylistManager.action.SAVE", null, this, Audio601143_PlaylistManager.class);
        intent.putExtra("zenvilio.wos.PlaylistManager.extra.FILENAME", "Audio601143_playlist.json");
        Audio601143_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Leaves the label visible after stopping; does nothing until the time view has been looked up
     * at least once.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    // Hands a freshly loaded playlist to the service, carrying over the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service had no list, it
        // simply receives newPlaylist below.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reseed();
                // When the service's list is this screen's current instance, the new list keeps
                // its own index. The index is carried over only for a service list that matches
                // newPlaylist, and a list that matches neither leaves the service untouched.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if the item at that index is the item
                    // the service is actually playing. Otherwise the playing item is looked up in
                    // the new list, first as an item and then by uri. If nothing matches, index stays
                    // -1 and isValidIndex leaves the new list's index untouched.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.sameItem(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied whenever it had a list, so rows drawn from the new
                // list show the same playing or paused state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio601143.eventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.itemAt(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasPhone()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache and playback actions of onContextItemSelected, by the row's cache state.
            if (this.audioCacheService != null && audioItem != null)
                this.audioCacheService.addCacheMenuItems(contextMenu, audioItem, index);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio601143_activity_title);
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
        // The parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio601143.sParentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only request 50, the write-settings page opened by requestWriteSettingsPermission, is
     * handled, and super runs for every code. If access was granted and a request is pending, it
     * goes on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            default: {
            }
            break;
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.storageRequestCode != -1 && this.pendingItemIndex != -1) {
                        this.requestStoragePermission(this.storageRequestCode, this.pendingItemIndex);
                    }
                } else {
                    this.storageRequestCode = -1;
                    this.pendingItemIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.pause: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            }
            case R.id.prev: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.next: {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
                return;
            }
            case R.id.play: {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a list the service is asked for track 0.
                    intent.putExtra("zenvilio.wos.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.currentIndex() : 0);
                    intent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio601143.eventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
                return;
            }
            case R.id.indicator_repeat: {
                // Each tap moves one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    default: {
                        return;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                    break;
                }
            }
            break;
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
                if (this.getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlayMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                switch (menuItem.getGroupId()) {
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                    // Group 19 deletes the row's cached file: directly when the cache service is
                    // bound, otherwise through a DELETE intent started on the cache service.
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.itemAt(itemId);
                            if (audioItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("zenvilio.wos.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("zenvilio.wos.extra.FROM_URI", audioItem.uri);
                                    this.startService(intent);
                                }
                                return true;
                            }
                        }
                        return true;
                    }
                    // Group 18 resets the row's saved progress to 0. When the row is the service's
                    // current track on this list, playback also seeks to the start; the rows
                    // redraw only if something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean isCurrentTrack = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.currentIndex() == itemId;
                            boolean updated = false;
                            if (isCurrentTrack) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoStart(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.uriAt(itemId), 0);
                                }
                                updated = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.uriAt(itemId), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }

                        }
                        return true;
                    }
                    // Groups 17 and 16 stop or pause only when the row is the service's current
                    // track on this list; for any other row they do nothing but still return true.
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.currentIndex() == itemId) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.currentIndex() == itemId) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        return true;
                    }
                    // Groups 14 and 15 both play the row, the same as a tap.
                    case 15:
                    case 14: {
                        this.playTrack(itemId);
                        Audio601143.eventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    // Group 13 cancels the row's download, only when the cache service is bound.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.itemAt(itemId);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Group 12 downloads without autoplay; unplayable and live items are skipped.
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.itemAt(itemId);
                            if (audioItem != null && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("zenvilio.wos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("zenvilio.wos.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("zenvilio.wos.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                                return true;
                            }
                        }
                        return true;
                    }
                    // Group 11 downloads and then plays. A PLAY intent for AudioService carries
                    // the row, the playlist id, the manager prefix, the title and a pending intent
                    // that loads the playlist file. It is wrapped in a PendingIntent with a fresh
                    // IdGenerator code, so an earlier one with the same intent is not reused, and
                    // is handed over as the finish action.
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.itemAt(itemId);
                            if (audioItem != null && audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                                int requestCode = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String title = audioItem.title;
                                final Intent onNextPlaylistItemIntent = new Intent("zenvilio.wos.audio.action.PLAY", null, this, AudioService.class);
                                onNextPlaylistItemIntent.putExtra("zenvilio.wos.extra.TRACK_INDEX", itemId);
                                onNextPlaylistItemIntent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    onNextPlaylistItemIntent.putExtra("zenvilio.wos.extra.PLAYLIST_ID", playlist.id);
                                }
                                onNextPlaylistItemIntent.putExtra("zenvilio.wos.extra.PLAYLIST_MANAGER_PREFIX", Audio601143_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    onNextPlaylistItemIntent.putExtra("zenvilio.wos.extra.TITLE", title);
                                }
                                onNextPlaylistItemIntent.putExtra("zenvilio.wos.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), Audio601143_PlaylistManager.createLoadIntent(this, "Audio601143_playlist.json"), 0));
                                PendingIntent onFinish = PendingIntent.getService(this, requestCode, onNextPlaylistItemIntent, 0);
                                // PendingIntent.getService returning null ends the action with an
                                // error toast before any download starts.
                                if (onFinish == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(audioItem.uri, false, true, onFinish);
                                } else {
                                    Intent intent = new Intent("zenvilio.wos.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("zenvilio.wos.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("zenvilio.wos.extra.AUTOPLAY", true);
                                    intent.putExtra("zenvilio.wos.extra.AUTOPLAY_INTENT", onFinish);
                                    this.startService(intent);
                                }
                                Audio601143.eventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        return true;
                    }
                }
            }
            // Group 6 stores the row as pending and opens progress dialog 3; onPrepareDialog
            // starts the fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.itemAt(itemId);
                    if (audioItem != null) {
                        audioItem.streamType.isLive();
                        this.pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            }
            // Group 4 shares the row's listening text as text/plain through ACTION_SEND. A missing
            // list or row shows an error toast and no chooser.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.itemAt(itemId);
                        if (audioItem != null) {
                            String description = this.buildListeningText(audioItem);
                            // An empty share text falls back to a generic message formatted with
                            // the app's name.
                            if (description.length() == 0) {
                                description = this.getString(R.string.listening_to, ColorUtils.appNameFor(this, this.accentColor));
                            }
                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        this.startActivity(sendIntent);
                        return true;
                    }
                }
                return true;
            }
            // Groups 1 to 3: with write-settings access the storage step runs; otherwise write
            // settings are requested first. The group number doubles as the permission request
            // code.
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio601143_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout. If inflation
            // returns null the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only the -1 default is replaced, so a value that is already set stays.
        if (this.accentColor == -1) {
            this.accentColor = ColorUtils.appIconFor(this);
        }
        boolean restoringTrackInfo = false;
        // restoringTrackInfo records whether the track info dialog was open or still loading before
        // recreation; it also forces a playlist load with max age 0 instead of 24 hours.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            this.lastFailedUri = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // A recreated screen does not ask for its launch track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlaybackPending = false;
        // When the manager is idle, expandable tracks are loaded through it and arrive by
        // broadcast: with max age 0 when info was showing, else one day. Other tracks are built
        // straight from the resource arrays and shown at once. While the manager is busy, the
        // screen waits for its broadcast and shows progress only if it is expanding.
        if (!Audio601143_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio601143_track_types, R.array.Audio601143_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAge = 86400000L;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio601143/playlist_1041745_798737_601143";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Audio601143_track_files, R.array.Audio601143_track_titles, R.array.Audio601143_track_descriptions, R.array.Audio601143_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.playMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.id = this.getClass().getName();
                this.playlist = trackExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreated screen keeps the values
            // restored from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio601143_track_types, R.array.Audio601143_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio601143_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.show(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a recreation afterwards does not
                // reopen the dialog.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a pending task is cancelled and the dialog removed; removeDialog
                        // makes the next showDialog(3) build it again and run onPrepareDialog with
                        // a new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistPosition();
                this.expandPlaylist();
                Audio601143.eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // The share text comes from the service's track when it has one, plus the uri for
                // a remote item. Otherwise it comes from this list's current row. An empty result
                // falls back to the listening_to text with ColorUtils.appNameFor.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    shareText = this.buildListeningText(this.playlist.currentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ColorUtils.appNameFor(this, this.accentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            }
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem == null) {
                // With no pending row there is nothing to fetch, and
                // Audio601143_TrackInfoErrorRunnable is posted to the handler instead.
                if (this.handler != null) {
                    this.handler.post(new Audio601143_TrackInfoErrorRunnable(this));
                }
                return;
            }
            // A live stream asks its server for listener data unless its uri equals lastFailedUri.
            // In that case the dialog opens straight away with empty stream info.
            if (audioItem.streamType.isLive()) {
                if (this.isNewUri(audioItem.uri)) {
                    this.pendingTrackItem = audioItem;
                    RemoteInfoTask metadataTask = new RemoteInfoTask(new Audio601143_TrackFetchCallback(this, audioItem));
                    this.pendingTask = metadataTask;
                    metadataTask.execute(audioItem.uri);
                    return;
                }
                this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                return;
            }
            this.pendingTrackItem = audioItem;
            // Called when the metadata has loaded; it clears the pending fields and posts the
            // update to the main thread. The fetched title is used only when it is non-empty, else
            // the row's own title; a null trackInfo leaves album, artist and year null.
            InfoCallback loadListener = new InfoCallback() {
                @Override
                public void onMetadataLoaded(final TrackInfo trackInfo) {
                    pendingTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : audioItem.title;
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : null;
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : null;
                                trackInfoYear = trackInfo != null ? trackInfo.year : null;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
            };
            // A local asset is opened from the app's assets, prefixed with the playlist folder
            // when one is set: folder "music" and uri "a.mp3" give "music/a.mp3". If opening
            // fails, the info opens with the row's own data and no stream section.
            if (audioItem.isLocalAsset()) {
                AssetInfoTask assetMetadataLoader = new AssetInfoTask(loadListener);
                this.pendingTask = assetMetadataLoader;
                try {
                    String uri = audioItem.uri;
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    if (folder != null && !"".equals(folder)) {
                        uri = folder + "/" + uri;
                    }
                    assetMetadataLoader.execute(this.getAssets().openFd(uri));
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    this.pendingTask = null;
                    this.pendingTrackItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // Every other item goes to ShoutcastInfoTask with its uri and the same callback.
            ShoutcastInfoTask fileTrackInfoTask = new ShoutcastInfoTask(loadListener);
            this.pendingTask = fileTrackInfoTask;
            fileTrackInfoTask.execute(audioItem.uri);
            return;
        }
        // The views are filled only while showingTrackInfo is set; an empty title shows
        // track_has_no_title instead.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                // Each optional section (artist, album, year, stream status, description) has a
                // heading, a divider and a text. All three are shown when the value is non-empty
                // and all set to GONE otherwise.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }

                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to its content height, so scrolling earlier
                        // could stop short of the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode = null;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem subItem;
                if (this.getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    subItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = submenu.findItem(R.id.shuffle_mode_on);
                }

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                repeatMode = this.getRepeatMode();
                MenuItem subItem = null;
                switch (repeatMode) {
                    default: {
                        subItem = submenu.findItem(R.id.repeat_mode_off);
                    }
                    break;
                    case OFF: {
                        subItem = submenu.findItem(R.id.repeat_mode_off);
                    }
                    break;
                    case ONE_TRACK: {
                        subItem = submenu.findItem(R.id.repeat_mode_single);
                    }
                    break;
                    case ALL_TRACKS: {
                        subItem = submenu.findItem(R.id.repeat_mode_all);
                    }
                    break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] array, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, array, grantResults);
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

            }
            break;
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
        }
        this.storageRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio601143_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastFailedUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first one is still connecting.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("zenvilio.wos.audio.action.START", null, this, AudioService.class);
            intent.putExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("zenvilio.wos.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("zenvilio.wos.broadcast.STATE_CHANGED");
            intentFilter.addAction("zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("zenvilio.wos.broadcast.POSITION_CHANGED");
            intentFilter.addAction("zenvilio.wos.broadcast.TRACK_CHANGED");
            intentFilter.addAction("zenvilio.wos.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("zenvilio.wos.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("zenvilio.wos.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("zenvilio.wos.Audio601143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("zenvilio.wos.Audio601143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("zenvilio.wos.Audio601143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("zenvilio.wos.Audio601143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("zenvilio.wos.Audio601143.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }

        this.refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio601143_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The blinking time stops with the screen; onServiceConnected starts it again.
        this.stopBlink();
        // Unbinding, or dropping a bind still pending, clears both flags, so the next onStart
        // binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The cache service is unbound with it.
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.swatchColor = color;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this list, so another screen's
         * playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("zenvilio.wos.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("zenvilio.wos.extra.STATE");
                intent.getIntExtra("zenvilio.wos.extra.PLAYER_TYPE", 0);
                // Preparing shows the service's title, the pause button and a zeroed time. Paused
                // shows play and starts blinking. Playing refreshes all controls and stops
                // blinking. Stopped zeroes the bar and time and blanks any title other than
                // no_track.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default: {
                    }
                    break;
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                    }
                    break;
                    case Playing: {
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    }
                    break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                }
                // After any state change all rows redraw and the cache sync restarts, so each
                // row's state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
                return;
            }
            if ("zenvilio.wos.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("zenvilio.wos.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. While the service is stopped, a real text
                // becomes "" unless the title currently reads no_track.
                String nowPlayingText = intent.getStringExtra("zenvilio.wos.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("zenvilio.wos.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("zenvilio.wos.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
         * sync the service, refresh the rows and redraw the indicators. LOADED also saves the
         * list, refreshes the controls and restarts blinking for a paused service; EXPANDED hides
         * the progress. NOT_LOADED falls back to expanding from the resource arrays.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenvilio.wos.Audio601143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old list before it is replaced. The service is given the
                // new list when it held none or held a list matching the old one.
                boolean needRestartAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();
                Playlist currentPlaylist = Audio601143_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (needRestartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            if ("zenvilio.wos.Audio601143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("zenvilio.wos.Audio601143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needRestartAudio = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();
                Playlist currentPlaylist = Audio601143_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needRestartAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if ("zenvilio.wos.Audio601143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // Only an expanding error needs the progress hidden; loading and saving errors, and a
            // missing status, leave the screen as it is.
            if ("zenvilio.wos.Audio601143.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("zenvilio.wos.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        default: {
                            return;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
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
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        // activity is assigned before execute(), so doInBackground can read it.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * For each row the cache service knows, reconciles the stored flag and state with the files on
     * disk and with the player. doInBackground returns whether anything changed, so onPostExecute
     * redraws the rows at most once per run.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio601143 activity;

        @Override
        protected final Object doInBackground(Object[] array) {
            boolean updateFlag = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per run and apply to every row.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another list, AudioItem.none() is used as the current
                    // item, so no row is treated as playing.
                    if (isPlayingCurrentPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }
                    int length = this.activity.playlist.size();
                    updateFlag = false;
                    for (int i = 0; i < length && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameAs = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A flagged row keeps its flag only while caching is enabled and
                                // its file exists. A DOWNLOADED row without a flag gets one when
                                // its file exists, otherwise it is reset to NONE.
                                if (cacheItem.flagged) {
                                    boolean fileReady = false;
                                    if (cacheEnabled && this.isFileReady(cacheItem)) {
                                        fileReady = true;
                                    }

                                    if (!fileReady) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        updateFlag = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileReady = false;
                                    if (cacheEnabled && this.isFileReady(cacheItem)) {
                                        fileReady = true;
                                    }

                                    if (fileReady) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateFlag = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With downloads enabled, a QUEUED row that is playable and not
                                // live has its download started again. In every other case a
                                // PLAYING or STREAMING row that is not the service's current item
                                // on this list becomes STOPPED.
                                if (!downloadEnabled || state != CacheItem.CacheState.QUEUED) {
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !sameAs)) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateFlag = true;
                                    }
                                } else if (audioItem.isPlayable() && !audioItem.streamType.isLive()) {
                                    this.activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves the row as it is.
                            if (isPlayingCurrentPlaylist && sameAs) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateFlag = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateFlag = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound service only the file checks run. Rows left unchanged skip
                    // the update through continue, and every other available row counts as a
                    // change.
                    int count = this.activity.playlist.size();
                    updateFlag = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    boolean fileReady = false;
                                    if (cacheEnabled && this.isFileReady(cacheItem)) {
                                        fileReady = true;
                                    }

                                    if (fileReady) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileReady = false;
                                    if (cacheEnabled && this.isFileReady(cacheItem)) {
                                        fileReady = true;
                                    }

                                    if (fileReady) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                }
                                updateFlag = true;
                            }
                        }
                    }
                }
            }
            return updateFlag;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateFlag = (Boolean) result;
            if (!this.isCancelled()) {
                if (updateFlag) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * The stored path is resolved through the cache service's getFilePath and then checked on
         * disk. A null or empty path, or an unbound cache service, counts as not ready.
         */
        public final boolean isFileReady(CacheItem cacheItem) {
            if (this.activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                return new File(this.activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
            }
            return false;
        }
    }

}
