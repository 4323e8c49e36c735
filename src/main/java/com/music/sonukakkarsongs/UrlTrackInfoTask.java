/*
 * Uses Android's MediaMetadataRetriever on a remote URL to read the embedded title. A URL it
 * cannot read gives StreamMetadata.empty(), and the retriever is released in every case.
 */
package com.music.sonukakkarsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title embedded in a remote track, from its URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one meant for HTTP sources; the empty map
            // sends no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // A null or empty title becomes StreamMetadata.empty() through forTitle.
            return StreamMetadata.forTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for a URL it cannot read.
            return StreamMetadata.empty();
        } finally {
            try {
                // Runs after the return value has been computed, so the native retriever is freed
                // on success and on failure alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
