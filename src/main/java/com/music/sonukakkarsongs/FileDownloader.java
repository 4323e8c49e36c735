/*
 * Takes download requests as intents, queues them on IntentService's single worker, and streams
 * each HTTP response into a .part file that becomes TO_PATH only when the copy is complete.
 * onStartCommand records each request in waiting before the worker sees it, so a CANCEL that
 * arrives later on the main thread can move matching requests to dropped. onHandleIntent then
 * skips dropped requests and marks the one it takes as running. The lists and running field are
 * shared under lock, and the volatile cancelled flag lets the main thread stop the copy loop
 * mid-stream.
 */
package com.music.sonukakkarsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the worker thread. The data
 * goes to a temporary file beside TO_PATH that is renamed to TO_PATH once complete. Every result
 * is a local broadcast with CATEGORY_DEFAULT that carries all of the request's extras.
 *
 * A CANCEL request is handled in onStartCommand on the main thread: queued requests for its URI
 * are dropped at once, and a running one stops at its next read.
 */
public class FileDownloader extends IntentService {
    /**
     * A start intent with this action cancels downloads of its FROM_URI instead of starting one.
     */
    private static final String ACTION_CANCEL = "com.music.sonukakkarsongs.FileDownloader.action.CANCEL";

    /**
     * DOWNLOADING is sent before connecting and PROGRESS during and after the copy; DOWNLOADED,
     * CANCELLED and ERROR are the end results.
     */
    private static final String BROADCAST_DOWNLOADING = "com.music.sonukakkarsongs.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.music.sonukakkarsongs.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.music.sonukakkarsongs.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.music.sonukakkarsongs.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.music.sonukakkarsongs.FileDownloader.broadcast.ERROR";

    /**
     * Request extras; all of them are copied into every broadcast, so a receiver can match a
     * result to its request by FROM_URI, TO_PATH or TIMESTAMP.
     */
    private static final String FROM_URI = "com.music.sonukakkarsongs.extra.FROM_URI";
    private static final String TO_PATH = "com.music.sonukakkarsongs.extra.TO_PATH";
    private static final String ACCEPT_HEADER = "com.music.sonukakkarsongs.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES = "com.music.sonukakkarsongs.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String OVERWRITE = "com.music.sonukakkarsongs.extra.OVERWRITE";
    /**
     * A request without TIMESTAMP counts as 0 in matches, so any cancel for its URI covers it.
     */
    private static final String TIMESTAMP = "com.music.sonukakkarsongs.extra.TIMESTAMP";
    /**
     * PROGRESS_BYTES, TOTAL_BYTES and ERROR_MESSAGE are only ever put on outgoing broadcasts,
     * never read from requests.
     */
    private static final String PROGRESS_BYTES = "com.music.sonukakkarsongs.extra.PROGRESS_BYTES";
    private static final String TOTAL_BYTES = "com.music.sonukakkarsongs.extra.TOTAL_BYTES";
    private static final String ERROR_MESSAGE = "com.music.sonukakkarsongs.extra.ERROR_MESSAGE";

    /** PROGRESS is broadcast at most this often. */
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;
    /**
     * When connecting or a single blocking read runs past its timeout, the result is an
     * IOException, which ends the request as ERROR.
     */
    private static final int CONNECT_TIMEOUT_MILLISECS = 15000;
    private static final int READ_TIMEOUT_MILLISECS = 30000;

    /**
     * Requests started but not yet taken by the worker, and those a CANCEL dropped. Both lists
     * and running are guarded by lock. Intent does not override equals, so removal is by
     * identity: the worker gets the very object onStartCommand was given.
     */
    private final Object lock = new Object();
    private final List<Intent> waiting = new ArrayList<>();
    /**
     * A request stays here only until its turn comes; onHandleIntent removes it then, so the list
     * doesn't keep growing.
     */
    private final List<Intent> dropped = new ArrayList<>();
    /**
     * The request the worker is downloading, or null between requests; cancel compares against it.
     */
    private Intent running;
    /** Set on the main thread when the running request is cancelled; read between reads. */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The name given to super names the worker thread.
     */
    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so cancel and download can broadcast right
        // away.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel without TIMESTAMP uses the current time, so it covers every request for
                // the URI started before it.
                cancel(intent.getStringExtra(FROM_URI), intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
            } else {
                synchronized (lock) {
                    // Recorded before super queues the intent, so a CANCEL that follows can find
                    // the request while the worker hasn't reached it.
                    waiting.add(intent);
                }
            }
        }
        // The CANCEL intent is queued too, so the service still stops once the queue is empty;
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels every request for uri made at or before timestamp, so a download asked for again
     * after the cancel still runs. Queued ones are reported CANCELLED here.
     */
    private void cancel(String uri, long timestamp) {
        if (uri == null) {
            return;
        }
        // Cancelled requests are collected under the lock and broadcast after it is released, so
        // the lock is held only for the list changes.
        List<Intent> cancelledRequests = new ArrayList<>();

        synchronized (lock) {
            Iterator<Intent> iterator = waiting.iterator();
            while (iterator.hasNext()) {
                Intent request = iterator.next();

                // For example, a request with TIMESTAMP 1000 matches a cancel stamped 1500 but not
                // one stamped 900, which came before it.
                if (matches(request, uri, timestamp)) {
                    iterator.remove();
                    // Moved to dropped rather than just removed, because IntentService still holds
                    // this intent and will hand it to onHandleIntent later.
                    dropped.add(request);
                    cancelledRequests.add(request);
                }
            }
            // The running request can't be taken out of a list, so the flag makes its read loop
            // stop and report CANCELLED itself.
            if (running != null && matches(running, uri, timestamp)) {
                cancelled = true;
            }
        }
        for (Intent request : cancelledRequests) {
            broadcast(BROADCAST_CANCELLED, request);
        }
    }

    private static boolean matches(Intent request, String uri, long timestamp) {
        return uri.equals(request.getStringExtra(FROM_URI)) && request.getLongExtra(TIMESTAMP, 0) <= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        synchronized (lock) {
            // A dropped request was already reported CANCELLED by cancel, so it is only forgotten
            // here.
            if (removeSame(dropped, intent)) {
                return;
            }
            // Taking the request off waiting and making it running happen in one locked step, so
            // cancel always finds it in exactly one place.
            removeSame(waiting, intent);
            running = intent;
            // Reset so that a cancel which reached an earlier request after its copy ended cannot
            // stop this one.
            cancelled = false;
        }
        try {
            download(intent);
        } finally {
            // Cleared even when download throws, so a later cancel for this URI won't set the flag
            // for a finished request.
            synchronized (lock) {
                running = null;
            }
        }
    }

    /**
     * Only the first identical entry is removed; the result tells the caller whether the request
     * was in the list.
     */
    private static boolean removeSame(List<Intent> list, Intent intent) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == intent) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(FROM_URI);
        String toPath = request.getStringExtra(TO_PATH);

        File target = new File(toPath);
        // Without OVERWRITE a file already at TO_PATH is kept and reported as downloaded. Only a
        // complete download is ever renamed to TO_PATH, so the file there is whole.
        if (!request.getBooleanExtra(OVERWRITE, false) && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, request);
            return;
        }

        // Sent only once a transfer will really be tried, after the existing-file check.
        broadcast(BROADCAST_DOWNLOADING, request);

        // The .part file sits beside TO_PATH, so the final rename stays within one directory.
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECS);
            connection.setReadTimeout(READ_TIMEOUT_MILLISECS);
            String accept = request.getStringExtra(ACCEPT_HEADER);
            // An empty ACCEPT_HEADER is treated like a missing one, leaving the connection's
            // default Accept.
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request; any status outside 200 to 299, such as 404, ends
            // as ERROR carrying the code and reason text.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                String reason = connection.getResponseMessage();
                broadcastError(request, getString(R.string.download_error_http, code, reason != null ? reason : ""));
                return;
            }

            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = request.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
            // The check runs only when the server sent a type; each refused entry is trimmed and
            // lower-cased, so " Text/HTML " rejects a response typed "text/html; charset=UTF-8".
            if (unacceptable != null && mimeType.length() > 0) {
                for (String refused : unacceptable) {
                    if (refused != null && mimeType.equals(refused.trim().toLowerCase(Locale.US))) {
                        broadcastError(request, getString(R.string.download_error_unacceptable_type, mimeType));
                        return;
                    }
                }
            }

            // 0 stands for an unknown length.
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;
            // Starting at 0 makes the first chunk broadcast at once, since now minus 0 is far past
            // the interval.
            long lastBroadcast = 0;
            InputStream in = connection.getInputStream();
            // A .part file left by an earlier attempt is overwritten from its start; the copy
            // never resumes.
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int count;

                // cancelled is checked before each read, so a cancel takes effect after at most
                // one more blocking read, bounded by the read timeout.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    // For example, chunks arriving 0, 200 and 600 ms after a broadcast give
                    // broadcasts at 0 and 600 only.
                    if (now - lastBroadcast >= PROGRESS_INTERVAL_MILLISECS) {
                        lastBroadcast = now;
                        broadcastProgress(request, progress, total);
                    }
                }
            } finally {
                // Both streams are closed before the delete or rename below, so the file is
                // written out and released first.
                out.close();
                in.close();
            }

            // A cancelled copy never reaches TO_PATH; the partial data is deleted.
            if (cancelled) {
                partial.delete();
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            // A last PROGRESS with the full byte count goes out even if a throttled one was sent
            // just before, so receivers see the finished count.
            broadcastProgress(request, progress, total);
            // If the rename fails, the .part file is deleted so none is left behind, and the ERROR
            // message names TO_PATH.
            if (!partial.renameTo(target)) {
                partial.delete();
                broadcastError(request, getString(R.string.download_error_failed, toPath));
                return;
            }
            broadcast(BROADCAST_DOWNLOADED, request);
        } catch (IOException e) {
            partial.delete();
            String message = e.getMessage();
            broadcastError(request, getString(R.string.download_error_failed, message != null ? message : e.toString()));
        } finally {
            // Runs on every path, including the early returns for a bad status or a refused type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** "Text/HTML; charset=UTF-8" gives "text/html"; null gives "". */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        // TOTAL_BYTES is 0 when the length is unknown, so a receiver must check it before
        // computing a percentage.
        Intent intent = createBroadcast(BROADCAST_PROGRESS, request);

        intent.putExtra(PROGRESS_BYTES, progress);
        intent.putExtra(TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = createBroadcast(BROADCAST_ERROR, request);

        intent.putExtra(ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(createBroadcast(action, request));
    }

    /**
     * putExtras copies every extra of the request onto the result, and CATEGORY_DEFAULT lets
     * receivers whose filters name that category match it.
     */
    private static Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
