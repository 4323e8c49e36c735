/*
 * Runs on AsyncTask's background thread: it takes the stream URL, builds the address of its
 * server's status page, fetches that page with a browser User-Agent and timeouts, and hands the
 * text to StreamMetadata.parse. Every failure, from a bad URL to a non-200 answer or an I/O error,
 * ends in StreamMetadata.empty(), so the listener always gets a non-null result.
 */
package com.music.sonukakkarsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's metadata from its server's status page: for the stream URL
 * scheme://host:port/path, the page scheme://host:port/7.html. Any failure gives
 * StreamMetadata.empty().
 */
public class StreamMetadataTask extends TrackInfoTask<String> {
    /**
     * Stream servers answer 7.html only to browsers; other clients get the stream itself.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 15000;

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first argument is used. An empty argument array throws
            // ArrayIndexOutOfBoundsException, which the RuntimeException catch below turns into
            // empty().
            URL streamUrl = new URL(urls[0]);
            // A port of -1 (none in the URL) makes URL use the scheme's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            // A URL whose scheme does not give an HttpURLConnection makes this cast throw
            // ClassCastException, which is also caught below.
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            // The read timeout limits each blocking read, not the whole download, so a server that
            // keeps sending slowly is not cut off.
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }

            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The whole page is gathered in memory before decoding, so a multi-byte UTF-8
                // character split across two reads is still decoded correctly.
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                return StreamMetadata.parse(page.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            // Runs on every path, including the early return for a non-200 code, after the input
            // stream has been closed by the inner finally.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
