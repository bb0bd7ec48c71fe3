/*
 * Loads, expands, saves and cancels playlists on the IntentService worker thread, and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus in a volatile field and
 * also persists it in private shared preferences under "STATUS", so the static helpers can check
 * progress from other components. A successful load or expand becomes the static currentPlaylist,
 * which EXPAND and SAVE then read, so those actions need an earlier LOAD or a setCurrentPlaylist
 * call. CANCEL is acted on in onStartCommand on the main thread, which flags the loader and
 * expander that the worker is using.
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

public class Audio601156_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD	 = "zenvilio.wos.Audio601156.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE	 = "zenvilio.wos.Audio601156.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "zenvilio.wos.Audio601156.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "zenvilio.wos.Audio601156.PlaylistManager.action.CANCEL";

	/**
	 * Error and not-loaded broadcasts carry status.name() here, so receivers can tell the failure
	 * kinds apart.
	 */
	static final String EXTRA_STATUS = "zenvilio.wos.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "zenvilio.wos.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "zenvilio.wos.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * When this extra is absent, the one-day default applies; zero or a negative value loads the
	 * file whatever its age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS	= "zenvilio.wos.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * IDs of string-array resources read by EXPAND; each is read with getIntExtra and defaults to
	 * 0 when missing.
	 */
	private static final String EXTRA_FILES_RES_ID	    = "zenvilio.wos.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID	    = "zenvilio.wos.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "zenvilio.wos.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "zenvilio.wos.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "zenvilio.wos.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED	 = "zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED   = "zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR	        = "zenvilio.wos.Audio601156.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED	 =
			"zenvilio.wos.Audio601156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Default maximum age of a loaded playlist: one day
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS	= 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives one service instance and is shared with the static accessors in the
	 * same process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus	status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent, and never cleared afterwards within this instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio601156_PlaylistManager() {
		super("Audio601156_PlaylistManager");
		// Held in memory only; nothing is persisted until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null on STALE, NOT_FOUND, ERROR_LOADING or a cancelled header read. Example: with
	 * maxAgeMillis 86,400,000 and a header timestamp 90,000,000 ms before now, the age exceeds the
	 * limit, so the status becomes STALE and the method returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before readHeader, so the time spent reading is not added to the age.
				long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					// If max age of zero then always load playlist

					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp in the future, counts as stale unless
					// maxAgeMillis is zero or less.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("zenvilio.wos.Audio601156.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return retVal;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// LOAD action
		Intent intentLoad = new Intent(ACTION_LOAD, null, context, Audio601156_PlaylistManager.class);
		intentLoad.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero makes loadPlaylist read the file whatever its timestamp.
		intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intentLoad;
	}

	public static String getKeyPrefix() {
		return "zenvilio.wos.Audio601156.PlaylistManager.";
	}

	/**
	 * commit() writes synchronously, so a readStatus made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("zenvilio.wos.Audio601156.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current field value, so callers must set the failure status first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled; every broadcast below relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While SAVING, the loader is left alone, so a write in progress runs to the end.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isExpanding() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the filename check, so isLoadingOrExpanding reports true for
				// the whole attempt.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked even when a playlist was returned, so a load that finishes after a
					// cancel is not made current. An expander left from an earlier EXPAND also
					// counts.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}

					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra says which.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND builds on whatever playlist is current; without one it goes straight to
				// ERROR_EXPANDING.
				Playlist incompletePlaylist = currentPlaylist;
				if (incompletePlaylist != null) {
					String playlistId = incompletePlaylist.id;
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes this check, so savePlaylist later
					// reports ERROR_SAVING for it.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// This early return builds nothing and leaves currentPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
						return;
					} else if (incompletePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(incompletePlaylist.id,
									incompletePlaylist.title);
							if (expander != null) {
								// The four arrays go to addTracks together, paired by their order.
								final String[] files = resources.getStringArray
										(filesResId);
								final String[] titles = resources.getStringArray
										(titlesResId);
								final String[] descriptions = resources.getStringArray
										(descriptionsResId);
								final String[] trackTypes = resources.getStringArray
										(trackTypesResId);
								// Header metadata is copied so the expanded playlist keeps the
								// incomplete one's details.
								expander.creator = incompletePlaylist.creator;
								expander.folder = incompletePlaylist.folder;
								expander.annotation = incompletePlaylist.annotation;
								expander.image = incompletePlaylist.image;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							// The status moves on from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, so the status is right on the expand path
				// too.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
	 * with an error broadcast. An IOException from the write takes the same path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			errorSaving = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a CANCEL or onDestroy during a save reaches this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistIntent);
				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The service is asked to stop once the flags are set, and onDestroy cancels any
				// expander still running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
