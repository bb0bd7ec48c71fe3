/*
 * Runs playlist jobs on the IntentService worker thread: it loads, expands and saves a playlist as
 * directed by ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents. Each step records its progress
 * as a PlaylistStatus in the volatile status field and in a private preferences file, which is
 * what getStatus and the is* helpers read. Results go out as local broadcasts whose extras name
 * the file, the playlist id or the status. The last loaded or expanded playlist is kept in a
 * static field; expand and save read it, so a load or setCurrentPlaylist must set it first. Cancel
 * intents are acted on in onStartCommand, which flags the running loader or expander.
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

public class Audio600694_PlaylistManager extends IntentService {

    /**
     * Builds an explicit load intent for this service with a max age of 0, so loadPlaylist applies
     * no age limit instead of the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(final Context p_context, final String p_filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, p_context, Audio600694_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, p_filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus also mirrors it into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can flag the job
     * the worker thread is running as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent in onStartCommand; nothing in this class resets it, so it stays set
     * for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so that the playlist outlives this service instance; load and expand replace it, and
     * save reads it.
     */
    private static Playlist currentPlaylist;

    public Audio600694_PlaylistManager() {
        super("Audio600694_PlaylistManager");
    }

    /**
     * Reads the status name that setStatus stored in the same preferences file, returning UNKNOWN
     * when the key was never written; valueOf throws if the stored string is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus getStatus(final ContextWrapper p_context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings =
    			p_context.getSharedPreferences(
    					"zenvilio.wos.Audio600694.PlaylistManager",
    					Context.MODE_PRIVATE);
    	if (settings != null && settings.contains(PLPREF_STATUS)) {
    		final String statusName = settings.getString(PLPREF_STATUS, PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(statusName);
    	}
    	return result;
    }

    /**
     * Updates the in-memory status and persists its name with a synchronous commit, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus p_status) {
    	status = p_status;
        SharedPreferences settings = this.getSharedPreferences("zenvilio.wos.Audio600694.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString(PLPREF_STATUS, p_status.name());
        		editor.commit();
        	}
        }
    }

    /**
     * Sends BCAST_ERROR with the current status name, so setStatus must be called before it; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String p_filename, final String p_playlistId) {
       	Intent intent = new Intent();
    	intent.setAction(BCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
       	if (p_filename != null)
       		intent.putExtra(EXTRA_FILENAME, p_filename);
       	if (p_playlistId != null)
       		intent.putExtra(EXTRA_PLAYLIST_ID, p_playlistId);
       	broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(final Playlist p_playlist) {
    	currentPlaylist = p_playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
	public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every method that broadcasts depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
    	// A loader that is reading or writing is marked cancelled unless a save is under way, so a
    	// save in progress is not aborted; a running or pending expander is cancelled in every
    	// case.
    	if (this.status != PlaylistStatus.SAVING &&
    			playlistLoader != null &&
        		(playlistLoader.isReading() ||
        		 playlistLoader.isWriting()))
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (playlistExpander != null &&
    			(playlistExpander.isExpanding() ||
    			 playlistExpander.isPending()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
        	// Load path: a missing or empty filename fails at once with ERROR_LOADING; otherwise
        	// cancellation is checked first, then success, and only then the not-loaded case.
        	if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	            		DEFAULT_MAX_AGE_MILLISECS);
	            if (filename != null && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	            	// Check for cancellation once loading has finished.
	            	if (cancelled ||
            			(playlistLoader != null &&
            			 playlistLoader.isCancelled()) ||
            			(playlistExpander != null &&
         			     playlistExpander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
		            else if (playlist != null) {
				    	if (playlist != null) {
					    	Intent bcastIntent = new Intent();
					    	bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
					    	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The playlist becomes the shared current one before the broadcast is
					    	// sent, so a receiver that calls getCurrentPlaylist sees it.
					    	currentPlaylist = playlist;
					    	bcastIntent.putExtra(EXTRA_FILENAME, filename);
					    	bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					       	broadcastManager.sendBroadcast(bcastIntent);
				    	}
		            }
		            else {
				    	Intent bcastIntent = new Intent();
				    	bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
				    	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The status here comes from loadPlaylist: STALE, NOT_FOUND or
				    	// ERROR_LOADING.
				    	bcastIntent.putExtra(EXTRA_STATUS, status.name());
				    	bcastIntent.putExtra(EXTRA_FILENAME, filename);
				       	broadcastManager.sendBroadcast(bcastIntent);
		            }
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	            // Expand path: builds a new playlist from the current one's header fields plus
	            // tracks read from four string-array resources whose ids come from the intent
	            // extras.
	            setStatus(PlaylistStatus.EXPANDING);
	        	Playlist oldPlaylist = currentPlaylist;
	        	Playlist newPlaylist = null;
	        	String oldPlaylistId = null;
	        	if (oldPlaylist != null) {
	        		oldPlaylistId = oldPlaylist.id;
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A missing filename extra is null, which passes this check; if the flag is
		            // set, savePlaylist then ends with ERROR_SAVING.
		            final boolean saveAfterExpanding = (
		            		!"".equals(filename) && 
		            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	// A cancel that arrived before this job started ends it here, before any
	            	// expander is built.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylist.id);
	            		return;
	            	}
	            	else if (oldPlaylist != null) {
	            		Resources resources = this.getResources();
	            		if (resources != null) {
	            			// Stored in the field so that a cancel intent or onDestroy can stop
	            			// addTracks while it runs.
	            			playlistExpander = new Playlist.PlaylistExpander(
	            					oldPlaylist.id, 
	            					oldPlaylist.title);
	            			if (playlistExpander != null) {
	            				String[] files = resources.getStringArray(filesResId);
	            				String[] titles = resources.getStringArray(titlesResId);
	            				String[] descriptions = resources.getStringArray(descriptionsResId);
	            				String[] trackTypes = resources.getStringArray(trackTypesResId);
	            				playlistExpander.creator = oldPlaylist.creator;
	            				playlistExpander.info = oldPlaylist.info;
	            				playlistExpander.annotation = oldPlaylist.annotation;
	            				playlistExpander.image = oldPlaylist.image;
	            				newPlaylist = playlistExpander.addTracks(
	            						files, titles, descriptions, trackTypes)
	            					.build();
	            			}
	            		}
	            	}
	            	// Check for cancellation once expansion has finished.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylistId);
	            	}
	            	else if (newPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
			        	// The audio service is told first, then listeners get
			        	// BCAST_PLAYLIST_EXPANDED; an optional save runs last on this same thread
			        	// and moves the status on to SAVING, then to SAVED or ERROR_SAVING.
			        	AudioService.onPlaylistExpanded(newPlaylist);
				    	if (newPlaylist != null) {
					    	Intent bcastIntent = new Intent();
					    	bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
					    	bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	currentPlaylist = newPlaylist;
					    	bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					       	broadcastManager.sendBroadcast(bcastIntent);
				    	}
				    	if (saveAfterExpanding)
				    		this.savePlaylist(newPlaylist, filename);
	            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, oldPlaylistId);
	            	}
	        	}
	        	else {
	        		// There is no current playlist to expand, so the error broadcast carries
	        		// neither a filename nor a playlist id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever playlist is current at this moment; a null playlist or an empty
	        	// filename ends as ERROR_SAVING inside savePlaylist.
	        	setStatus(PlaylistStatus.SAVING);
	        	final Playlist playlist = currentPlaylist;
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// handled in onStartCommand()
	        }
    	}
    }
    
	/**
	 * Load the playlist, if it exists
	 * @param p_filename the filename to load
	 * @param p_maxAgeMilliSecs the maximum age of the saved playlist, or 0 for no limit
	 * @return the newly loaded playlist, or null if
	 * load failed or the saved playlist is too old
	 */
	private Playlist loadPlaylist(final String p_filename, final long p_maxAgeMilliSecs) {
		// Reads only the header first, to check its saved timestamp against the age limit, and
		// reads the body only when the header passes.
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long millisSinceEpoch = System.currentTimeMillis();
				playlistLoader.readHeader(this, p_filename);
				// If the header read was cancelled or had an error, the body is not read. An error
				// ends as ERROR_LOADING; a cancel is reported by the caller.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// Example: with the one-day default of 86,400,000 ms, a header saved
					// 90,000,000 ms ago is STALE; a timestamp in the future gives a negative age
					// and is STALE too; a limit of 0 skips this check.
					long age = millisSinceEpoch - playlistLoader.timestamp;
					if (p_maxAgeMilliSecs > 0 && 
							(age < 0 || age > p_maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is notified here, before the caller checks for
						// cancellation.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException has to be caught before its superclass IOException, so a
				// missing file ends as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Save the playlist.
	 * @param p_playlist the playlist to save
	 * @param p_filename the filename of the playlist
	 */
	private void savePlaylist(final Playlist p_playlist,
			final String p_filename) {
		// success becomes true only when writePlaylist returns without throwing; every other path,
		// including null or empty inputs, ends in ERROR_SAVING plus an error broadcast.
		boolean success = false;
		if ((p_playlist != null) && (p_filename != null) && (!"".equals(p_filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that a cancel intent can mark the loader cancelled while it
			// writes.
			playlistLoader = new Playlist.PlaylistLoader(p_playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.writePlaylist(this, p_filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, p_filename);
					broadcastManager.sendBroadcast(intent);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(p_filename, null);
		}
	}

    @Override
	public int onStartCommand (Intent intent,
    		int flags,
            int startId) {
    	// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
    	// the job already running; the cancel intent is still handed to super and queued, and
    	// onHandleIntent ignores it.
    	if (intent != null) {
	        final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (playlistLoader != null)
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	if (playlistExpander != null)
		    		playlistExpander.cancel();
		    	this.stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared prefix for every action and broadcast name below; the extras use a different prefix.
     */
    public static String getActionPrefix() { return "zenvilio.wos.Audio600694.PlaylistManager."; }

    /**
     * Preferences key under which setStatus stores the status name.
     */
    public static final String PLPREF_STATUS = "STATUS";

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, used when a load intent has no
     * max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 
            24 * 60 * 60 * 1000;

   public static final String EXTRA_STATUS = 
    		"zenvilio.wos.PlaylistManager.extra.STATUS";

   public static final String EXTRA_FILENAME = 
    		"zenvilio.wos.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_PLAYLIST_ID = 
    		"zenvilio.wos.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_FILES_RES_ID = 
    		"zenvilio.wos.PlaylistManager.extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = 
    		"zenvilio.wos.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"zenvilio.wos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"zenvilio.wos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    		"zenvilio.wos.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"zenvilio.wos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";
    
    public static final String BCAST_ERROR =
    		getActionPrefix() + "broadcast.ERROR";
    
    public static final String BCAST_PLAYLIST_LOADED =
    		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    public static final String BCAST_PLAYLIST_NOT_LOADED =
    		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BCAST_PLAYLIST_EXPANDED =
    		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String BCAST_PLAYLIST_SAVED =
    		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
}
