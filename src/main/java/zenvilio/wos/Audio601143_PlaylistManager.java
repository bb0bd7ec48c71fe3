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

/**
 * Audio601143_PlaylistManager
 *
 * Performs operations with Playlists on a worker thread.
 */
public class Audio601143_PlaylistManager extends IntentService {

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile. Nothing here resets it, so once set it holds for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the value setStatus persists. It is volatile because onDestroy reads it on
	 * the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static so the playlist outlives this service instance, which is destroyed whenever its
	 * intent queue empties.
	 */
	private static Playlist currentPlaylist;
	
	private final static String PREFS_NAME = "zenvilio.wos.Audio601143.PlaylistManager";

	private final static String ACTION_PREFIX = "zenvilio.wos.Audio601143.PlaylistManager.action.";
	private final static String BROADCAST_PREFIX = "zenvilio.wos.Audio601143.PlaylistManager.broadcast.";

	// ACTIONS
	private final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// EXTRAS	
	private final static String EXTRA_FILENAME = "zenvilio.wos.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "zenvilio.wos.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "zenvilio.wos.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "zenvilio.wos.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "zenvilio.wos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "zenvilio.wos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = "zenvilio.wos.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_STATUS = "zenvilio.wos.PlaylistManager.extra.STATUS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING= "zenvilio.wos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// BROADCAST MESSAGES
	private final static String BM_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BM_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BM_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BM_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BM_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Create an intent to load the named playlist: note that maxAgeMilliSecs is set to 0 so no age check is performed, 
	// i.e. it is used always.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio601143_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 or less makes loadPlaylist skip the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Common prefix of the action and broadcast names.
	public static String getActionPrefix() {
		// ACTION_PREFIX and BROADCAST_PREFIX both start with this string. The EXTRA_ names use a
		// different prefix.
		return "zenvilio.wos.Audio601143.PlaylistManager.";
	}
	
	// Set the current Playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Get the current Playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	// Helper to check if Audio601143_PlaylistManager is currently expanding (fetching) File URIs/titles/descriptions/TrackTypeMaps.
	// Note that calling context must be passed in, i.e. the activity/service using this.
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Helper to check if Audio601143_PlaylistManager is currently loading or expanding.
	// Note that calling context must be passed in, i.e. the activity/service using this
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	// Helper to check if Audio601143_PlaylistManager is currently saving or expanding. 
	// Note that calling context must be passed in, i.e. the activity/service using this
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	// Helper to get current playlist status. 
	// Note that calling context must be passed in, i.e. the activity/service using this
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status lives in SharedPreferences so other components can read it without binding to
		// this service.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not an exact
			// PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public Audio601143_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio601143_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so they only reach receivers in this app's
		// process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Attempt to stop loading or expanding
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			// The loader is not cancelled while saving, because savePlaylist reuses the
			// playlistLoader field for the save.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * We handle actions as follows:
	 * 
	 * ACTION_LOAD: Load the specified playlist from file and store in currentPlaylist variable.
	 * 
	 * ACTION_EXPAND: Expands the current playlist with File URIs/titles/descriptions and expanded TrackTypeMaps,
	 * optionally saving it afterwards.
	 * 
	 * ACTION_SAVE: Save the currentPlaylist to file.
	 * 
	 * ACTION_CANCEL: Cancel any expand/load operations (handled in onStartCommand).
     *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			// Try to load the named playlist
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is 86400000 ms, 24 hours. createLoadIntent always
				// sends 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;

				// Sanity check
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Attempt load into this class and see what happens
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel wins even when the load succeeded, and the playlist is not made
					// current. loadPlaylist has already passed it to AudioService.onPlaylistLoaded
					// by then.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
	
							// Good load
							if (playlist != null) {	
								
								// Publish a status update
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BM_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Save the playlist locally
								setCurrentPlaylist(playlist);
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									
								// Notify listeners.
								localBroadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {

							// Error loading - notify listeners.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BM_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status was set by loadPlaylist: NOT_FOUND, STALE, or ERROR_LOADING.
							// It stays LOADING if the loader was cancelled or reported an error
							// without throwing.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
				
				// Try to expand the current playlist to fetch File URIs/titles/descriptions/TrackTypeMaps
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Local variables.
				Playlist workingPlaylist = null;
				boolean savePlaylist = false;
				Resources res = null;

				Playlist playlist = null;
				Playlist existingPlaylist = getCurrentPlaylist();
				if (existingPlaylist != null) {
					String id = existingPlaylist.id;

					// Get the ids of the string array resources.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so saving can still be requested.
					// savePlaylist then rejects the null and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Was a cancel called?
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, existingPlaylist.id);
						return;

					// Need a valid Playlist and get resources
					} else if (existingPlaylist != null && (res = getResources()) != null) {

						// Expand the playlist
						playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
						if (playlistExpander != null) {

							// Need string arrays
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);

							// Now expand
							playlistExpander.annotation = existingPlaylist.annotation;
							playlistExpander.info = existingPlaylist.info;
							playlistExpander.creator = existingPlaylist.creator;
							playlistExpander.image = existingPlaylist.image;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
									.build();

							// Hopefully that all worked
							if (playlist != null) {
								workingPlaylist = playlist;
							}
						}
					}

					// Check for cancelled
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (workingPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(workingPlaylist);

						// Need a valid Playlist
						if (workingPlaylist != null) {
								
							// Publish a status update
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BM_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Save the playlist locally
							setCurrentPlaylist(workingPlaylist);
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, workingPlaylist.id);
							
							// Notify listeners.
							localBroadcastManager.sendBroadcast(playlistExpandedIntent);

						}
						
						// Save the current playlist if requested
						if (savePlaylist) {
							// Runs after the EXPANDED broadcast, so listeners see EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(workingPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing or empty filename produces ERROR_SAVING and
				// a BM_ERROR broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Load a playlist from file.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so a cancel from the main thread can reach the running loader.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {

				// Taken before loading, so the time spent reading the file does not count toward
				// the data's age.
				long now = System.currentTimeMillis();

				// Load the playlist from file
				playlistLoader.readHeader(this, filename);
				
				if (!playlistLoader.isCancelled()	&& !playlistLoader.hasError()) {
					// Potentially out of date? A max age of 0 or less disables the check.
					long dataAgeMillis = now - playlistLoader.timestamp;
					boolean ageOk = false;				
					if (maxAgeMillis <= 0) {
						ageOk = true;
					} else if (dataAgeMillis < 0 || dataAgeMillis > maxAgeMillis) {
						ageOk = false;
					} else {
						ageOk = true;
					}
					if (ageOk) {
						// A playlist is returned only when fresh. A stale file yields null, and
						// the caller broadcasts PLAYLIST_NOT_LOADED with STATUS set to STALE.
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	// Save the playlist out to local storage.
	// When the save has completed, a broadcast is sent.
	private void savePlaylist(Playlist playlist, String filename) {

		// Stays true unless the argument check fails or save throws.
		boolean saved = true;

		// Sanity check everything
		if (playlist == null || filename == null || "".equals(filename)) {
			saved = false;
		} else {

			setStatus(PlaylistStatus.SAVING);

			// Try to save the Playlist locally
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.writePlaylist(this, filename);
			} catch (IOException e) {
				saved = false;
				e.printStackTrace();
			}
		}
		
		// Notify listeners that something has happened
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BM_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(playlistSavedIntent);
		} else {
			// Must be an error saving
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Save Playlist status in local storage
	private void setStatus(PlaylistStatus status) {
		
		// Record locally
		this.status = status;
		
		// Save to local storage (so that it persists)
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously before returning. That is acceptable here because
				// setStatus runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	// Broadcast an error.
	// Note that we send minimal information and rely on the status for the details, this makes
	// this message work for any Activity that needs to listen for it.
	private void broadcastError(String filename, String id) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BM_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so every caller sets the status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcastManager.sendBroadcast(errorIntent);		
	}
	
	/*
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if	(intent != null) {
			String action = intent.getAction();
			
			// Allow only cancel 
			if (ACTION_CANCEL.equals(action)) {
		
				// Attempt to cancel
				cancelled = true;
				
				// Stop the loading/expanding if running.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Tell Android to kill this instance.
				stopSelf();
			}
		}
		
		// The cancel intent is still handed to super and queued; onHandleIntent ignores it when it
		// arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
