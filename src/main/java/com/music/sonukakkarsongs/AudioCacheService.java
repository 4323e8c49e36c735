/*
 * Keeps a catalogue of cached audio files keyed by download URI, and runs downloads, deletes and
 * the loading and saving of that catalogue, reporting changes through local broadcasts. Work is
 * handed by intent to separate services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater). Their results come back as local broadcasts to four inner receivers, which
 * are registered in onCreate and unregistered in onDestroy. The active AudioCacheMap sits in
 * cacheMap, a static registry maps cache file names to maps so a map can be found again by name,
 * and a SharedPreferences flag remembers cache files that were merged away or not found.
 * Timestamps decide whether the map changed since the last save. A counter of running downloads
 * keeps the service in the foreground until the last one ends, and at that point a save is started
 * if needed.
 */
package com.music.sonukakkarsongs;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of maps by cache file name, shared by every instance of the service in the process.
     * It is created on first registration, so it stays null until then and getCacheMap returns
     * null for every key.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Adds or replaces the entry for key, or removes it when cacheMap is null; a null or empty key
     * is ignored. Example: registerCacheMap("a", m) then registerCacheMap("a", null) leaves no
     * entry for "a".
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the first registration, or when nothing is
     * registered under key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Reads the persisted notfound_ flag written by markNotFound. filename must not be null, and
     * an empty name returns false without touching preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * True when a map for filename is registered, or the file is marked not found (a merged and
     * deleted old cache), so it is not loaded again.
     */
    static boolean isCacheMapLoaded(Context context, String filename) {
        return getCacheMap(filename) != null || isNotFound(context, filename);
    }

    /**
     * Persists notfound_<filename> as true in the same preferences file isNotFound reads. apply
     * updates the in-memory preferences at once and writes to disk in the background, so an
     * isNotFound call right after already sees true. Nothing here resets the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Carries all status and result broadcasts; LocalBroadcastManager delivers them only inside
     * this process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * lastSaveTime, saveStartTime and lastUpdateTime are wall-clock milliseconds compared by
     * isDirty. lastUpdateTime is stamped on each item status change and after a load,
     * saveStartTime when a save begins, and lastSaveTime takes saveStartTime when that save is
     * reported done.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastUpdateTime;
    /**
     * Number of downloads counted as running; raised in download, lowered by the downloader and
     * updater receivers and clamped at zero.
     */
    private int activeDownloads;
    /**
     * URIs with a request in flight; null instead of empty, so every reader checks for null first.
     * download returns early for a URI in here, so the same URI is never requested twice at once.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file whose save is running, or empty. startSave refuses a second save of
     * the same name, and only saver results for this name are acted on.
     */
    private String savingFilename;
    /**
     * Same role for loads: set by load, and cleared by the loader results in
     * AudioCacheLoaderReceiver that match it.
     */
    private String loadingFilename;
    /**
     * When it holds a name, that file is loaded once the running save ends, whatever the save's
     * outcome.
     */
    private String pendingLoadFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file the active cacheMap belongs to. Saves without a name, the
     * AUDIO_CACHE_FILENAME tag on downloads and the filtering of LOADED results all use it.
     */
    String currentFilename = "";
    private AudioCacheApi.StatusListener externalStatusListener;
    /**
     * Attached to the active map. Each status change stamps lastUpdateTime, which makes the map
     * dirty. It is then rebroadcast as STATUS_CHANGE with the state's enum name, and passed on to
     * externalStatusListener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatus(state.name(), filename);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(filename, state);
            }
        }

    };
    /**
     * Reports a delete done inside AudioCacheMap: a DELETED broadcast on success, otherwise an
     * ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String filename, String pathname, boolean success) {
            if (success) {
                broadcastDeleted(filename, pathname);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, pathname));
            }
        }

    };
    /**
     * Field initializers run in text order, so deleteListener above is already set here;
     * statusListener is attached to this map only in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Handles AudioCacheSaver results. Each branch acts only when the broadcast names the file in
     * savingFilename. It then clears savingFilename so the same file can be saved again, and
     * starts any deferred load. Results for a save that was superseded by a save of another file
     * are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.sonukakkarsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.sonukakkarsongs.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // lastSaveTime is only advanced when the SAVED broadcast belongs to the
                        // save this service started. Results for other files leave isDirty
                        // unchanged. It takes the time the save started, so a change made while
                        // the file was being written stays dirty.
                        lastSaveTime = saveStartTime;
                        broadcastSaved(filename);
                        savingFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            load(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            } else if ("com.music.sonukakkarsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.sonukakkarsongs.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            load(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            } else if ("com.music.sonukakkarsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.sonukakkarsongs.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            load(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
        }

    }

    /**
     * SAVED, CANCELLED and LOADED carry the name in FILENAME, while ERROR and STATUS_CHANGE use
     * FILE, so listeners must read the matching key.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without details: FILE is empty and no ERROR_MESSAGE is set.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.music.sonukakkarsongs.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatus(String state, String filename) {
        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.STATUS", state);
        intent.putExtra("com.music.sonukakkarsongs.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String downloadURI, String pathName) {
        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.FROM_URI", downloadURI);
        intent.putExtra("com.music.sonukakkarsongs.extra.TO_PATH", pathName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for deletes started by delete() and for deletes reported by the map's
     * DeleteListener; in the latter case FROM_URI holds the name passed to onDeleted.
     */
    final void broadcastDeleted(String downloadURI, String pathName) {
        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.FROM_URI", downloadURI);
        intent.putExtra("com.music.sonukakkarsongs.extra.TO_PATH", pathName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.music.sonukakkarsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.sonukakkarsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean isDirty() {
        // Both times start at 0, so nothing is dirty before the first update. Example: an update
        // at 1000 after a save at 900 is dirty; the SAVED of a save started at 1100 makes it clean
        // until the next change.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Saves the active map under currentFilename only when isDirty; with no current name startSave
     * does nothing.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver for filename unless that same file is already being saved; a null or
     * empty name or a null map is ignored. The map is first published in the static registry under
     * filename, because the intent carries only the name. Example: save("a") while "a" is saving
     * is skipped. save("b") then replaces savingFilename, so the later SAVED for "a" no longer
     * updates lastSaveTime.
     */
    private void startSave(String filename, AudioCacheMap cacheToSave) {
        if (filename != null && filename.length() > 0 && cacheToSave != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCacheMap(filename, cacheToSave);
                intent.putExtra("com.music.sonukakkarsongs.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the active map under filename whether or not it is dirty.
     */
    final void save(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Makes filename the active cache file. With no registered map, a fresh empty one is created
     * and registered, a load is requested, and the merge flag has no effect. With a registered
     * map, that map is adopted and given this service's listeners. When merge is set, it is also
     * given the replaced map's entries through mergeFrom. currentFilename is set last in both
     * cases.
     */
    final void switchToFile(String filename, boolean merge) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            load(filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Built once and reused, so every update edits the same ongoing, silent notification on the
     * audio_cache channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O onward, and the channel must exist before
        // startForeground posts a notification to audio_cache on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Swaps the shared EMPTY placeholder for a map of this service's own before listeners are
        // attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // From here on, each status change of the active map marks the service dirty and is
        // broadcast.
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only if the field is still null, and the
        // matching in-progress name is reset with it; all four are unregistered in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.sonukakkarsongs.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.music.sonukakkarsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.sonukakkarsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.sonukakkarsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.sonukakkarsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.sonukakkarsongs.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.music.sonukakkarsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.sonukakkarsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.sonukakkarsongs.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.music.sonukakkarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.sonukakkarsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.sonukakkarsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.music.sonukakkarsongs.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.music.sonukakkarsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.sonukakkarsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so this instance never sees the result of
     * that save or any later downloader result.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of unsaved changes in the active map before the map is released.
        saveIfChanged();
        // The map may still be held in the static registry, so its listeners are detached to stop
        // callbacks into the destroyed service. With cacheMap null, the item methods below fall
        // back to empty results.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent's action, which must be present. START and SET_ITEM only make sure
     * the service is created. START_NOT_STICKY means the system does not recreate the service with
     * a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.music.sonukakkarsongs.AudioCache.action.START")) {

        } else if (action.equals("com.music.sonukakkarsongs.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY_INTENT PendingIntent travels with the request, and the receivers send
            // it when the download ends with AUTOPLAY set.
            download(intent.getStringExtra("com.music.sonukakkarsongs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.music.sonukakkarsongs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.music.sonukakkarsongs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.music.sonukakkarsongs.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.music.sonukakkarsongs.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.music.sonukakkarsongs.extra.FROM_URI"));
        } else if (action.equals("com.music.sonukakkarsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.music.sonukakkarsongs.extra.FILENAME");

            // With no FILENAME extra, the current cache file is loaded again; if that name is
            // empty too, load ignores the call.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            load(filename);
        } else if (action.equals("com.music.sonukakkarsongs.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.music.sonukakkarsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.music.sonukakkarsongs.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Saves unless ONLY_IF_CHANGED is set and nothing changed. Example: with the flag
            // false it always saves; with the flag true, lastUpdateTime 1000 and lastSaveTime
            // 1200, it skips.
            if (!(intent.getBooleanExtra("com.music.sonukakkarsongs.extra.ONLY_IF_CHANGED", false) && !isDirty())) {
                save(filename);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Each bind returns a new LocalBinder created with this service.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }

    // AudioCacheApi implementation

    public final boolean enqueue(String uri) {

        return download(uri, false, false, null);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String downloadURI) {

        return (pendingDownloads != null) && (downloadURI != null) && pendingDownloads.contains(downloadURI);
    }

    /**
     * Returns true when a request for the URI is already pending, when the file is served from the
     * cache, or when a new download was started. Returns false for a null or empty URI, after
     * onDestroy, or when FeatureFlags.isEnabled is false.
     */
    public final boolean download(String downloadURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(downloadURI)) {

            return true;
        }

        if (cacheMap != null && downloadURI != null && downloadURI.length() > 0) {
            // A cached entry is used only if its file still exists; otherwise, or with overwrite
            // set, the URI is downloaded again.
            if (!overwrite && cacheMap.isInCache(downloadURI)) {
                String localFilename = cacheMap.getPath(downloadURI);
                File localFile = new File(localFilename);

                if (localFile.exists()) {
                    cacheMap.setStatus(downloadURI, CacheItem.CacheState.READY);
                    Intent intent = new Intent();

                    intent.setAction("com.music.sonukakkarsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.music.sonukakkarsongs.extra.FROM_URI", downloadURI);
                    intent.putExtra("com.music.sonukakkarsongs.extra.TO_PATH", localFilename);
                    broadcastManager.sendBroadcast(intent);

                    return true;
                }
            }

            if (FeatureFlags.isEnabled()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Every download that is started raises activeDownloads. DOWNLOADED, CANCELLED
                // and ERROR lower it again, and foreground ends when it reaches zero.
                activeDownloads++;
                // Posts the progress notification and keeps the service in the foreground while
                // downloads run; repeated calls use the same notification id.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(downloadURI, CacheItem.CacheState.QUEUED);

                // The cache directory is created on demand; the result of mkdirs is ignored, so an
                // existing directory is fine.
                File dir = new File(cacheMap.getDirectory());

                dir.mkdirs();

                // The local name is chosen and stored on the item before the request, so the
                // getPath call below and later ones point to the target of this download.
                String dstName = cacheMap.createFilename(downloadURI);
                cacheMap.setFilename(downloadURI, dstName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.music.sonukakkarsongs.extra.FROM_URI", downloadURI);
                intent.putExtra("com.music.sonukakkarsongs.extra.TO_PATH", cacheMap.getPath(downloadURI));
                intent.putExtra("com.music.sonukakkarsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.music.sonukakkarsongs.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file it belongs to; the receivers compare the
                // tag with currentFilename to decide whether the result is this map's own.
                intent.putExtra("com.music.sonukakkarsongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.music.sonukakkarsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.music.sonukakkarsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.music.sonukakkarsongs.extra.OVERWRITE", false);
                ArrayList<String> reject = new ArrayList<>();

                reject.add("text/html");
                intent.putStringArrayListExtra("com.music.sonukakkarsongs.extra.UNACCEPTABLE_MIME_TYPES", reject);
                startService(intent);
                // Marked pending only after the request is sent; any later download call for this
                // URI returns true at once until the request ends.
                addPending(downloadURI);

                return true;
            }
        }

        return false;
    }

    /**
     * Creates the set on first use; adding a URI that is already present changes nothing.
     */
    private void addPending(String downloadURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(downloadURI);
    }

    /**
     * Starts AudioCacheLoader for filename unless a load of that same name is running; a null or
     * empty name is ignored. A deferred load of the same file is cancelled, because this request
     * covers it.
     */
    final void load(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.music.sonukakkarsongs.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Returns true whenever the URI has a cache entry, even when its path is empty or the file is
     * already gone. Returns false otherwise, after onDestroy, or when the flag is off. With an
     * existing file, the delete runs asynchronously and true means only that it was started.
     */
    public final boolean delete(final String downloadURI) {
        if (cacheMap != null && downloadURI != null && downloadURI.length() > 0 && FeatureFlags.isEnabled()) {
            if (cacheMap.isInCache(downloadURI)) {
                final String path = cacheMap.getPath(downloadURI);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        // The callback runs after the asynchronous delete finishes and reads the
                        // cacheMap field at that time. It updates whichever map is current then,
                        // and none once the service is destroyed.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    if (cacheMap != null) {
                                        cacheMap.setCached(downloadURI, false);
                                        cacheMap.setStatus(downloadURI, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(downloadURI, path);
                                } else {
                                    broadcastErrorMessage(downloadURI, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        task.execute(path);
                        return true;
                    }
                    // The file is already missing, so the entry is marked uncached at once,
                    // without a DELETED broadcast.
                    cacheMap.setCached(downloadURI, false);
                    cacheMap.setStatus(downloadURI, CacheItem.CacheState.READY);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * The item methods delegate to the active map. After onDestroy the getters return
     * CacheItem.empty(), false or "", and the setters do nothing.
     */
    public final CacheItem getItem(String downloadURI) {
        if (cacheMap != null) {

            return cacheMap.getItem(downloadURI);
        }

        return CacheItem.empty();
    }

    public final void setStatus(String downloadURI, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(downloadURI, status);
        }
    }

    public final void setCached(String downloadURI, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(downloadURI, cached);
        }
    }

    public final boolean hasItem(String downloadURI) {
        if (cacheMap != null) {

            return cacheMap.hasItem(downloadURI);
        }

        return false;
    }

    public final boolean isInCache(String downloadURI) {
        if (cacheMap != null) {

            return cacheMap.isInCache(downloadURI);
        }

        return false;
    }

    public final String getPath(String downloadURI) {
        if (cacheMap != null) {

            return cacheMap.getPath(downloadURI);
        }

        return "";
    }

    /**
     * The full path of fileName in the cache directory.
     */
    String getFullPath(String fileName) {
        // After onDestroy, the EMPTY map's directory is used as the base.
        return new File((cacheMap != null ? cacheMap : AudioCacheMap.EMPTY).getDirectory(), fileName).getAbsolutePath();
    }

    public final void setProgress(String downloadURI, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(downloadURI, progress);
        }
    }

    /**
     * Handles FileDownloader results. A result is this map's own when its AUDIO_CACHE_FILENAME
     * equals currentFilename; otherwise it is applied only if the active map already has the URI.
     * cacheMap is used without a null check, because it becomes null only in onDestroy, after this
     * receiver is unregistered.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.music.sonukakkarsongs.extra.AUDIO_CACHE_FILENAME");
            boolean ownDownload = ((intentFilename != null) && intentFilename.equals(currentFilename));

            if ("com.music.sonukakkarsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadURI = intent.getStringExtra("com.music.sonukakkarsongs.extra.FROM_URI");
                if (downloadURI != null && downloadURI.length() > 0) {
                    if (ownDownload || cacheMap.hasItem(downloadURI)) {
                        String pathName = intent.getStringExtra("com.music.sonukakkarsongs.extra.TO_PATH");

                        // Marks the URI pending even when another cache file started it, so its
                        // later end also lowers activeDownloads.
                        cacheMap.setStatus(downloadURI, CacheItem.CacheState.DOWNLOADING);
                        addPending(downloadURI);
                        Intent downloadingIntent = new Intent();

                        downloadingIntent.setAction("com.music.sonukakkarsongs.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.music.sonukakkarsongs.extra.FROM_URI", downloadURI);
                        downloadingIntent.putExtra("com.music.sonukakkarsongs.extra.TO_PATH", pathName);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.music.sonukakkarsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadURI = intent.getStringExtra("com.music.sonukakkarsongs.extra.FROM_URI");
                if (downloadURI != null && downloadURI.length() > 0) {
                    if (ownDownload || cacheMap.hasItem(downloadURI)) {
                        String pathName = intent.getStringExtra("com.music.sonukakkarsongs.extra.TO_PATH");

                        cacheMap.setCached(downloadURI, true);
                        cacheMap.setStatus(downloadURI, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.music.sonukakkarsongs.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.sonukakkarsongs.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Evaluated before the URI is removed from pendingDownloads below, since
                        // isPending would be false afterwards.
                        boolean countThisDownload = ownDownload || isPending(downloadURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(downloadURI, pathName);
                        // Example: two running downloads give activeDownloads 2. The first end
                        // leaves 1 and the service stays in the foreground. The second end reaches
                        // 0, starts a save if the map is dirty and removes the notification. A
                        // result for a download never counted here takes 0 to -1, which is clamped
                        // back to 0.
                        if (countThisDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file is passed to AudioCacheUpdater with
                    // all original extras plus KEY and PATH. This runs even when the block above
                    // has also updated the active map.
                    if (!ownDownload) {
                        String pathName = intent.getStringExtra("com.music.sonukakkarsongs.extra.TO_PATH");

                        // Downloads belonging to another cache file are recorded there by the updater
                        if (intentFilename != null && !intentFilename.isEmpty() && !downloadURI.isEmpty() &&
                                pathName != null && !pathName.isEmpty()) {
                            Intent updateIntent = new Intent("com.music.sonukakkarsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.music.sonukakkarsongs.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updateIntent.putExtra("com.music.sonukakkarsongs.extra.KEY", downloadURI);
                            updateIntent.putExtra("com.music.sonukakkarsongs.extra.PATH", pathName);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.music.sonukakkarsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadURI = intent.getStringExtra("com.music.sonukakkarsongs.extra.FROM_URI");
                if (downloadURI != null && downloadURI.length() > 0) {
                    if (ownDownload || cacheMap.hasItem(downloadURI)) {
                        long total = 0;
                        long progress = 0;

                        progress = intent.getLongExtra("com.music.sonukakkarsongs.extra.PROGRESS_BYTES", 0);
                        total = intent.getLongExtra("com.music.sonukakkarsongs.extra.TOTAL_BYTES", 0);

                        String pathName = intent.getStringExtra("com.music.sonukakkarsongs.extra.TO_PATH");
                        String filename = "";

                        // Shows only the last path segment. Example: "/x/cache/a1.mp3" gives
                        // "a1.mp3". A path without '/' is split at '\' instead, one with neither
                        // is shown whole, and a null path shows empty text.
                        int lastSlash = pathName != null ? pathName.lastIndexOf('/') : -1;

                        if (lastSlash < 0) {
                            lastSlash = pathName != null ? pathName.lastIndexOf('\\') : -1;
                        }

                        if (lastSlash >= 0) {
                            filename = pathName.substring(lastSlash + 1);
                        } else if (pathName != null) {
                            filename = pathName;
                        }

                        // Byte counts are cast to int for the progress bar; when the extras are
                        // missing, both are 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false).build();
                        // Uses the foreground notification's id, so this updates that notification
                        // instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.music.sonukakkarsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadURI = intent.getStringExtra("com.music.sonukakkarsongs.extra.FROM_URI");
                if (downloadURI != null && downloadURI.length() > 0) {
                    if (ownDownload || cacheMap.hasItem(downloadURI)) {
                        cacheMap.setStatus(downloadURI, CacheItem.CacheState.CANCELLED);
                        // Checked before the removal below, as in the DOWNLOADED branch; the
                        // counter follows the same rules.
                        boolean countThisDownload = ownDownload || isPending(downloadURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (countThisDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.music.sonukakkarsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadURI = intent.getStringExtra("com.music.sonukakkarsongs.extra.FROM_URI");
                if (downloadURI != null && downloadURI.length() > 0) {
                    if (ownDownload || cacheMap.hasItem(downloadURI)) {
                        cacheMap.setStatus(downloadURI, CacheItem.CacheState.ERROR);
                        // A message from the downloader is forwarded without a FILE extra; without
                        // a message, a bare error is sent.
                        String errorMessage = intent.getStringExtra("com.music.sonukakkarsongs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();

                            errorIntent.setAction("com.music.sonukakkarsongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.music.sonukakkarsongs.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean countThisDownload = ownDownload || isPending(downloadURI);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (countThisDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks the load of another cache file
     * whose contents are folded into the active one, after which that file is removed. Other loads
     * matter only for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.sonukakkarsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.music.sonukakkarsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.music.sonukakkarsongs.extra.MERGE_AND_DELETE", false)) {
                        if (filename.length() > 0) {
                            // Only a different file is merged. A result naming currentFilename
                            // with this flag is ignored, as is one whose map is not registered;
                            // this branch leaves loadingFilename unchanged.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);

                                if (newMap != null) {
                                    if (newMap != null) {
                                        newMap.deleteListener = deleteListener;
                                        newMap.statusListener = statusListener;
                                        // mergeFrom folds the active map into the loaded one. That
                                        // map then becomes active and is registered under
                                        // currentFilename, so the old file's entries now belong to
                                        // the current cache file.
                                        if (newMap != cacheMap && cacheMap != null) {
                                            newMap.mergeFrom(cacheMap);
                                        }
                                        cacheMap = newMap;
                                        AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                                    }

                                    // The merged file is deleted from app-private storage in the
                                    // background, and the outcome is ignored.
                                    File file = AudioCacheService.this.getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                            }
                                        });
                                        task.execute(path);
                                    }

                                    // Marking the file not found and dropping its registry entry
                                    // keeps isCacheMapLoaded true for it, so it is not loaded and
                                    // merged again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (AudioCacheService.cacheMaps != null) {
                                        AudioCacheService.cacheMaps.remove(filename);
                                    }
                                    // Stamped so that isDirty is true and the next save writes the
                                    // merged map under currentFilename.
                                    lastUpdateTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // A load that finished after currentFilename changed is dropped here, and
                        // loadingFilename stays set until another result clears it.
                        if (filename.equals(currentFilename)) {
                            // Runs while loadingFilename still holds this name, so if no map is
                            // registered, load skips the load that switchToFile requests. Clearing
                            // loadingFilename first would start a second load.
                            switchToFile(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.music.sonukakkarsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.sonukakkarsongs.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.music.sonukakkarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.music.sonukakkarsongs.extra.FILENAME");
                // In merge mode, a missing file is only remembered as not found, with no broadcast
                // and no change to loadingFilename.
                if (intent.getBooleanExtra("com.music.sonukakkarsongs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.music.sonukakkarsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors of a merge load are dropped without marking the file, so isCacheMapLoaded
                // stays false for it and it can be loaded again later.
                if (!intent.getBooleanExtra("com.music.sonukakkarsongs.extra.MERGE_AND_DELETE", false)) {
                    String filename = intent.getStringExtra("com.music.sonukakkarsongs.extra.FILENAME");
                    if (filename != null) {
                        if (filename.equals(loadingFilename)) {
                            broadcastError();
                            loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in another cache file.
     * Only URIs still in pendingDownloads count against activeDownloads, since there is no
     * ownDownload test here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.sonukakkarsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String downloadURI = intent.getStringExtra("com.music.sonukakkarsongs.extra.KEY");
                if (downloadURI != null && downloadURI.length() > 0) {
                    String pathName = intent.getStringExtra("com.music.sonukakkarsongs.extra.PATH");
                    if (intent.getBooleanExtra("com.music.sonukakkarsongs.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.sonukakkarsongs.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way; only the pending case lowers the counter
                    // and may end the foreground state.
                    boolean countThisDownload = isPending(downloadURI);
                    if (countThisDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(downloadURI, pathName);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(downloadURI, pathName);
                    }
                }
            } else if ("com.music.sonukakkarsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String downloadURI = intent.getStringExtra("com.music.sonukakkarsongs.extra.KEY");
                if (downloadURI != null && downloadURI.length() > 0) {
                    boolean countThisDownload = isPending(downloadURI);
                    if (countThisDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.music.sonukakkarsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String downloadURI = intent.getStringExtra("com.music.sonukakkarsongs.extra.KEY");
                if (downloadURI != null && downloadURI.length() > 0) {
                    boolean countThisDownload = isPending(downloadURI);
                    if (countThisDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
