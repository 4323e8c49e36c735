/*
 * The base for background lookups of track info. Subclasses implement doInBackground, and this
 * class passes the result to the listener on the main thread.
 */
package com.music.sonukakkarsongs;

import android.os.AsyncTask;

/**
 * Fetches the information shown in the track info dialog off the main thread. The listener gets
 * the result on the main thread, unless the task was cancelled first.
 *
 * @param <Params> what the task is executed on (a URL, an asset's descriptor, ...)
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface Listener {
        void onTrackInfoLoaded(StreamMetadata metadata);
    }

    /**
     * Must not be null: onPostExecute calls it without a check.
     */
    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * AsyncTask calls onCancelled instead of this once the task is cancelled, so a cancelled task
     * reports nothing.
     */
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onTrackInfoLoaded(metadata);
    }
}
