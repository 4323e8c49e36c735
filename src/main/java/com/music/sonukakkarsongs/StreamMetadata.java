/*
 * Holds what is known about what is playing: listener counts, source status, bitrate and song
 * title read from a stream server's one-line status page, or only a title for a plain track.
 * parse() cuts the body text out of the page and splits it into seven fields. forTitle() wraps a
 * lone title. Both return the shared EMPTY instance for anything unusable, so a caller can test
 * for "nothing known" by identity. Every field is final, so an instance never changes after it is
 * built.
 */
package com.music.sonukakkarsongs;

import java.util.Locale;

/**
 * What a stream server's status page (7.html) tells about a live stream, or, for a plain track,
 * just the title embedded in the track. The shared empty() instance stands for "no metadata":
 * callers compare against it by identity.
 */
public class StreamMetadata {
    /**
     * All counts are zero and the title is "", so code that reads fields without first checking
     * for identity still gets harmless values.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** 0 when the server's source is offline, 1 when it is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** The stream's bitrate in kbit/s. */
    public final int bitrate;
    /**
     * Never null: the constructor turns null into "".
     */
    private final String songTitle;

    private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /**
     * The one shared instance that means "nothing known".
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * The title of the song now playing, or the track's own title; "" when there is none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Metadata that carries only a track's embedded title. A null or empty title gives empty().
     */
    static StreamMetadata forTitle(String title) {
        if (title == null || title.length() == 0) {
            return EMPTY;
        }
        return new StreamMetadata(0, 0, 0, 0, 0, 0, title);
    }

    /**
     * Parses a status page 7.html. Its body is one line:
     * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
     * The song title is everything after the sixth comma, so it may hold commas of its own.
     * A page that does not have this form gives empty().
     */
    static StreamMetadata parse(String html) {
        if (html == null) {
            return EMPTY;
        }

        String body;
        // The lower-case copy is used only to find the tags without regard to case, while the
        // substring is taken from the original page so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int bodyStart = lower.indexOf("<body");
        if (bodyStart >= 0) {
            int contentStart = lower.indexOf('>', bodyStart);
            if (contentStart < 0) {
                return EMPTY;
            }
            int contentEnd = lower.indexOf("</body", contentStart);
            // A missing closing tag takes the body up to the end of the page, while a missing '>'
            // after "<body" already gave EMPTY above.
            body = html.substring(contentStart + 1, (contentEnd >= 0) ? contentEnd : html.length());
        } else {
            // A page without a body element: whatever text is left once the tags are removed.
            body = html.replaceAll("<[^>]*>", "");
        }

        // The limit of 7 stops splitting after the sixth comma, so "5,1,12,100,8,128,Artist -
        // Song, Live" gives current 5, status 1, peak 12, max 100, unique 8, bitrate 128 and title
        // "Artist - Song, Live".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }

        // A field that is not a plain integer, or one too large for an int such as "99999999999",
        // throws NumberFormatException, and the whole page then counts as unusable.
        try {
            return new StreamMetadata(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
