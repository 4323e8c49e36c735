/*
 * IntentService that saves one registered cache map to the app's private files and reports the
 * outcome by local broadcast. onStartCommand puts the service into the foreground on every start.
 * onHandleIntent takes the map from AudioCacheService, calls writeFile, then sends the broadcast
 * and leaves the foreground. writeFile writes through a temporary file. createNotification builds
 * the foreground notification and creates its channel on Android O and later.
 */
package com.music.sonukakkarsongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files, and reports SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so it goes into the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService {
    /** The channel AudioCacheService creates; created here too when it does not exist yet. */
    static final String CHANNEL_ID = "audio_cache";

    /**
     * The same key string as AudioCacheLoader's FILENAME, so both services read the file name from
     * identical extras.
     */
    private static final String FILENAME = "com.music.sonukakkarsongs.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.music.sonukakkarsongs.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.music.sonukakkarsongs.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.music.sonukakkarsongs.AudioCacheSaver.broadcast.ERROR";

    /** Set when the service is destroyed; a save not yet written is then reported CANCELLED. */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground within a few seconds, before any
        // queued work gets its turn.
        startForeground(R.id.audio_cache_save_notification,
                createNotification(this, getString(R.string.audio_cache_saving)));
        // IntentService's onStartCommand queues the intent for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;

        // A file name with no registered map reports ERROR and leaves the file as it is.
        if (map == null) {
            action = BROADCAST_ERROR;
        } else if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                writeFile(this, filename, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(result);
        // Runs after every handled intent; true also removes the notification.
        stopForeground(true);
    }

    /**
     * Writes map to filename in the app's files. The data goes to filename + ".tmp" first and is
     * renamed over the old file only when complete, so a failed write leaves the old file whole.
     * Writers in this process take turns, as they share the temporary name.
     */
    static synchronized void writeFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // The name gets ".tmp" appended, e.g. "cache" is written as "cache.tmp" and then renamed
        // to "cache".
        String tempName = filename + ".tmp";
        File tempFile = context.getFileStreamPath(tempName);

        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(tempName, Context.MODE_PRIVATE)));
            try {
                // map.write holds the map's lock for the whole write, so other threads wait to
                // change the map until every entry is written.
                map.write(out);
            } finally {
                // Closing flushes the buffer, and it must happen before the rename so that the
                // renamed file holds every byte.
                out.close();
            }
            // renameTo returns false instead of throwing; the IOException thrown here sends the
            // failure through the catch, which deletes the temporary file.
            if (!tempFile.renameTo(context.getFileStreamPath(filename))) {
                throw new IOException("Unable to rename " + tempFile + " to " + filename);
            }
        } catch (IOException e) {
            // On any failure the old file is untouched; only the partial temporary file is removed
            // before the exception goes on to the caller.
            tempFile.delete();
            throw e;
        }
    }

    /**
     * The foreground notification of the cache services, on the "audio_cache" channel.
     */
    static Notification createNotification(Context context, String title) {
        // Notification channels exist only from Android O on; on earlier versions the channel id
        // given to NotificationCompat.Builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Checked first so that an existing channel, such as the one AudioCacheService makes,
            // is reused as it is.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                // The same settings as AudioCacheService's channel: low importance, silent.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        // stat_notify_sync is a platform icon, so no app drawable is needed. setOnlyAlertOnce
        // stops a repost of this notification from alerting again, and setShowWhen(false) hides
        // the time.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
