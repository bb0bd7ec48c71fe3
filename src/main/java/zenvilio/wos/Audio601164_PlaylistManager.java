/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each result as a local broadcast. Requests share state through the static
 * lastPlaylist: a successful load or expand sets it, and expand and save read it. So a load (or
 * setLastPlaylist) must come before an expand or a save. The current status is kept in a volatile
 * field and also persisted to shared preferences, where the static helpers at the end read it. A
 * cancel is acted on in onStartCommand on the main thread, so it reaches work already running
 * instead of waiting in the queue.
 */
package zenvilio.wos;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static zenvilio.wos.PlaylistStatus.*;

/**
 * A IntentService that loads, saves and expands playlists in a separate thread and
 * communicates with the activity that started it via the LocalBroadcastManager.
 * The current playlist is kept in a static field for use by the activity and is passed to the
 * AudioService.
 */
public class Audio601164_PlaylistManager extends IntentService {
    /**
     * Returns the prefix shared by every action and broadcast name below, so a component can
     * recognise this service's intents by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Without its trailing dot, this prefix is also the shared preferences file name that
     * setStatus writes and readStatus rebuilds.
     */
    private final static String ACTION_PREFIX = "zenvilio.wos.Audio601164.PlaylistManager.";
    private final static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private final static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private final static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private final static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private final static String ACTION_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private final static String ACTION_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private final static String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    private final static String EXTRA_FILENAME = "zenvilio.wos.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = "zenvilio.wos.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS = "zenvilio.wos.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILES_RES_ID = "zenvilio.wos.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "zenvilio.wos.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "zenvilio.wos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "zenvilio.wos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS = "zenvilio.wos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "zenvilio.wos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so it always refers to the most recent read or write
     * and can be cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so the playlist outlives this service instance, which stops when its queue empties.
     * The activity then reads it through getLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

    public Audio601164_PlaylistManager() {
        super("Audio601164_PlaylistManager");
    }

    /**
     * Uses commit rather than apply, so the preference is written before the next step runs and
     * readStatus in another component sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("zenvilio.wos.Audio601164.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Nothing in this
     * class sets it back to false, so any later load or expand handled by the same instance
     * reports as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is under way the loader is not marked cancelled, so the write is not told
        // to stop when the service is destroyed. A running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        } // no cancel of file save
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent!=null) {
            action = intent.getAction();
            // Runs before the intent is queued, so the flag and the cancel calls reach a load or
            // expand that onHandleIntent is still working on.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is queued as well, but it reaches onHandleIntent only as a no-op
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String filename, playlistId;
        long maxAgeMilliSecs;
        Intent broadcastIntent;
        boolean saveAfterExpanding;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // LOAD
                setStatus(LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is one day. A value of 0, as createLoadIntent sends,
                // turns the age check in loadPlaylist off.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after loadPlaylist returns because a cancel can arrive during the
                    // read. The expander here may be left over from an earlier expand, and its
                    // cancelled state also leads to CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast is sent, so a receiver that calls
                            // getLastPlaylist sees the new playlist.
                            lastPlaylist = playlist;
                            // the playlist itself is kept in the static field, not in the intent
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) { // EXPAND
                setStatus(EXPANDING);
                Playlist expandedPlaylist = null;
                // Expands whatever the last load or expand left. If there is none, the request
                // ends in the ERROR_EXPANDING branch at the bottom.
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;

                    // All four ids come from the intent, and a missing one arrives as 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename still reads the flag, and
                    // if that is true, savePlaylist rejects the null name with ERROR_SAVING.
                    if ("".equals(filename)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // see onStartCommand
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh expander for each request, stored in the field so
                            // onStartCommand and onDestroy can cancel it. Creator, info,
                            // annotation and image are copied over from the source playlist.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                playlistExpander.creator = playlist.creator;
                                playlistExpander.info = playlist.info;
                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.image = playlist.image;

                                expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Checked after build because a cancel can arrive while addTracks runs. In
                    // that case the result is discarded even if it is not null.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist means a later SAVE writes the expanded list,
                            // not the one first loaded.
                            lastPlaylist = expandedPlaylist;
                            // the playlist itself is kept in the static field, not in the intent
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs on the same worker thread after the EXPANDED broadcast. Status
                        // moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null lastPlaylist, or a null or empty filename, is turned into ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // see onStartCommand
            }
        }
    }

    /**
     * Reads only the header first, so a stale file is rejected without reading its tracks. A null
     * result leaves status at STALE, NOT_FOUND or ERROR_LOADING, or at LOADING after a cancel,
     * which onHandleIntent then handles.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistStore =
                new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the header read, so time spent reading does not count toward the
                // age.
                long nowInMilliSecs = System.currentTimeMillis();
                playlistStore.readHeader(this, filename);
                // A cancel leaves the status to the caller, an error sets ERROR_LOADING, and null
                // is returned.
                if (playlistStore.isCancelled() || playlistStore.hasError()) {
                    // cancelled or failed
                    if (playlistStore.hasError()) setStatus(ERROR_LOADING);
                } else {
                    long date = playlistStore.timestamp;
                    long ageInMilliSecs = nowInMilliSecs - date;
                    // Example: with maxAge 86400000 and a timestamp 100000000 ms old, the age
                    // exceeds the limit, so the result is STALE. A timestamp in the future gives a
                    // negative age and is also STALE. A maxAge of 0 or less always reads.
                    if (maxAgeMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeMilliSecs)) {
                        setStatus(STALE);
                        return null;
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);
        // The writer replaces playlistStore, so onDestroy finds it. The SAVING status set just
        // above keeps onDestroy from marking it cancelled.
        playlistStore =
                new Playlist.PlaylistLoader(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.writePlaylist(this, filename);
                setStatus(SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Carries the current status name so the receiver can tell the cause: an error, a cancel, or a
     * failure of load, expand or save. Filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static, so an activity can query progress without talking to the service. The preference
     * name matches the one setStatus writes. If nothing has been written yet, UNKNOWN is returned.
     * Stored strings come only from status.name(), so valueOf finds a match.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1),Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                String statusString = sharedPrefs.getString("STATUS","UNKNOWN");
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    static Playlist getLastPlaylist() {return lastPlaylist;}

    /**
     * Lets a caller hand in a playlist for a later EXPAND or SAVE without loading one first.
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        Audio601164_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio601164_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 skips the staleness check, so any readable file loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return status == LOADING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving. An expand with the save flag and a non-empty filename
        // does end in savePlaylist.
        return status == SAVING || status == EXPANDING;
    }
}
