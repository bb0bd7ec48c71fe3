/*
 * Runs playlist load, expand and save jobs on a background worker queue and reports each outcome
 * through local broadcasts. Callers build intents with one of the action strings and the extras
 * below, and onHandleIntent dispatches on the action. Each job writes its progress to a private
 * SharedPreferences status, which other components can poll through readStatus and the isLoading,
 * isSaving and isExpanding helpers. A loaded or expanded playlist is kept in a static field
 * reached through getCurrentPlaylist. A cancel intent is caught in onStartCommand, ahead of the
 * queue, and sets volatile flags that the running job checks between its steps.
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

public class Audio601171_PlaylistManager extends IntentService {
    final static String EXTRA_FILENAME = "zenvilio.wos.PlaylistManager.extra.FILENAME";
    /**
     * Maximum allowed age of the saved file in milliseconds; zero or a negative value turns the
     * age check off.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "zenvilio.wos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras name string-array resources that EXPAND reads in parallel as
     * files, titles, descriptions and track types; a missing extra arrives as 0.
     */
    final static String EXTRA_FILES_RES_ID = "zenvilio.wos.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "zenvilio.wos.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "zenvilio.wos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "zenvilio.wos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_PLAYLIST_ID = "zenvilio.wos.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string; true makes EXPAND save the expanded
     * playlist to that file.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "zenvilio.wos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, so listeners can tell
     * which step failed and why.
     */
    final static String EXTRA_STATUS = "zenvilio.wos.PlaylistManager.extra.STATUS";

    /**
     * Built from getActionPrefix, which is static so these static initializers can call it.
     */
    private final static String ACTION_LOAD =       getActionPrefix() + "action.LOAD";
    private final static String ACTION_EXPAND =     getActionPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE =       getActionPrefix() + "action.SAVE";
    private final static String ACTION_CANCEL =     getActionPrefix() + "action.CANCEL";

    /**
     * Error broadcasts also carry the filename or playlist id when the failing step knows it.
     */
    public final static String BROADCAST_ERROR =            getActionPrefix() + "broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED =  getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =  getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED =getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED =   getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrored to SharedPreferences by setStatus; volatile because onStartCommand and onDestroy
     * read it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each job and kept in a field so a cancel arriving on the main thread can reach
     * the work in progress.
     */
    private  volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and never cleared, so it affects every job this service instance
     * handles afterwards.
     */
    private volatile boolean cancelled;


    /**
     * Static so it outlives service instances, which IntentService stops once its queue is empty;
     * set by a successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component with a
     * context; EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving because an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * IntentService takes the name for its worker thread here.
     */
    public Audio601171_PlaylistManager() {
        super("Audio601171_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A job whose status is SAVING is left to finish; otherwise a loader still reading or
        // writing is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Uses commit, which writes synchronously, so a readStatus call right after this returns the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = this.getSharedPreferences("zenvilio.wos.Audio601171.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefEdit = settings.edit();
            if (prefEdit != null) {
                prefEdit.putString("STATUS", newStatus.name());
                prefEdit.commit();
            }
        }
    }

    /**
     * Attaches whatever status the caller set last, so setStatus must run before this call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when cancelled, stale, missing or unreadable; each case except cancellation
     * leaves its reason in status. Example: with maxAgeMillis 86,400,000 and a header timestamp
     * 90,000,000 ms before now, age exceeds the limit and status becomes STALE; a timestamp ahead
     * of now gives a negative age and is stale as well.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading the header so the read time does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.readHeader(this, filename);
                if ( loader.isCancelled() || cancelled) {
                    // cancelled
                    return p;
                }
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                p = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Success broadcasts BROADCAST_PLAYLIST_SAVED and returns early; a null playlist, a null or
     * empty filename, or a write failure all fall through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it; with status SAVING, onDestroy leaves
            // this write running.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.writePlaylist(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms;
            // createLoadIntent passes 0, which turns the check off.
            long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist p = loadPlaylist(filename, ageLimit);
            // Nothing to be done if loading was cancelled
            if (cancelled || ((loader != null) &&  loader.isCancelled()) ||  ((expander != null) &&  (expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result without cancellation means status is STALE, NOT_FOUND or
            // ERROR_LOADING, which is forwarded in EXTRA_STATUS.
            if (p != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast so a receiver calling getCurrentPlaylist sees the
                // new playlist.
                currentPlaylist = p;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = null;
            // A local copy keeps the source fixed for the whole job even if the static field is
            // reassigned meanwhile.
            Playlist current = currentPlaylist;
            if (current != null) {
                String id = current.id;
                int nFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int nTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int nDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int nTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                boolean bSaveAfterwards = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save flag is honoured only when the filename is not the empty string.
                if (! "".equals(filename)) {
                    bSaveAfterwards = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (current != null && resources != null) {
                        // The expander starts from the current playlist's id and title and copies
                        // its metadata; the four arrays are added as tracks before build produces
                        // the new playlist.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null) {
                            String arFiles[] = resources.getStringArray(nFilesResId);
                            String arTitles[] = resources.getStringArray(nTitlesResId);
                            String arDescriptions[] = resources.getStringArray(nDescriptionsResId);
                            String arTrackTypes[] = resources.getStringArray(nTrackTypesResId);
                            expander.annotation = current.annotation;
                            expander.creator = current.creator;
                            expander.image = current.image;
                            expander.info = current.info;
                            p = expander.addTracks(arFiles, arTitles, arDescriptions, arTrackTypes).build();
                        }
                    }
                }
                // Checked after build because expander.cancel can be called from the main thread
                // while tracks are being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);
                    Intent broadcastIntent = new Intent();
                    if (p != null) {
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so listeners get
                    // BROADCAST_PLAYLIST_EXPANDED before the saved or error broadcast.
                    if (bSaveAfterwards){
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);

                }
            } else {
                // With no current playlist there is nothing to expand, so EXPAND has to follow a
                // successful LOAD or a setCurrentPlaylist call.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist p = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // savePlaylist sets SAVING again and reports a null playlist or filename as
            // ERROR_SAVING.
            savePlaylist(p, filename);

        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Passing a max age of 0 accepts a saved file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,  Audio601171_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns UNKNOWN when no job has ever stored a status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("zenvilio.wos.Audio601171.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String sStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                s = PlaylistStatus.valueOf(sStatus);
            }
        }
        return s;
    }


    /**
     * Shared prefix of every action and broadcast name above.
     */
    public static String getActionPrefix() {
        return "zenvilio.wos.Audio601171.PlaylistManager.";
    }


}
