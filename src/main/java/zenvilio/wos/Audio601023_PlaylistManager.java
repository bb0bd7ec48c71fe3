/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the volatile status field and in private SharedPreferences, so the static helpers can tell other
 * components what is happening. broadcastError sends whichever status was saved last. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which the expand and save actions read,
 * so a load or setCurrentPlaylist must come first. Cancel requests skip the queue in
 * onStartCommand and flag the running loader or expander.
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

public class Audio601023_PlaylistManager extends IntentService {

	private static final String INTENT_PREFIX = "zenvilio.wos.Audio601023.PlaylistManager.";
	private static final String EXTRA_PREFIX = "zenvilio.wos.PlaylistManager.";
	/**
	 * Name of the SharedPreferences file that holds the single "STATUS" key written by saveStatus
	 * and read by readStatus.
	 */
	private static final String PREFERENCES_NAME = "zenvilio.wos.Audio601023.PlaylistManager";

	// Used when a load request does not say how old the saved playlist may be (24 hours).
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	// Intents to be sent by clients to indicate which actions to perform.
	public static final String ACTION_LOAD_PLAYLIST = INTENT_PREFIX
			+ "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = INTENT_PREFIX
			+ "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = INTENT_PREFIX
			+ "action.SAVE";
	public static final String ACTION_CANCEL_LOAD_OR_EXPAND = INTENT_PREFIX
			+ "action.CANCEL";

	// Broadcasts sent for clients to receive status updates.
	public static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLUGIN_ERROR = INTENT_PREFIX
			+ "broadcast.ERROR";

	// Intent extras used in requests and in status broadcasts.
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read or write them.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set in onCreate, and every broadcast goes through it, so no broadcast can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager localBroadcaster;

	// The playlist currently being managed.
	private static Playlist currentPlaylist;

	public Audio601023_PlaylistManager() {
		super("Audio601023_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the saved playlist is read
	 * however old its header timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio601023_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the header first and reads the whole playlist only if the header is fresh enough.
	 * Returns null when the playlist is stale, missing, cancelled or unreadable, and the reason is
	 * left in status. Keeping the loader in the field lets onStartCommand cancel this load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long timeStarted = System.currentTimeMillis();
				playlistLoader.readHeader(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					// Age of the saved header when loading began. For example, a timestamp 1,000
					// ms before timeStarted gives 1,000, which passes the 86,400,000 ms default.
					long timeElapsed = timeStarted - playlistLoader.timestamp;
					// A negative age, where the header timestamp is later than the start time,
					// counts as stale unless a max age of zero or less turns the check off.
					if (maxAgeMillis <= 0
							|| (timeElapsed >= 0 && timeElapsed <= maxAgeMillis)) {
						playlist = playlistLoader.readPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						saveStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (playlistLoader.hasError()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the value written by saveStatus. Returns UNKNOWN if
	 * nothing is stored. valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences
					.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	public static String getIntentPrefix() {
		return INTENT_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException during the write all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			saveStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onDestroy, which leaves the loader alone while status is
			// SAVING, sees this writer.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.writePlaylist(this, filename);
				saveStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(intent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so any readStatus call that runs after this returns sees the
	 * new value.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the last saved status, so each caller saves the failure reason before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLUGIN_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is reading or writing is cancelled on destroy unless a save is in
		// progress. In that case the write is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isReading() || playlistLoader.isWriting()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isExpanding()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch saves a starting status first, so isLoadingOrExpanding and
		// isSavingOrExpanding report the work while it runs.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, a playlist older than 24 hours counts as stale.
				// createLoadIntent sends 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result is used, so a cancel wins even
					// when a playlist was read.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before sending, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						// The status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, goes out in EXTRA_STATUS so receivers can tell why
						// nothing was loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expansion starts from currentPlaylist. If it is null, the outer else reports
				// ERROR_EXPANDING with no filename or id.
				saveStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					// Each id must name a string array resource. With the default 0,
					// Resources.getStringArray throws Resources.NotFoundException, and this method
					// does not catch it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename extra is null, which passes this test, so with the flag
					// set savePlaylist later reports ERROR_SAVING. Only an empty string turns
					// saving off.
					if (!"".equals(saveFilename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false))
						saveAfterExpanding = true;
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion began stops here, before any
					// resources are read.
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.title);
							if (playlistExpander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources
										.getStringArray(descriptionsResId);
								trackTypes = resources
										.getStringArray(trackTypesResId);
								// The expanded playlist keeps the loaded playlist's metadata, and
								// only the tracks come from the resource arrays.
								playlistExpander.creator = unexpandedPlaylist.creator;
								playlistExpander.info = unexpandedPlaylist.info;
								playlistExpander.annotation = unexpandedPlaylist.annotation;
								playlistExpander.image = unexpandedPlaylist.image;
								expandedPlaylist = playlistExpander.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that lands during addTracks or build is caught here, and any
					// playlist that was built is dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						if (expandedPlaylist != null) {
							// AudioService is told before currentPlaylist is replaced and the
							// broadcast is sent.
							saveStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								localBroadcaster.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the expanded broadcast, so status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, saveFilename);
							}
						} else {
							saveStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						return;
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever currentPlaylist holds. If no load, expand or setCurrentPlaylist
				// has stored one yet, savePlaylist reports ERROR_SAVING.
				saveStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is already running, instead of waiting behind it.
		if (intent != null
				&& ACTION_CANCEL_LOAD_OR_EXPAND.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// Stopping the service leads to onDestroy, which also cancels any expander that is
			// still pending or expanding.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
