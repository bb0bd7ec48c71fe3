/*
 * Holds the in-memory audio cache map for the current cache file and drives the helper services
 * that load, save, update and download it. It starts AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater and FileDownloader with intents, and learns their outcome through four inner
 * receivers registered in onCreate and unregistered in onDestroy. A download started by
 * enqueueDownload claims foreground state with a progress notification. Each final downloader or
 * updater broadcast for a pending URI releases that claim, and the last release saves the cache if
 * it changed. The static cacheMaps registry publishes maps by file name for the saver and keeps
 * maps of files not in use. Status changes and outcomes are rebroadcast as AudioCache.broadcast.*
 * intents for listeners in the app.
 */
package zenvilio.wos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.view.ContextMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that manages the audio file cache
 */
public class AudioCacheService extends Service implements AudioServiceLink {

    /**
     * Name of the cache file the live cacheMap belongs to. Empty means no file has been chosen
     * yet. In that case setCurrentFile takes its forcing path, so entries gathered so far are
     * merged into the first file's map instead of being dropped.
     */
    private String currentFile = "";
    /**
     * Millisecond stamps compared by hasUnsavedChanges. The status listener and completed loads
     * set lastChangeTime. startSaving records saveStartTime, and the saver receiver copies it into
     * lastSaveTime only when the SAVED reply for the in-flight file arrives.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * Each receiver is null until onCreate registers it with the local broadcast manager.
     * onDestroy unregisters it and sets it back to null, so the null checks in onCreate keep a
     * receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file a save is in flight for, or empty when idle. startSaving skips a second
     * start for the same name, and saver replies naming any other file are ignored.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight, or empty when idle. loadFile skips a repeat
     * request for it, and loader replies outside the merge path are acted on only when they name
     * this file.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save finishes. Each of the saver's SAVED, CANCELLED and
     * ERROR outcomes loads it and then clears it. loadFile also clears it when it starts loading
     * that same name itself.
     */
    private String queuedFile = "";
    /**
     * URIs this service is tracking as started downloads. The receivers reset it to null when the
     * last one is removed, so isPending and addPendingDownload both handle null. Because it is a
     * set, adding a URI that is already present changes nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so one registry is shared by every instance of this service in the process and
     * outlives any single instance. Keys are cache file names. The saver intent carries only the
     * file name, so the map to write must be reachable here under that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Reports the outcome of deletions the map performs itself. Success is rebroadcast as DELETED
     * with the URI and path, and failure as an ERROR whose message names the path. switchToFile
     * and the merge path attach this listener to each map they adopt.
     */
    private AudioCacheMap.DeleteListener cacheListener =
        new AudioCacheMap.DeleteListener(){
            @Override
            public void fileDeleted(String fromUri, String path,
                                 boolean deleted)
            {
                if ( deleted ) {
                    broadcastDeleted(fromUri, path);
                } else {
                    broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file,
                            path));
                }
            }
        };

    /**
     * Null or empty names are ignored. A null map removes the entry rather than storing it, which
     * matters because ConcurrentHashMap rejects null values. For example, putCacheMap("a", null)
     * drops "a" from the registry, while putCacheMap("a", m) replaces whatever was there.
     */
    public static void putCacheMap(String fileName,
                                                  AudioCacheMap audioCacheMap)
    {
        if ( fileName != null && fileName.length() > 0 ) {
            if ( cacheMaps == null ) {
                cacheMaps =
                    new ConcurrentHashMap<>();
            }
            if ( cacheMaps != null ) {
                if ( audioCacheMap != null ) {
                    cacheMaps.put(fileName,
                        audioCacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the registry
     * has been created by the first putCacheMap.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if ( fileName != null && fileName.length() > 0 &&
                cacheMaps != null )
        {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * The live map for currentFile. switchToFile and the merge-on-load path replace it, and
     * onDestroy sets it to null. The item accessors below check for null so they stay usable after
     * teardown.
     */
    AudioCacheMap cacheMap =
        new AudioCacheMap(cacheListener);

    /**
     * Set in onCreate. The broadcast helpers and receiver registration rely on onCreate having run
     * first.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a binder wrapping this instance, which gives bound clients direct
        // access to the AudioServiceLink methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before anything else in onCreate, because all four receiver registrations below
        // go through it.
        localBroadcastManager =
            LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager)getSystemService(
                NOTIFICATION_SERVICE);
        // On Android O and later, a notification must name an existing channel. This creates
        // "audio_cache", the id getNotificationBuilder uses. Low importance with no badge, lights
        // or vibration keeps download progress quiet, and VISIBILITY_SECRET hides it on the lock
        // screen.
        if ( Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.O )
        {
            NotificationChannel notificationChannel =
                new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }//if
        // The initialized map can be missing or the shared EMPTY instance. It is replaced by a
        // fresh map so that status changes made on it have somewhere to go.
        if ( cacheMap == null ||
            cacheMap == AudioCacheMap.EMPTY )
        {
            cacheMap =
                new AudioCacheMap(cacheListener);
        }
        // Without this listener, status changes would not be stamped into lastChangeTime or
        // rebroadcast as STATUS_CHANGE.
        cacheMap.statusListener = statusListener;
        // The filter lists the five FileDownloader outcomes FileDownloaderReceiver handles. An
        // action left out here would not reach the receiver at all.
        if ( downloaderReceiver == null ) {
            IntentFilter intentFilter =
                new IntentFilter(
                    "zenvilio.wos.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.
                addAction(
                    "zenvilio.wos.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.
                addAction(
                    "zenvilio.wos.FileDownloader.broadcast.PROGRESS");
            intentFilter.
                addAction(
                    "zenvilio.wos.FileDownloader.broadcast.CANCELLED");
            intentFilter.
                addAction(
                    "zenvilio.wos.FileDownloader.broadcast.ERROR");
            // An intent filter matches only if every category on the incoming intent appears in
            // the filter. Adding CATEGORY_DEFAULT lets broadcasts that carry it, as this class's
            // own do, still match.
            intentFilter.
                addCategory(Intent.
                    CATEGORY_DEFAULT);
            downloaderReceiver =
                new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                localBroadcastManager.
                    registerReceiver(
                        downloaderReceiver,
                        intentFilter);
            }//if
        }//if
        if ( saverReceiver == null ) {
            IntentFilter intentFilter =
                new IntentFilter(
                    "zenvilio.wos.AudioCacheSaver.broadcast.SAVED");
            intentFilter.
                addAction(
                    "zenvilio.wos.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.
                addAction(
                    "zenvilio.wos.AudioCacheSaver.broadcast.ERROR");
            intentFilter.
                addCategory(Intent.
                    CATEGORY_DEFAULT);
            saverReceiver =
                new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                localBroadcastManager.
                    registerReceiver(
                        saverReceiver,
                        intentFilter);
                // Empty marks that no save is in flight. Names are compared with equals, so an
                // empty value never blocks a real file name in startSaving.
                savingFileName = "";
            }//if
        }//if
        if ( loaderReceiver == null ) {
            IntentFilter intentFilter =
                new IntentFilter(
                    "zenvilio.wos.AudioCacheLoader.broadcast.LOADED");
            intentFilter.
                addAction(
                    "zenvilio.wos.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.
                addAction(
                    "zenvilio.wos.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.
                addAction(
                    "zenvilio.wos.AudioCacheLoader.broadcast.ERROR");
            intentFilter.
                addCategory(Intent.
                    CATEGORY_DEFAULT);
            loaderReceiver =
                new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                localBroadcastManager.
                    registerReceiver(
                        loaderReceiver,
                        intentFilter);
                // Empty marks that no load is in flight, so the first loadFile call for any real
                // name goes ahead.
                loadingFileName = "";
            }
        }//if
        // The updater reports on downloads finished for a cache file other than the current one.
        // Its three outcomes feed the same foreground bookkeeping as the downloader's.
        if ( updaterReceiver == null ) {
            IntentFilter intentFilter =
                new IntentFilter(
                    "zenvilio.wos.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.
                addAction(
                    "zenvilio.wos.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.
                addAction(
                    "zenvilio.wos.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.
                addCategory(Intent.
                    CATEGORY_DEFAULT);
            updaterReceiver =
                new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                localBroadcastManager.
                    registerReceiver(
                        updaterReceiver,
                        intentFilter);
            }//if
        }//if
    }//onCreate

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Saves the current cache if it changed since the last save
     */
    private void saveIfChanged()
    {
        // Saves under currentFile. startSaving ignores an empty name, so with no current file
        // nothing is written even when changes exist.
        if ( hasUnsavedChanges() ) {
            startSaving(currentFile,
                cacheMap);
        }//if
    }//saveIfChanged

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId)
    {
        // Dispatches on the action of the start intent. START only brings the service up so it can
        // be bound or receive later commands.
        String action =
            intent.getAction();
        if ( action.equals("zenvilio.wos.AudioCache.action.START") ) {

            /*
             * Do nothing
             */

        } else if ( action.
            equals("zenvilio.wos.AudioCache.action.SAVE_CACHE") )
        {
            // The FILENAME extra picks the target file. When it is absent or empty the current
            // file is used, and if that is empty too, startSaving drops the request.
            String fileName =
                intent.getStringExtra(
                    "zenvilio.wos.extra.FILENAME");
            if ( fileName == null ||
                fileName.length() == 0 )
            {
                if ( currentFile != null &&
                    currentFile.length() > 0 )
                {
                    fileName = currentFile;
                }//if
            }//if
            // ONLY_IF_CHANGED defaults to false, which forces a save. When true, a save starts
            // only if a change is newer than the last completed save.
            if ( !intent.getBooleanExtra(
                "zenvilio.wos.extra.ONLY_IF_CHANGED",
                false))
            {
                saveFile(fileName);
            } else if ( hasUnsavedChanges() ) {
                saveFile(fileName);
            }//if
        } else if ( action.
            equals("zenvilio.wos.AudioCache.action.LOAD_CACHE") )
        {
            // Same fallback as SAVE_CACHE. loadFile then ignores an empty name or a name already
            // being loaded.
            String fileName =
                intent.getStringExtra(
                    "zenvilio.wos.extra.FILENAME");
            if ( fileName == null ||
                fileName.length() == 0 )
            {
                if ( currentFile != null &&
                    currentFile.length() > 0 )
                {
                    fileName = currentFile;
                }//if
            }//if
            loadFile(fileName);
        } else if ( action.
            equals("zenvilio.wos.AudioCache.action.SET_ITEM") )
        {

        } else if ( action.
            equals("zenvilio.wos.AudioCache.action.DOWNLOAD") )
        {
            // Missing boolean extras default to false, and a missing autoplay PendingIntent
            // arrives as null. enqueueDownload then simply does not attach one.
            enqueueDownload(
                intent.getStringExtra(
                    "zenvilio.wos.extra.FROM_URI"),
                intent.getBooleanExtra(
                    "zenvilio.wos.extra.OVERWRITE",
                    false),
                intent.getBooleanExtra(
                    "zenvilio.wos.extra.AUTOPLAY",
                    false),
                intent.getParcelableExtra(
                    "zenvilio.wos.extra.AUTOPLAY_INTENT"));
        } else if ( action.
            equals("zenvilio.wos.AudioCache.action.DELETE") )
        {
            // The URI extra identifies the entry whose cached file is removed. A missing extra
            // makes deleteCachedFile return false without doing anything.
            deleteCachedFile(intent.getStringExtra(
                "zenvilio.wos.extra.FROM_URI"));
        }//if
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        // Pending commands are lost rather than redelivered.
        return START_NOT_STICKY;
    }//onStartCommand

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }//onLowMemory

    @Override
    public void onDestroy() {
        // Receivers are removed first so no helper reply reaches a service that is being torn
        // down. Unregistering the saver receiver also clears savingFileName. Because of that, the
        // saveIfChanged call below is not mistaken for a duplicate of an earlier save.
        if ( downloaderReceiver != null ) {
            localBroadcastManager.
                unregisterReceiver(
                    downloaderReceiver);
            downloaderReceiver = null;
        }//if
        if ( saverReceiver != null ) {
            localBroadcastManager.
                unregisterReceiver(
                    saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }//if
        if ( loaderReceiver != null ) {
            localBroadcastManager.
                unregisterReceiver(
                    loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }//if
        if ( updaterReceiver != null ) {
            localBroadcastManager.
                unregisterReceiver(
                    updaterReceiver);
            updaterReceiver = null;
        }//if
        // Runs while cacheMap is still set, because startSaving needs the map to publish it under
        // currentFile for the saver.
        saveIfChanged();
        // The map may stay in the static registry after this instance is gone. Dropping its
        // listeners stops it from calling back into a destroyed service.
        if ( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }//if
        cacheMap = null;
        super.onDestroy();
    }//onDestroy

    /**
     * Saves the current cache map under fileName
     * @param fileName
     */
    private void saveFile(String fileName)
    {
        // Saves the live map under an explicit name. The same duplicate and empty-name rules as
        // startSaving apply.
        startSaving(fileName, cacheMap);
    }//saveFile

    /**
     * Remembers that no saved cache exists for fileName
     * @param fileName
     */
    private static void markNotFound(Context context,
                                     String fileName)
    {
        // Writes the flag "notfound_" plus the file name into the "AudioCacheService" preferences.
        // mergeAndDelete reads the same key and skips loading a file that has been flagged. apply
        // writes in the background, so a read made immediately after may still see the old value
        // on disk, but not in memory.
        if ( fileName != null &&
            fileName.length() > 0 )
        {
            SharedPreferences sharedPreferences =
                context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if ( sharedPreferences != null ) {
                SharedPreferences.Editor e =
                    sharedPreferences.edit();
                if ( e != null ) {
                    e.putBoolean("notfound_" + fileName,
                        true);
                    e.apply();
                }//if
            }//if
        }//if
    }//markNotFound

    /**
     * Starts saving cacheMap to fileName
     * @param fileName
     * @param cacheMap
     */
    private void startSaving(String fileName,
                             AudioCacheMap cacheMap)
    {
        // Needs a non-empty name and a map. A request for the name already being saved is skipped.
        // A request for a different name starts another save and takes over savingFileName. For
        // example, with "a" in flight, saving "b" sets savingFileName to "b", and the later SAVED
        // reply for "a" is ignored.
        if ( fileName != null &&
            fileName.length() > 0 &&
            cacheMap != null )
        {
            if ( !fileName.equals(savingFileName) ) {
                Intent intent =
                    new Intent(this,
                        AudioCacheSaver.class);
                // The map is published under the file name before the saver starts, since the
                // intent carries only the name.
                putCacheMap(fileName,
                    cacheMap);
                intent.putExtra("zenvilio.wos.extra.FILENAME",
                    fileName);
                savingFileName = fileName;
                // Marks the start of the save rather than its end. The SAVED reply turns this
                // stamp into lastSaveTime, so a change arriving while the save runs still counts
                // as unsaved.
                saveStartTime = System.currentTimeMillis();
                // ContextCompat starts a foreground service on Android O and later and falls back
                // to startService below. The started service is then expected to enter the
                // foreground promptly.
                ContextCompat.
                    startForegroundService(
                        this, intent);
            }//if
        }//if
    }//startSaving

    /**
     * Switch to fileName
     * @param fileName
     * @param force
     */
    private void switchToFile(String fileName,
                              boolean force)
    {
        // When the registry has no map for the name, a fresh map is registered and its load is
        // started. The loader's LOADED reply for the current file calls this method again with
        // force, which finds the registered map and folds the interim live map into it.
        AudioCacheMap map =
            getCacheMap(fileName);
        if ( map == null ) {
            cacheMap =
                new AudioCacheMap(cacheListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            map.deleteListener =
                cacheListener;
            map.statusListener = statusListener;
            // With force and a different live map, the previous live map is merged into the found
            // one, so entries gathered before the switch carry over. Without force, the found map
            // simply replaces the live map, which setCurrentFile has already registered and saved.
            if ( force &&
                cacheMap != null )
            {
                if ( map != cacheMap ) {
                    map.merge(cacheMap);
                }//if
            }//if
            cacheMap = map;
        }//else
        // Set only after the map has been chosen, so currentFile and cacheMap name the same file
        // when this returns.
        currentFile = fileName;
    }//switchToFile

    @Override
    public void setItemProgress(String fromUri,
                                int progress)
    {
        // Delegates to the live map, whose status listener broadcasts the change. After onDestroy
        // has cleared the map, the call does nothing.
        if ( cacheMap != null ) {
            cacheMap.setProgress(fromUri,
                progress);
        }//if
    }//setItemProgress

    @Override
    public void setItemStatus(String fromUri,
                              CacheItem.CacheState state)
    {
        // Routes through the map so the status listener fires, stamping lastChangeTime and
        // broadcasting STATUS_CHANGE.
        if ( cacheMap != null ) {
            cacheMap.setStatus(fromUri,
                state);
        }//if
    }//setItemStatus

    @Override
    public void setItemFlag(String fromUri,
                            boolean cached)
    {
        // Changes only the cached flag in the map. The file on disk is not touched here.
        if ( cacheMap != null ) {
            cacheMap.setCached(fromUri,
                cached);
        }//if
    }//setItemFlag

    @Override
    public CacheItem getCacheItem(String fromUri) {
        if ( cacheMap != null ) {
            return cacheMap.getItem(fromUri);
        }//if
        // An empty item instead of null, so callers such as addCacheMenuItems can read its state
        // directly.
        return CacheItem.empty();
    }//getCacheItem

    /**
     * Adds to a screen's row menu the cache and playback actions the screens' onContextItemSelected
     * handle, by the row's cache state. Downloads are for remote files, not live streams.
     */
    public void addCacheMenuItems(ContextMenu menu, AudioItem item, int index) {
        // cached comes from the map's flag, not from checking the file on disk, so a flagged entry
        // whose file is gone still offers play and delete.
        CacheItem.CacheState state = getCacheItem(item.uri).state;
        boolean cached = isCached(item.uri);
        boolean playing = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
        // The item id is the row index, which tells the handler which row was chosen. For example,
        // a QUEUED item that is not cached gets only cancel download (group 13).
        if ( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        } else if ( !cached && item.isRemote() && !item.streamType.isLive() ) {
            menu.add(11, index, 0, R.string.audio_context_menu_play_after_download);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }//if
        // For example, a PAUSED cached item gets play (14), stop (17), seek to beginning (18) and
        // delete cached file (19), and no download entries.
        if ( playing ) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        } else if ( cached || state == CacheItem.CacheState.PAUSED ) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        }//if
        // Stop and seek are offered for any playing or paused state, including STREAMING.
        if ( playing || state == CacheItem.CacheState.PAUSED ) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
            menu.add(18, index, 0, R.string.audio_context_menu_seek_to_beginning);
        }//if
        // Delete is offered on the cached flag alone, whatever the playback state.
        if ( cached ) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_cached_file);
        }//if
    }//addCacheMenuItems

    @Override
    public boolean isAvailable(String fromUri) {
        if ( cacheMap != null ) {
            // True when the map holds any entry for the URI, even one that is not downloaded yet.
            return cacheMap.hasItem(fromUri);
        }//if
        return false;
    }//isAvailable

    @Override
    public boolean isCached(String fromUri) {
        if ( cacheMap != null ) {
            return cacheMap.isCached(fromUri);
        }//if
        return false;
    }//isCached

    @Override
    public String getFilePath(String fromUrl) {
        if ( cacheMap != null ) {
            return cacheMap.getFilePath(fromUrl);
        }//if
        // An empty path, not null, once the map is gone.
        return "";
    }//getFilePath

    /**
     * Broadcasts an error without a message
     */
    final void broadcastError()
    {
        // The FILE extra is empty, so listeners cannot tell which item failed. It is used for
        // loader and saver failures and for downloader errors that carry no message.
        Intent intent =
            new Intent();
        intent.setAction(
            "zenvilio.wos.AudioCache.broadcast.ERROR");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.wos.extra.FILE",
            "");
        localBroadcastManager.
            sendBroadcast(intent);
    }//broadcastError

    /**
     * Broadcasts that fileName was loaded
     * @param fileName
     */
    final void broadcastLoaded(String fileName)
    {
        // Sent on a normal load of the current file and after a successful merge-and-delete.
        Intent intent =
            new Intent();
        intent.setAction(
            "zenvilio.wos.AudioCache.broadcast.LOADED");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.wos.extra.FILENAME",
            fileName);
        localBroadcastManager.
            sendBroadcast(intent);
    }//broadcastLoaded

    /**
     * Broadcasts that work on fileName was cancelled
     * @param fileName
     */
    final void broadcastCancelled(String fileName)
    {
        // Used for cancelled loads and saves, with the name of the cache file involved.
        Intent intent =
            new Intent();
        intent.setAction(
            "zenvilio.wos.AudioCache.broadcast.CANCELLED");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.wos.extra.FILENAME",
            fileName);
        localBroadcastManager.
            sendBroadcast(intent);
    }//broadcastCancelled

    /**
     * Load the cache for this fileName
     * @param fileName
     */
    final void loadFile(String fileName)
    {
        // Skips a null, empty or already-loading name. loadingFileName stays set until a LOADED
        // reply for the current file, or a CANCELLED, FILE_NOT_FOUND or ERROR reply for that name,
        // clears it. The loader is started as a plain service, unlike the saver.
        if ( fileName != null &&
            fileName.length() > 0 &&
            !fileName.equals(loadingFileName) )
        {
            Intent intent =
                new Intent(this,
                    AudioCacheLoader.class);
            intent.putExtra("zenvilio.wos.extra.FILENAME",
                fileName);
            loadingFileName = fileName;
            startService(intent);
            // A queued file that is being loaded now must not be loaded again when the pending
            // save ends.
            if ( fileName.equals(queuedFile) ) {
                queuedFile = "";
            }//if
        }//if
    }//loadFile

    @Override
    public void setCurrentFile(String fileName) {
        // There are four cases. The same name does nothing. With a current file set, the old map
        // is registered and saved, then the switch runs without forcing. With no current file, the
        // switch forces a merge, so entries gathered before any file was chosen land in the new
        // file's map. With no live map, a plain switch is done.
        if ( fileName.length() > 0 ) {
            if ( cacheMap != null ) {
                if ( fileName.equals(currentFile) )
                    return;
                if ( currentFile != null &&
                    currentFile.length() > 0 )
                {
                    putCacheMap(currentFile,
                        cacheMap);
                    saveFile(currentFile);
                } else {
                    switchToFile(fileName, true);
                    return;
                }//else
            }//if
            switchToFile(fileName, false);
        }//if
    }//setCurrentFile

    /**
     * Stamps lastChangeTime so hasUnsavedChanges turns true, broadcasts STATUS_CHANGE with the
     * state's enum name and the URI, then forwards the event to the optional listener.
     */
    private AudioServiceLink.StatusListener statusListener =
        new AudioServiceLink.StatusListener() {
            @Override
            public void statusChanged(String fromUrl,
                                      CacheItem.CacheState cacheState)
            {
                lastChangeTime =
                    System.currentTimeMillis();
                Intent intent =
                    new Intent();
                intent.setAction(
                    "zenvilio.wos.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(
                    Intent.CATEGORY_DEFAULT);
                intent.putExtra("zenvilio.wos.extra.STATUS",
                    cacheState.name());
                intent.putExtra("zenvilio.wos.extra.FILE",
                    fromUrl);
                localBroadcastManager.
                    sendBroadcast(intent);
                if ( listener != null ) {
                    listener.statusChanged(fromUrl,
                        cacheState);
                }//if
            }//statusChanged
        };//statusListener

    /**
     * A second status listener that receives each change after the broadcast, whenever it is
     * non-null.
     */
    private AudioServiceLink.StatusListener listener;

    /**
     * Uses the same ERROR action as broadcastError but carries the message and the URI it
     * concerns, so listeners can show the text.
     */
    final void broadcastErrorMessage(
        String fromUri,
        String message)
    {
        Intent intent =
            new Intent();
        intent.setAction(
            "zenvilio.wos.AudioCache.broadcast.ERROR");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.wos.extra.ERROR_MESSAGE",
            message);
        intent.putExtra("zenvilio.wos.extra.FILE",
            fromUri);
        localBroadcastManager.
            sendBroadcast(intent);
    }//broadcastErrorMessage

    /**
     * This compares millisecond stamps. Example: a change at 1000 and a save at 900 gives true;
     * after the SAVED reply of a save started at 1200 it gives false. A change and a save start in
     * the same millisecond count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }//hasUnsavedChanges

    /**
     * Carries the source URI and the local path the file was written to. It is sent for downloads
     * into the live map and for updater SAVED replies.
     */
    final void broadcastDownloaded(String fromUri,
                                          String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(
            "zenvilio.wos.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.wos.extra.FROM_URI",
            fromUri);
        intent.putExtra("zenvilio.wos.extra.TO_PATH",
            toPath);
        localBroadcastManager.
            sendBroadcast(intent);
    }//broadcastDownloaded

    /**
     * Carries the same extras as DOWNLOADED. It is sent both by the map's delete listener and by
     * deleteCachedFile's task callback.
     */
    final void broadcastDeleted(String fromUri,
                                       String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(
            "zenvilio.wos.AudioCache.broadcast.DELETED");
        intent.addCategory(
            Intent.CATEGORY_DEFAULT);
        intent.putExtra("zenvilio.wos.extra.FROM_URI",
            fromUri);
        intent.putExtra("zenvilio.wos.extra.TO_PATH",
            toPath);
        localBroadcastManager.
            sendBroadcast(intent);
    }//broadcastDeleted

    /**
     * Set in onCreate. Progress updates post through it under the same id used for
     * startForeground.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int activeDownloads;

    /**
     * Built lazily once and then reused. The channel id matches the one created in onCreate.
     * Ongoing plus alert-only-once keeps frequent progress updates from alerting again, and each
     * caller changes only the text and progress before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(
                        getString(
                            R.string.status_downloading))
                    .setCategory(
                        Notification.CATEGORY_SERVICE)
                    .setSmallIcon(
                        android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }//if
        return notificationBuilder;
    }//getNotificationBuilder

    /**
     * Creates the set on first use, since the receivers reset it to null once it empties.
     */
    private void addPendingDownload(String fromUri) {
        if ( pendingDownloads == null ) {
            pendingDownloads =
                new ArraySet<>();
        }//if
        pendingDownloads.add(fromUri);
    }//addPendingDownload

    /**
     * Returns true when the URI is already pending, when the map says it is cached and its file
     * still exists, or when a download was started. Returns false when there is no map, the URI is
     * null or empty, or storage is unavailable. A URI flagged cached whose file has vanished is
     * downloaded again.
     */
    @Override
    public boolean enqueueDownload(String fromUri,
                                          boolean overwrite,
                                          boolean autoplay,
                                          PendingIntent autoplayIntent)
    {
        if ( isPending(fromUri) ) {
            /*
             * This is already pending
             */
            return true;
        }//if
        if ( cacheMap != null &&
            fromUri != null &&
            fromUri.length() > 0 )
        {
            if ( overwrite ||
                !cacheMap.isCached(fromUri) )
            {
            } else {
                // This path is reached only when overwrite is off and the map says the URI is
                // cached.
                String toPath =
                    cacheMap.getFilePath(fromUri);
                File f =
                    new File(toPath);
                // The file is present, so the status is reset to READY and ALREADY_IN_CACHE is
                // broadcast without starting a download. If the file is missing, control falls
                // through and it is downloaded again.
                if ( f.exists() ) {
                    cacheMap.
                        setStatus(fromUri,
                            CacheItem.CacheState.
                                READY);
                    Intent intent =
                        new Intent();
                    intent.setAction(
                        "zenvilio.wos.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    intent.putExtra("zenvilio.wos.extra.FROM_URI",
                        fromUri);
                    intent.putExtra("zenvilio.wos.extra.TO_PATH",
                        toPath);
                    localBroadcastManager.
                        sendBroadcast(intent);
                    return true;
                }//if
            }//else
            // When storage is unavailable, the method returns false without touching the item's
            // status.
            if ( CacheSettings.isStorageAvailable() ) {
                cacheMap.setStatus(fromUri,
                    CacheItem.
                        CacheState.
                        QUEUED);
                // Creates the cache directory, with any missing parents, before the downloader
                // writes into it.
                File f =
                    new File(cacheMap.getDirectory());
                f.mkdirs();
                // The path is generated and stored in the map first. The downloader intent then
                // reads it back from the map, so getFilePath already answers while the download
                // runs.
                String toPath =
                    cacheMap.makeFilePath(fromUri);
                cacheMap.setFilePath(fromUri, toPath);
                // The text starts empty. PROGRESS broadcasts later set it to the file name and
                // fill in the progress bar.
                Notification notification =
                    getNotificationBuilder().
                        setContentText(
                            "").
                        build();
                // activeDownloads counts foreground claims, made only here where a download is
                // started. Each terminal broadcast for a pending URI decrements it. When it
                // reaches zero, the cache is saved if changed and the foreground state is dropped.
                activeDownloads++;
                // Every enqueue calls startForeground with the same id, which updates a single
                // notification rather than adding one per download.
                startForeground(
                    R.id.audio_download_notification,
                    notification);
                Intent intent =
                    new Intent(this,
                        FileDownloader.class);
                intent.putExtra("zenvilio.wos.extra.FROM_URI",
                    fromUri);
                intent.putExtra("zenvilio.wos.extra.TO_PATH",
                    cacheMap.getFilePath(fromUri));
                intent.putExtra("zenvilio.wos.extra.ACCEPT_HEADER",
                    "audio/*");
                intent.putExtra("zenvilio.wos.extra.AUTOPLAY",
                    autoplay);
                // The cache file that was current when the download was requested.
                // FileDownloaderReceiver reads this extra from downloader broadcasts to decide
                // whether a reply belongs to the current file or is handed to AudioCacheUpdater.
                intent.putExtra("zenvilio.wos.extra.AUDIO_CACHE_FILENAME",
                    currentFile);
                intent.putExtra("zenvilio.wos.extra.TIMESTAMP",
                    System.currentTimeMillis());
                if ( autoplayIntent != null ) {
                    intent.putExtra("zenvilio.wos.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                }//if
                intent.putExtra("zenvilio.wos.extra.OVERWRITE", false);
                // Lists text/html as a MIME type the downloader is told it must not accept for
                // this audio download.
                ArrayList<String> unacceptableMimeTypes =
                    new ArrayList<>();
                unacceptableMimeTypes.
                    add("text/html");
                intent.putStringArrayListExtra("zenvilio.wos.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
                startService(intent);
                // Recorded after the downloader has been started. Terminal broadcasts for this URI
                // then release one foreground claim.
                addPendingDownload(fromUri);
                return true;
            }//if
        }//if
        return false;
    }//enqueueDownload

    @Override
    public boolean downloadFile(String fromUri) {
        // A download without overwrite or autoplay. Like enqueueDownload, it returns false if
        // nothing was or is being downloaded.
        return enqueueDownload(fromUri, false,
            false, null);
    }//downloadFile

    @Override
    public void cancelDownload(String fromUri) {
        // A cancel is sent only while the item is QUEUED or DOWNLOADING. No local state changes
        // here; the downloader's CANCELLED broadcast later sets the status and releases the
        // foreground claim.
        if ( cacheMap != null &&
            fromUri != null &&
            fromUri.length() > 0 )
        {
            CacheItem.CacheState state =
                cacheMap.getStatus(fromUri);
            if ( state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING )
            {
                Intent intent =
                    new Intent(
                        "zenvilio.wos.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("zenvilio.wos.extra.FROM_URI",
                    fromUri);
                intent.putExtra("zenvilio.wos.extra.TIMESTAMP",
                    System.currentTimeMillis());
                intent.putExtra("zenvilio.wos.extra.AUDIO_CACHE_FILENAME",
                    currentFile);
                startService(intent);
            }//if
        }//if
    }//cancelDownload

    @Override
    public boolean deleteCachedFile(final String fromUri) {
        // Returns true whenever the map says the URI is cached, whether the file is deleted in the
        // background, was already gone, or has an empty path. Returns false when it is not cached,
        // the URI is empty, there is no map, or storage is unavailable.
        if ( cacheMap != null &&
            fromUri != null &&
            fromUri.length() > 0 &&
            CacheSettings.isStorageAvailable() )
        {
            if ( cacheMap.isCached(fromUri) ) {
                final String out =
                    cacheMap.getFilePath(fromUri);
                if ( out != null &&
                    out.length() > 0 )
                {
                    File f =
                        new File(out);
                    // An existing file is deleted on a DeleteFileTask. The callback later updates
                    // the map and broadcasts the outcome, so the true returned here only means the
                    // deletion was started.
                    if ( f.exists() ) {
                        (new DeleteFileTask(
                            new DeleteFileTask.Callback(){
                                @Override
                                public void onDeleted(boolean result)
                                {
                                    // A service destroyed meanwhile has dropped its map.
                                    if ( cacheMap == null ) return;
                                    if ( result ) {
                                        cacheMap.setCached(fromUri,
                                            false);
                                        cacheMap.
                                            setStatus(fromUri,
                                                CacheItem.CacheState.
                                                    READY);
                                        broadcastDeleted(
                                            fromUri,
                                            out);
                                    } else {
                                        broadcastErrorMessage(
                                            fromUri,
                                            getString(
                                                R.string.unable_to_delete_file,
                                                out));
                                    }//else
                                }//onDeleted
                            })).execute(
                            out);
                        return true;
                    }//if
                    // The file is already missing, so the entry is marked uncached and READY right
                    // away, and no DELETED broadcast is sent.
                    cacheMap.setCached(fromUri,
                        false);
                    cacheMap.
                        setStatus(fromUri,
                            CacheItem.CacheState.
                                READY);
                }//if
                return true;
            }//if
        }//if
        return false;
    }//deleteCachedFile

    final boolean isPending(String fromUri) {
        // False for a null URI and whenever no downloads are tracked, since the set is null then.
        if ( pendingDownloads != null &&
            fromUri != null )
        {
            return pendingDownloads.
                contains(fromUri);
        }//if
        return false;
    }//isPending

    @Override
    public void mergeAndDelete(String fileName)
    {
        // A name flagged as not found in preferences is skipped, as is the current file. Otherwise
        // the loader is started with MERGE_AND_DELETE, and its LOADED reply folds that file's map
        // into the live one.
        if ( fileName.length() > 0 ) {
            boolean notfound =
                false;
            if ( fileName.length() > 0 ) {
                SharedPreferences sharedPreferences =
                    getSharedPreferences(
                        "AudioCacheService",
                        Context.MODE_PRIVATE);
                if ( sharedPreferences != null ) {
                    notfound =
                        sharedPreferences.getBoolean(
                            "notfound_" + fileName,
                            false);
                }//if
            }//if
            if ( !notfound ) {
                if ( !fileName.equals(currentFile) ) {
                    Intent intent =
                        new Intent(this,
                            AudioCacheLoader.class);
                    intent.putExtra("zenvilio.wos.extra.FILENAME",
                        fileName);
                    intent.putExtra("zenvilio.wos.extra.MERGE_AND_DELETE",
                        true);
                    startService(intent);
                }//if
            }//if
        }//if
    }//mergeAndDelete

    /**
     * Receives the broadcasts of AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            // Replies marked MERGE_AND_DELETE belong to mergeAndDelete. All other replies belong
            // to a loadFile request.
            String action =
                intent.getAction();
            if ("zenvilio.wos.AudioCacheLoader.broadcast.LOADED"
                .equals(action))
            {
                String file =
                    intent.getStringExtra("zenvilio.wos.extra.FILENAME");
                if ( file != null &&
                    file.length() > 0 )
                {
                    // Merge path. It applies only when the file is not current and a map for it is
                    // registered. The live map is merged into that map, which then becomes the
                    // live map under currentFile.
                    if ( intent.
                        getBooleanExtra(
                            "zenvilio.wos.extra.MERGE_AND_DELETE",
                            false ))
                    {
                        boolean delete =
                            false;

                        if ( file != null &&
                            file.length() > 0 &&
                            !file.equals(currentFile) ) {
                            /*
                             * Load a temporary cache that was
                             * not in use and fold it in
                             */
                            AudioCacheMap map =
                                getCacheMap(file);
                            // If no map is registered under the loaded name, nothing changes and
                            // no LOADED broadcast is sent.
                            if ( map != null ) {
                                map.deleteListener =
                                    cacheListener;
                                map.statusListener = statusListener;
                                if ( map != cacheMap &&
                                    cacheMap != null )
                                {
                                    map.merge(cacheMap);
                                }//if
                                cacheMap = map;
                                // The merged map is registered under the current file's name, so
                                // the next save writes it there.
                                putCacheMap(currentFile,
                                    cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file's saved copy is removed
                                // in the background.
                                File f =
                                    getFileStreamPath(file);
                                final String filePath =
                                    f.getAbsolutePath();
                                if ( f.exists() )  {
                                    (new DeleteFileTask(
                                        new DeleteFileTask.Callback(){
                                            @Override
                                            public void onDeleted(boolean result) {}
                                        })).
                                        execute(filePath);
                                }//if
                                // The file's saved copy has been deleted, so it is flagged as not
                                // found and later mergeAndDelete calls for it are skipped.
                                markNotFound(AudioCacheService.this,
                                    file);
                                if ( file != null &&
                                    file.length() > 0 &&
                                    cacheMaps != null )
                                {
                                    // Removing the entry under the old name leaves the merged map
                                    // reachable only under currentFile.
                                    cacheMaps.remove(file);
                                }//if
                                delete = true;
                            }//if
                        }//if
                        if ( delete ) {
                            // Stamping a change makes hasUnsavedChanges true, so the next
                            // saveIfChanged writes the merged contents.
                            lastChangeTime =
                                System.currentTimeMillis();
                            broadcastLoaded(file);
                        }//if
                    } else {
                        // A normal load is applied only if its file is still current. A reply for
                        // a file the user has switched away from is not applied.
                        if ( file.equals(currentFile) ) {
                            // Forcing the switch folds any entries gathered in the interim live
                            // map into the loaded map.
                            switchToFile(file, true);
                            if ( file.equals(queuedFile) ) {
                                queuedFile = "";
                            }//if
                            // Marks the loaded state as unsaved so the next save persists the
                            // merged result.
                            lastChangeTime =
                                System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFileName = "";
                        }//if
                    }//if
                }//if
            } else if ( "zenvilio.wos.AudioCacheLoader.broadcast.CANCELLED".
                equals(action))
            {
                String file =
                    intent.getStringExtra("zenvilio.wos.extra.FILENAME");
                // Only a cancel for the load in flight is reported. Replies for superseded loads
                // are dropped.
                if ( file != null &&
                    file.equals(loadingFileName) )
                {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }//if
            } else if ( "zenvilio.wos.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
                equals(action))
            {
                String file =
                    intent.getStringExtra("zenvilio.wos.extra.FILENAME");
                // For a merge request, a missing file is only flagged so it is not tried again.
                // For a normal load, listeners get an error, and only if it names the load in
                // flight.
                if ( intent.
                    getBooleanExtra(
                        "zenvilio.wos.extra.MERGE_AND_DELETE",
                        false ))
                {
                    markNotFound(AudioCacheService.this,
                        file);
                } else {
                    if ( file != null &&
                        file.equals(loadingFileName) )
                    {
                        broadcastError();
                        loadingFileName = "";
                    }//if
                }//else
            } else if ( "zenvilio.wos.AudioCacheLoader.broadcast.ERROR".
                equals(action))
            {
                String file =
                    intent.getStringExtra("zenvilio.wos.extra.FILENAME");
                // Errors from merge requests are dropped without a broadcast. Errors from a normal
                // load in flight are reported and clear loadingFileName.
                if ( !intent.
                    getBooleanExtra(
                        "zenvilio.wos.extra.MERGE_AND_DELETE",
                        false ))
                {
                    if ( file != null &&
                        file.equals(loadingFileName) )
                    {
                        broadcastError();
                        loadingFileName = "";
                    }//if
                }//if
            }//if
        }//onReceive
    }//AudioCacheLoaderReceiver

    /**
     * Receives the broadcasts of AudioCacheSaver
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            // All three outcomes end the same way for the save in flight: savingFileName is
            // cleared and any queued file is loaded. Replies naming another file change nothing.
            String action =
                intent.getAction();
            if ("zenvilio.wos.AudioCacheSaver.broadcast.SAVED"
                .equals(action))
            {
                String file =
                    intent.getStringExtra("zenvilio.wos.extra.FILENAME");
                if ( file != null &&
                    file.equals(savingFileName) )
                {
                    // lastSaveTime is the moment the save started. A change made while the save
                    // ran still counts as unsaved.
                    lastSaveTime =
                        saveStartTime;
                    // Rebroadcast under the AudioCache SAVED action so listeners only need to
                    // follow this service's actions.
                    Intent i =
                        new Intent();
                    i.setAction(
                        "zenvilio.wos.AudioCache.broadcast.SAVED");
                    i.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    i.putExtra("zenvilio.wos.extra.FILENAME",
                        file);
                    localBroadcastManager.
                        sendBroadcast(i);
                    savingFileName = "";
                    // The queued load starts only after savingFileName has been cleared, so a
                    // queued load that itself leads to a save is not blocked.
                    if ( queuedFile != null &&
                        queuedFile.length() > 0 )
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }//if
                }//if
            } else if ( "zenvilio.wos.AudioCacheSaver.broadcast.CANCELLED".
                equals(action))
            {
                String file =
                    intent.getStringExtra("zenvilio.wos.extra.FILENAME");
                if ( file != null &&
                    file.equals(savingFileName) )
                {
                    // Unlike SAVED, this leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(file);
                    savingFileName = "";
                    if ( queuedFile != null &&
                        queuedFile.length() > 0 )
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }//if
                }//if
            } else if ( "zenvilio.wos.AudioCacheSaver.broadcast.ERROR".
                equals(action))
            {
                String file =
                    intent.getStringExtra("zenvilio.wos.extra.FILENAME");
                if ( file != null &&
                    file.equals(savingFileName) )
                {
                    // The error carries no message or file, and lastSaveTime stays as it was.
                    broadcastError();
                    savingFileName = "";
                    if ( queuedFile != null &&
                        queuedFile.length() > 0 )
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }//if
                }//if
            }//if
        }//onReceive
    }//AudioCacheSaverReceiver

    /**
     * Receives the broadcasts of AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            // These replies concern downloads recorded into another cache file. KEY holds the
            // source URI and PATH holds the local file path.
            String action =
                intent.getAction();
            if ( "zenvilio.wos.AudioCacheUpdater.broadcast.SAVED"
                .equals(action) )
            {
                String key =
                    intent.getStringExtra("zenvilio.wos.extra.KEY");
                if ( key != null &&
                    key.length() > 0 )
                {
                    String path =
                        intent.getStringExtra("zenvilio.wos.extra.PATH");
                    // The autoplay PendingIntent is fired once the other cache file has recorded
                    // the download.
                    if ( intent.
                        getBooleanExtra("zenvilio.wos.extra.AUTOPLAY",
                            false) )
                    {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("zenvilio.wos.extra.AUTOPLAY_INTENT");
                        if ( autoplayIntent != null ) {
                            // A PendingIntent whose sender has cancelled it throws on send. The
                            // autoplay is then skipped and processing goes on.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.
                                CanceledException ex)
                            {
                            }
                        }//if
                    }//if
                    // Only URIs this service started release a foreground claim. DOWNLOADED is
                    // broadcast either way.
                    if ( isPending(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.
                                remove(key);
                            if ( pendingDownloads.
                                isEmpty() )
                            {
                                pendingDownloads = null;
                            }//if
                        }//if
                        broadcastDownloaded(
                            key,
                            path);
                        // For example, with two downloads enqueued the count is 2. The first SAVED
                        // leaves 1 and the notification stays; the second reaches 0, saves the
                        // cache if it changed, and stopForeground(true) removes the notification.
                        // The clamp to 0 keeps extra replies from driving it negative.
                        activeDownloads--;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }//if
                    } else {
                        broadcastDownloaded(
                            key,
                            path);
                    }//if
                }//if
            } else if ("zenvilio.wos.AudioCacheUpdater.broadcast.CANCELLED"
                .equals(action))
            {
                String key =
                    intent.getStringExtra("zenvilio.wos.extra.KEY");
                if ( key != null &&
                    key.length() > 0 )
                {
                    // A cancelled update only releases the claim of a pending URI. No broadcast is
                    // sent for it.
                    if ( isPending(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.
                                remove(key);
                            if ( pendingDownloads.
                                isEmpty() )
                            {
                                pendingDownloads = null;
                            }//if
                        }//if
                        activeDownloads--;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }//if
                    }//if
                }//if
            } else if ( "zenvilio.wos.AudioCacheUpdater.broadcast.ERROR"
                .equals(action) )
            {
                String key =
                    intent.getStringExtra("zenvilio.wos.extra.KEY");
                if ( key != null &&
                    key.length() > 0 )
                {
                    // An update error only releases the claim of a pending URI. No error is
                    // broadcast for it here.
                    if ( isPending(key) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.
                                remove(key);
                            if ( pendingDownloads.
                                isEmpty() )
                            {
                                pendingDownloads = null;
                            }//if
                        }//if
                        activeDownloads--;
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }//if
                    }//if
                }//if
            }//if
        }//onReceive
    }//AudioCacheUpdaterReceiver

    /**
     * Receives the broadcasts of FileDownloader
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action =
                intent.getAction();
            // current is true when the download was requested while the now-current cache file was
            // active. A null or missing extra makes it false.
            String file =
                intent.getStringExtra(
                    "zenvilio.wos.extra.AUDIO_CACHE_FILENAME");
            boolean current =
                file != null && file.equals(currentFile);
            /*
             * Downloads finished for another cache file
             * are handed on to AudioCacheUpdater.
             */
            if ("zenvilio.wos.FileDownloader.broadcast.DOWNLOADING".
                equals(action))
            {
                String fromUri =
                    intent.getStringExtra(
                        "zenvilio.wos.extra.FROM_URI");
                // The live map is updated when the reply is for the current file or the live map
                // already holds the URI. Adding the URI to the pending set means its terminal
                // broadcast will later release a claim.
                if ( fromUri != null &&
                    fromUri.length() > 0 &&
                    (current ||
                        cacheMap.hasItem(fromUri)) )
                {
                    String toPath =
                        intent.getStringExtra(
                            "zenvilio.wos.extra.TO_PATH");
                    cacheMap.
                        setStatus(fromUri,
                            CacheItem.
                                CacheState.
                                DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent i =
                        new Intent();
                    i.setAction(
                        "zenvilio.wos.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(
                        Intent.CATEGORY_DEFAULT);
                    i.putExtra("zenvilio.wos.extra.FROM_URI",
                        fromUri);
                    i.putExtra("zenvilio.wos.extra.TO_PATH",
                        toPath);
                    localBroadcastManager.sendBroadcast(i);
                }//if
            }//if

            if ("zenvilio.wos.FileDownloader.broadcast.DOWNLOADED".
                equals(action))
            {
                String fromUri =
                    intent.getStringExtra(
                        "zenvilio.wos.extra.FROM_URI");
                if ( fromUri != null &&
                    fromUri.length() > 0 )
                {
                    // The live map is updated under the same condition as DOWNLOADING. The entry
                    // is flagged cached and set to DOWNLOADED before autoplay fires, so the player
                    // can find the file.
                    if ( current ||
                        cacheMap.hasItem(fromUri) )
                    {
                        String toPath =
                            intent.getStringExtra(
                                "zenvilio.wos.extra.TO_PATH");
                        cacheMap.
                            setCached(fromUri,
                                true);
                        cacheMap.
                            setStatus(fromUri,
                                CacheItem.
                                    CacheState.
                                    DOWNLOADED);
                        if ( intent.
                            getBooleanExtra(
                                    "zenvilio.wos.extra.AUTOPLAY",
                                false) )
                        {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra(
                                    "zenvilio.wos.extra.AUTOPLAY_INTENT");
                            if ( autoplayIntent != null ) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.
                                    CanceledException ex)
                                {
                                }
                            }//if
                        }//if
                        // Evaluated before the removal below, because afterwards isPending would
                        // report false and the claim would never be released.
                        boolean done =
                            current || isPending(fromUri);
                        if ( pendingDownloads != null ) {
                            pendingDownloads.
                                remove(fromUri);
                            if ( pendingDownloads.
                                isEmpty() )
                            {
                                pendingDownloads = null;
                            }//if
                        }//if
                        broadcastDownloaded(
                            fromUri,
                            toPath);
                        // The foreground claim is released only for a current or pending download.
                        // The last release saves the cache if it changed and drops the
                        // notification.
                        if ( done ) {
                            activeDownloads--;
                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }//if
                        }//if
                    }//if
                    // Downloads requested under another cache file are handed to
                    // AudioCacheUpdater, which records them there. This can happen in addition to
                    // the live-map update when the live map also holds the URI.
                    if ( !current ) {
                        String toPath =
                            intent.getStringExtra(
                                "zenvilio.wos.extra.TO_PATH");
                        if ( file != null &&
                            file.length() > 0 &&
                            fromUri != null &&
                            fromUri.length() > 0 &&
                            toPath != null &&
                            toPath.length() > 0 )
                        {
                            Intent updater =
                                new Intent(
                                    "zenvilio.wos.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // All downloader extras are copied first, then the cache file name,
                            // KEY and PATH are set. The updater's replies carry KEY and PATH, and
                            // AudioCacheUpdaterReceiver reads both.
                            updater.putExtras(intent.getExtras());
                            updater.putExtra(
                                    "zenvilio.wos.extra.AUDIO_CACHE_FILENAME",
                                file);
                            updater.putExtra(
                                    "zenvilio.wos.extra.KEY",
                                fromUri);
                            updater.putExtra(
                                    "zenvilio.wos.extra.PATH",
                                toPath);
                            ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                updater);
                        }//if
                    }//if
                }//if
            } else if ("zenvilio.wos.FileDownloader.broadcast.PROGRESS".
                equals(action))
            {
                String fromUri =
                    intent.getStringExtra(
                        "zenvilio.wos.extra.FROM_URI");
                if ( fromUri != null &&
                    fromUri.length() > 0 )
                {
                    if ( current ||
                        cacheMap.hasItem(fromUri) )
                    {
                        // A missing byte count reads as 0. A total of 0 gives the bar a maximum of
                        // 0, which removes it from the notification instead of showing progress.
                        long position =
                            intent.getLongExtra(
                                "zenvilio.wos.extra.PROGRESS_BYTES", 0L);
                        long length =
                            intent.getLongExtra(
                                "zenvilio.wos.extra.TOTAL_BYTES", 0L);
                        String out =
                            intent.getStringExtra(
                                "zenvilio.wos.extra.TO_PATH");
                        // Only the file name is shown. The path is cut after its last '/' or,
                        // failing that, its last '\\'. For example, "/a/b/song.mp3" becomes
                        // "song.mp3", and a path with neither separator is shown whole.
                        if ( out != null ) {
                            int pos =
                                out.lastIndexOf('/');
                            if ( pos < 0 ) {
                                pos =
                                    out.lastIndexOf('\\');
                            }//if
                            if ( pos >= 0 ) {
                                out =
                                    out.substring(pos + 1);
                            }//if
                        } else {
                            out = "";
                        }//else
                        Notification notification =
                            getNotificationBuilder().
                                setContentText(
                                    out).
                                setProgress((int)length,
                                    (int)position,
                                    false).
                                build();
                        // Posting under the startForeground id updates the existing foreground
                        // notification in place.
                        notificationManager.notify(
                            R.id.audio_download_notification,
                            notification);
                    }//if
                }//if
            } else if ("zenvilio.wos.FileDownloader.broadcast.CANCELLED".
                equals(action))
            {
                String fromUri =
                    intent.getStringExtra(
                        "zenvilio.wos.extra.FROM_URI");
                if ( fromUri != null &&
                    fromUri.length() > 0 )
                {
                    // The status becomes CANCELLED for items the live map tracks. The claim is
                    // released only for current or pending downloads, like every other terminal
                    // outcome.
                    if ( current ||
                        cacheMap.hasItem(fromUri) )
                    {
                        cacheMap.
                            setStatus(fromUri,
                                CacheItem.
                                    CacheState.
                                    CANCELLED);
                        if ( current ||
                            isPending(fromUri))
                        {
                            if ( pendingDownloads != null ) {
                                pendingDownloads.
                                    remove(fromUri);
                                if ( pendingDownloads.
                                    isEmpty() )
                                {
                                    pendingDownloads = null;
                                }//if
                            }//if
                            activeDownloads--;
                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }//if
                        }//if
                    }//if
                }//if
            } else if ("zenvilio.wos.FileDownloader.broadcast.ERROR".
                equals(action))
            {
                String fromUri =
                    intent.getStringExtra(
                        "zenvilio.wos.extra.FROM_URI");
                if ( fromUri != null &&
                    fromUri.length() > 0 )
                {
                    // The status becomes ERROR. The downloader's message is forwarded with the URI
                    // when present; otherwise a generic error without a file is sent. The pending
                    // bookkeeping then matches CANCELLED.
                    if ( current ||
                        cacheMap.hasItem(fromUri) )
                    {
                        cacheMap.
                            setStatus(fromUri,
                                CacheItem.
                                    CacheState.
                                    ERROR);
                        String message =
                            intent.getStringExtra(
                                "zenvilio.wos.extra.ERROR_MESSAGE");
                        if ( message != null &&
                            message.length() > 0 )
                        {
                            Intent i =
                                new Intent();
                            i.setAction(
                                "zenvilio.wos.AudioCache.broadcast.ERROR");
                            i.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            i.putExtra("zenvilio.wos.extra.ERROR_MESSAGE",
                                message);
                            i.putExtra("zenvilio.wos.extra.FILE",
                                fromUri);
                            localBroadcastManager.
                                sendBroadcast(i);
                        } else {
                            broadcastError();
                        }//else
                        if ( current ||
                            isPending(fromUri))
                        {
                            if ( pendingDownloads != null ) {
                                pendingDownloads.
                                    remove(fromUri);
                                if ( pendingDownloads.
                                    isEmpty() )
                                {
                                    pendingDownloads = null;
                                }//if
                            }//if
                            // Releasing the claim here keeps the foreground count balanced against
                            // enqueueDownload, so a failed download does not hold the
                            // notification.
                            activeDownloads--;
                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }//if
                        }//if
                    }//if
                }//if
            }//if
        }//onReceive
    }//FileDownloaderReceiver

}//AudioCacheService
