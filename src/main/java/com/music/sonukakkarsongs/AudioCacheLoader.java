/*
 * IntentService that loads a saved cache file on its worker thread and reports the outcome through
 * a local broadcast. onHandleIntent calls readFile. It registers the map with AudioCacheService
 * unless onDestroy has set cancelled in the meantime. It always sends exactly one broadcast, whose
 * action names the outcome. readFile uses AudioCacheMap.read, the reverse of the format that
 * AudioCacheSaver.writeFile writes.
 */
package com.music.sonukakkarsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files into a new AudioCacheMap and registers it with
 * AudioCacheService under that name. Reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME, and with MERGE_AND_DELETE when the request had it.
 */
public class AudioCacheLoader extends IntentService {
    private static final String FILENAME = "com.music.sonukakkarsongs.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.music.sonukakkarsongs.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_LOADED = "com.music.sonukakkarsongs.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.music.sonukakkarsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = "com.music.sonukakkarsongs.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.music.sonukakkarsongs.AudioCacheLoader.broadcast.ERROR";

    /** Set when the service is destroyed; a map read after that is not registered. */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so that a handler still running sees it; volatile makes the
        // write visible to the worker thread.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        String action;

        try {
            AudioCacheMap map = readFile(this, filename);

            // Checked only after the read finishes, so a read is never cut short; a load that
            // finishes after cancellation is thrown away.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                // The map has no listeners yet; AudioCacheService sets them when it takes it up.
                AudioCacheService.registerCacheMap(filename, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            // This catch sits before IOException, its superclass, so a missing file reports
            // FILE_NOT_FOUND and not ERROR.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }

        Intent result = new Intent(action);
        // Every category on an intent must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FILENAME, filename);
        // MERGE_AND_DELETE is echoed only when the request carried it, so a receiver can tell a
        // missing flag from false.
        if (intent.hasExtra(MERGE_AND_DELETE)) {
            result.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        }
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Reads a cache file written by AudioCacheSaver.writeFile into a new map without listeners.
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException when filename is not in the app's files
        // folder. The finally below closes the stream even when read fails.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            in.close();
        }
    }
}
