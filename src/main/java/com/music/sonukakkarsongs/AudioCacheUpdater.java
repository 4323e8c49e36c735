/*
 * Updates one entry of an audio cache file after a download ends, and tells local listeners how it
 * went. Each request runs on the IntentService's worker thread. onStartCommand moves the service
 * into the foreground before the request is queued, onHandleIntent runs setDownloaded and then
 * leaves the foreground, and onDestroy raises the cancelled flag that a request not yet started
 * then sees. The map that gets edited is the one AudioCacheService has registered for that file,
 * or else one read from or created for the file, and it is then written back through
 * AudioCacheSaver.
 */
package com.music.sonukakkarsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService is using.
 * SET_DOWNLOADED takes the cache file AUDIO_CACHE_FILENAME, the entry's URI KEY and the file's
 * PATH, and reports SAVED, CANCELLED or ERROR with all of the request's extras. It is started with
 * startForegroundService, so it goes into the foreground as soon as it is started.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.music.sonukakkarsongs.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String AUDIO_CACHE_FILENAME = "com.music.sonukakkarsongs.extra.AUDIO_CACHE_FILENAME";
    private static final String KEY = "com.music.sonukakkarsongs.extra.KEY";
    private static final String PATH = "com.music.sonukakkarsongs.extra.PATH";

    private static final String BROADCAST_SAVED = "com.music.sonukakkarsongs.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.music.sonukakkarsongs.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.music.sonukakkarsongs.AudioCacheUpdater.broadcast.ERROR";

    /** Set when the service is destroyed; an update not yet made is then reported CANCELLED. */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after it
        // starts, so this runs on the main thread at every start instead of waiting until the
        // worker reaches the request.
        startForeground(R.id.audio_cache_update_notification,
                AudioCacheSaver.createNotification(this, getString(R.string.audio_cache_saving)));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set on the main thread; the field is volatile so the worker thread running setDownloaded
        // sees the change.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            setDownloaded(intent);
        }
        // Runs for any action, so the notification from onStartCommand is removed even when the
        // action is not SET_DOWNLOADED.
        stopForeground(true);
    }

    /**
     * Uses the map registered for the cache file, else the one read from the file, else a new
     * one. A map read here is not registered: the file stays the place it is loaded from.
     */
    private void setDownloaded(Intent request) {
        String cacheFilename = request.getStringExtra(AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(KEY);
        String path = request.getStringExtra(PATH);
        String action;

        // Checked once, before any work, so a flag raised while the map is being written does not
        // turn a finished save into CANCELLED.
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);

                if (map == null) {
                    try {
                        map = AudioCacheLoader.readFile(this, cacheFilename);
                    } catch (FileNotFoundException e) {
                        // A missing file means no entries yet, so the update starts from an empty
                        // map; any other read error falls through to ERROR.
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the file's name is stored, not the whole PATH: a PATH of /data/x/song.mp3
                // stores song.mp3.
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Written even when the map is the registered one, so the file on disk matches
                // what AudioCacheService holds.
                AudioCacheSaver.writeFile(this, cacheFilename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT and the rest come back as the request had them.
        result.putExtras(request);
        broadcastManager.sendBroadcast(result);
    }
}
