/*
 * Runs each request on IntentService's single worker thread. onHandleIntent reads the item, asset
 * folder and sound type extras, opens the track, then copies it, registers it and applies it, in
 * that order. Every handled failure calls broadcastError and returns, so a later step runs only
 * after the earlier ones succeed. getDirectoryType and getMimeType derive the folder and the MIME
 * type, and copy is responsible for closing the input stream.
 */
package com.music.sonukakkarsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track (a packaged
 * asset, or the downloaded file of a remote track) is copied to the matching public folder of
 * external storage, added to the media store and set as the default of its type. The outcome is
 * broadcast locally: SetRingtoneService.RINGTONE_SET, or SetRingtoneService.ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.music.sonukakkarsongs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.music.sonukakkarsongs.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE; the same value picks the folder, the media
        // store flags and which default is replaced.
        int type = intent.getIntExtra("com.music.sonukakkarsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        if (item == null || item.url == null) {
            broadcastError(getString(R.string.set_ringtone_error_no_track));
            return;
        }
        // A missing or empty title falls back to the url; this text goes into the error messages
        // and the TITLE column.
        String title = (item.title != null && item.title.length() > 0) ? item.title : item.url;

        File cachedFile = null;
        InputStream in = null;
        try {
            if (item.isAsset()) {
                // e.g. folder "songs" and url "tone.mp3" open "songs/tone.mp3"; a null or empty
                // folder opens the url at the root of assets/.
                String assetPath = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
                in = getAssets().open(assetPath);
            } else {
                // A remote track is used only if it was already downloaded: a null map, a url not
                // in the cache, or a missing file all leave in null.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
                if (cacheMap != null && cacheMap.isInCache(item.url)) {
                    cachedFile = new File(cacheMap.getPath(item.url));
                    if (cachedFile.exists()) {
                        in = new FileInputStream(cachedFile);
                    }
                }
            }
        } catch (IOException e) {
            // The exception is only printed; in stays null, so the case ends as the no-file error
            // below.
            e.printStackTrace();
        }
        if (in == null) {
            broadcastError(getString(R.string.set_ringtone_error_no_file, title));
            return;
        }

        // The copy is named after the track's own file: the asset's name or the URL's last
        // segment, else the downloaded file's name.
        String fileName = Uri.parse(item.url).getLastPathSegment();
        // For an asset url "dir/tone.mp3" this gives "tone.mp3"; the cached file's name is used
        // only when the url yields no segment and a cached file exists.
        if ((fileName == null || fileName.length() == 0) && cachedFile != null) {
            fileName = cachedFile.getName();
        }
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // copy overwrites an existing file of the same name in that folder.
        File soundFile = new File(directory, fileName);
        if (!copy(in, directory, soundFile)) {
            broadcastError(getString(R.string.set_ringtone_error_copy_failed, title));
            return;
        }

        String path = soundFile.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // Exactly one of these three flags is true for TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM; any other type sets none of them while still using the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A row left by an earlier copy to the same path is replaced.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // insert returns null when the row cannot be added; the copied file then stays on storage
        // but no default changes.
        Uri soundUri = resolver.insert(contentUri, values);
        if (soundUri == null) {
            broadcastError(getString(R.string.set_ringtone_error_media_store, title));
            return;
        }

        // type decides which system default is written; the uri is the new media store row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

        Intent broadcast = new Intent("com.music.sonukakkarsongs.SetRingtoneService.RINGTONE_SET");
        // A receiver's IntentFilter must include CATEGORY_DEFAULT to match, since every category
        // an intent carries must appear in the filter; broadcastError adds the same category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The public folder for a sound type: 2 notification, 4 alarm, any other ringtone.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = (dot >= 0) ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return (mimeType != null) ? mimeType : "audio/*";
    }

    /**
     * Copies in to file, creating its directory first, and closes in. A failed copy leaves no
     * partial file behind.
     */
    private static boolean copy(InputStream in, File directory, File file) {
        try {
            // The result is not checked; a folder that cannot be made shows up as
            // FileNotFoundException from FileOutputStream, which the catch handles.
            directory.mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closing in finally releases the file even when a write fails; a failing close
                // also lands in the catch and deletes the file.
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return false;
        } finally {
            try {
                // in is closed on every path, success or failure, so onHandleIntent never closes
                // it itself.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent("com.music.sonukakkarsongs.SetRingtoneService.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.music.sonukakkarsongs.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
