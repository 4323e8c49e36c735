/*
 * Runs file deletions on an AsyncTask worker thread and hands one all-or-nothing result to an
 * optional callback on the main thread.
 */
package com.music.sonukakkarsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * Success means every path given was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths gives false, so an empty call never reports success; after a failed delete the
        // loop still tries the remaining paths.
        boolean success = paths.length > 0;

        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null when the caller only wants the files gone.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
