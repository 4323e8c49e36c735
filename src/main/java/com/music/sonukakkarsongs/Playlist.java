/*
 * Keeps an ordered track list with a current index and play modes. previous and advance step
 * through items directly, or in SHUFFLE through shuffleOrder, which maps play positions to item
 * indices while currentIndex always indexes items. Builder and PlaylistBuilder make playlists from
 * parallel resource arrays through createItem. finishBuilding then copies the items, shuffles them
 * and selects the first track. PlaylistLoader turns every field but state into JSON and back, and
 * the loader constructor copies a loaded instance. checkConsistency repairs the manager's current
 * playlist so the stepping methods can rely on shuffleOrder and currentIndex.
 */
package com.music.sonukakkarsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, the play modes and the player's state. The
 * activity and AudioService may share one instance. Audio480079_PlaylistManager loads it from,
 * and saves it to, a JSON file in the app's files (Audio480079_playlist.json).
 */
public class Playlist {

    /**
     * Constant names of RepeatMode, ShuffleMode and Source are written to the saved JSON and read
     * back with valueOf, so renaming one makes existing files fail to load.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where the playlist came from. AUTOMATIC: built from the app's resource arrays. */
    public enum Source { AUTOMATIC }

    /**
     * Why advance is called: MANUAL for the next button, TRACK_COMPLETED when the player reached
     * the end of a track.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String language;
    public String name;
    /** The folder in assets/ that holds the packaged tracks; null for the root of assets/. */
    public String folder;
    /** When the playlist was built, in milliseconds since the epoch. */
    public long modified;
    /**
     * fromJson can leave source null when the saved field is absent.
     */
    public Source source = Source.AUTOMATIC;
    /** The activity that shows this playlist; with the id, it tells two playlists apart. */
    public String activityClassName;
    /**
     * checkConsistency replaces a null list with an empty one; size() treats null as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** The play order in shuffle mode: a permutation of the indices of items. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * state is neither saved by toJson nor copied by the loader constructor, so a restored
     * playlist starts Stopped.
     */
    public AudioService.State state = AudioService.State.Stopped;

    /** Index into items of the current track, -1 when there is none. */
    private int currentIndex = -1;

    /**
     * No-argument instances are made only by Builder, PlaylistBuilder and fromJson.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that loader read from its file. The loader's load must have finished
     * (state DONE).
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // read is null until the loader has loaded or was given a playlist, and the next line then
        // throws NullPointerException.
        Playlist read = loader.playlist;
        id = read.id;
        title = read.title;
        description = read.description;
        author = read.author;
        category = read.category;
        language = read.language;
        name = read.name;
        folder = read.folder;
        modified = read.modified;
        source = read.source;
        activityClassName = read.activityClassName;
        // The lists are shared, not copied: this playlist and the loader's hold the same items and
        // shuffleOrder objects.
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        repeatMode = read.repeatMode;
        shuffleMode = read.shuffleMode;
        currentIndex = read.currentIndex;
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    /** The item at index, or null when index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The url of the item at index, or null when index is not valid. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the current item, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Index -1 never counts as current, even when currentIndex is -1.
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Moves to the track before the current one, in the order of the shuffle mode, and returns its
     * index. From the first track (or from no track) it wraps to the last one. Returns -1 for an
     * empty playlist.
     */
    public int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
        int count = shuffled ? shuffleOrder.size() : size;
        // The int is boxed, so indexOf searches shuffleOrder by value; it gives -1 when
        // currentIndex is -1 or missing from the order, and -1 wraps to the last position.
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        // e.g. shuffleOrder [2, 0, 1] with currentIndex 0 gives position 1, previous 0 and new
        // index 2. In SHUFFLE, an empty shuffleOrder with items present makes get(-1) throw, so
        // shuffleOrder needs to be a permutation of the items.
        int previous = (position <= 0) ? count - 1 : position - 1;
        currentIndex = shuffled ? shuffleOrder.get(previous) : previous;
        return currentIndex;
    }

    /**
     * Moves to the next track, in the order of the shuffle mode (through shuffleOrder in SHUFFLE),
     * and returns its index. MANUAL always moves on and wraps from the last track to the first.
     * TRACK_COMPLETED follows the repeat mode: ONE_TRACK stays on the same track, ALL_TRACKS wraps,
     * and OFF returns -1 at the last track and leaves the current index as it is. With no current
     * track, both move to the first one. Returns -1 for an empty playlist.
     */
    public int advance(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        // MANUAL never repeats one track; with no valid current track the ONE_TRACK case falls
        // through to the first track.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        boolean shuffled = (shuffleMode == ShuffleMode.SHUFFLE);
        int count = shuffled ? shuffleOrder.size() : size;
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        // With no current track, position is -1, so next is 0, the first track of the play order.
        int next = position + 1;
        // e.g. 3 items, SEQUENTIAL, currentIndex 2: next is 3; TRACK_COMPLETED with OFF returns
        // -1, otherwise next wraps to 0.
        if (next >= count) {
            if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            next = 0;
        }
        currentIndex = shuffled ? shuffleOrder.get(next) : next;
        return currentIndex;
    }

    /** Gives the playlist a new random shuffleOrder over all its items. */
    public void shuffle() {
        int size = size();
        // Builds [0, 1, ..., size-1] and permutes it; an empty playlist gets an empty order.
        List<Integer> order = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            order.add(index);
        }
        Collections.shuffle(order);
        // A new list is assigned, so a caller still holding the old shuffleOrder keeps the old
        // order; currentIndex is not touched.
        shuffleOrder = order;
    }

    /**
     * True when other is the same playlist: the same id and activity class. The tracks and the
     * current track may differ. A null other never matches.
     */
    public boolean matches(Playlist other) {
        return other != null && equal(id, other.id) && equal(activityClassName, other.activityClassName);
    }

    private static boolean equal(Object a, Object b) {
        // Gives the same result as ObjectUtils.equal.
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * True when a track in R.array.Audio480079_track_types is not a packaged asset. Such a
     * playlist goes through the playlist manager (load, expand, save); an asset-only playlist is
     * built directly by the activity.
     */
    public static boolean isExpandable(Context context) {
        // An empty array gives false, so the playlist counts as asset-only.
        String[] types = context.getResources().getStringArray(R.array.Audio480079_track_types);
        for (String type : types) {
            if (AudioItem.Type.fromString(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the playlist manager's current playlist consistent: items is a list, shuffleOrder is a
     * permutation of the items' indices (a new one is shuffled otherwise), and the current index is
     * -1 (none) or a valid index (an index out of range becomes 0, or -1 with no items).
     */
    public static void checkConsistency() {
        // Works on the manager's current playlist, not on an instance, and does nothing when there
        // is none.
        Playlist playlist = Audio480079_PlaylistManager.getCurrentPlaylist();
        if (playlist == null) {
            return;
        }
        // items is fixed first because the permutation check and isValidIndex below read its size.
        if (playlist.items == null) {
            playlist.items = new ArrayList<>();
        }
        // e.g. 3 items with shuffleOrder [0, 2, 2] fail on the duplicate and get a fresh order.
        if (!isPermutation(playlist.shuffleOrder, playlist.items.size())) {
            playlist.shuffle();
        }
        if (playlist.currentIndex != -1 && !playlist.isValidIndex(playlist.currentIndex)) {
            // e.g. currentIndex 5 or -3 with 3 items becomes 0; -1 stays.
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
        }
    }

    private static boolean isPermutation(List<Integer> order, int size) {
        if (order == null || order.size() != size) {
            return false;
        }
        // With the sizes already equal, in-range values and no repeats mean every index appears
        // exactly once.
        boolean[] seen = new boolean[size];
        for (Integer index : order) {
            // The null test comes first because comparing a null Integer would unbox it and throw
            // NullPointerException.
            if (index == null || index < 0 || index >= size || seen[index]) {
                return false;
            }
            seen[index] = true;
        }
        return true;
    }

    /** Builds the item of one track from the parallel resource arrays. */
    private static AudioItem createItem(String file, String title, String description, String type) {
        return new AudioItem(file, title, description, AudioItem.Type.fromString(type));
    }

    /** Ends a freshly built playlist: its order is shuffled and the first track is current. */
    private void finishBuilding(List<AudioItem> builtItems) {
        // Copying means later setTracks or addTracks calls on the builder's list do not reach this
        // playlist.
        items = new ArrayList<>(builtItems);
        modified = System.currentTimeMillis();
        // shuffle runs after items is set because it reads size().
        shuffle();
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Builds a playlist in memory: from the resource arrays (setTracks), or with no tracks at all
     * when only the id and modes are set (the activity hands such a playlist to the manager, which
     * expands it).
     */
    public static class Builder {

        /** Where the tracks are named. RESOURCES: the resource arrays; packaged ones at the root of assets/. */
        public enum TrackLocation { RESOURCES }

        public String id;
        public TrackLocation location = TrackLocation.RESOURCES;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Defaults to the class of the context given to the constructor. */
        public String activityClassName;

        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // The default lets matches tell apart playlists of different activities; assign the
            // field to override it.
            activityClassName = context.getClass().getName();
        }

        /** Adds one track per entry of the parallel arrays, which must be the same length. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Clearing first means a second call replaces the tracks instead of adding to them.
            items.clear();
            // files.length drives the loop; a shorter titles, descriptions or types array throws
            // ArrayIndexOutOfBoundsException.
            for (int index = 0; index < files.length; index++) {
                items.add(createItem(files[index], titles[index], descriptions[index], types[index]));
            }
        }

        public Playlist build() {
            // Each call makes a new playlist with its own copy of the items; title and the other
            // text fields stay null.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.finishBuilding(items);
            return playlist;
        }
    }

    /**
     * Reads a playlist from, and writes it to, the JSON file the playlist manager names. The state
     * is volatile because the manager cancels from the main thread while loading runs on its
     * worker thread.
     */
    public static class PlaylistLoader {

        public enum State { LOADING, SAVING, CANCELLED, FAILED, DONE }

        /** Null until a load starts; the manager sets SAVING, DONE and FAILED around a save. */
        public volatile State state;

        /** When the playlist was saved, in milliseconds since the epoch. Set by load and write. */
        public long timestamp;

        /** The playlist read by load, or the one to write. */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * Used for saving: write serializes the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist saved in the app's file filename. Ends with state DONE on success;
         * stops and keeps CANCELLED when cancelled. A missing file throws FileNotFoundException, and
         * a file that is not a saved playlist throws IOException; both leave state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before load starts reads nothing and keeps CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = State.LOADING;
            String text;
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancellation is checked after every read; returning here leaves state
                    // CANCELLED and the previous playlist and timestamp unchanged, and finally
                    // still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // Decoding once, after all bytes are read, keeps intact a multi-byte UTF-8
                // character that is split across two buffers.
                text = new String(bytes.toByteArray(), "UTF-8");
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }

            try {
                JSONObject json = new JSONObject(text);
                long savedAt = json.getLong("timestamp");
                Playlist read = fromJson(json);
                // Both fields are set only after the timestamp and the whole playlist have parsed,
                // so a failed parse leaves the old values.
                timestamp = savedAt;
                playlist = read;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            // A cancel during parsing keeps CANCELLED, although playlist and timestamp were
            // already replaced.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON text, with the current time as its timestamp and every
         * field needed to rebuild it.
         */
        public void write(DataOutputStream out) throws IOException {
            // The timestamp is updated before serializing, so it changes even if toJson fails.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                text = toJson(playlist, timestamp).toString();
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist", e);
            }
            // out is neither flushed nor closed here; the caller owns the stream.
            out.write(text.getBytes("UTF-8"));
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            // put with a null value removes the key, so null strings and enums are left out of the
            // file; getString reads them back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("modified", playlist.modified);
            json.put("source", (playlist.source != null) ? playlist.source.name() : null);
            json.put("activityClassName", playlist.activityClassName);
            json.put("repeatMode", (playlist.repeatMode != null) ? playlist.repeatMode.name() : null);
            json.put("shuffleMode", (playlist.shuffleMode != null) ? playlist.shuffleMode.name() : null);
            // currentIndex is saved as it is, including -1; load does not check it against items
            // either.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            if (playlist.shuffleOrder != null) {
                for (Integer index : playlist.shuffleOrder) {
                    order.put(index.intValue());
                }
            }
            json.put("shuffleOrder", order);
            JSONArray items = new JSONArray();
            if (playlist.items != null) {
                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("url", item.url);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    // Item types are stored by their value field and read back with fromString,
                    // unlike the playlist enums, which use name() and valueOf.
                    itemJson.put("type", (item.type != null) ? item.type.value : null);
                    items.put(itemJson);
                }
            }
            json.put("items", items);
            return json;
        }

        /** Throws JSONException for a missing list or a wrong type, IllegalArgumentException for an unknown name. */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = getString(json, "id");
            playlist.title = getString(json, "title");
            playlist.description = getString(json, "description");
            playlist.author = getString(json, "author");
            playlist.category = getString(json, "category");
            playlist.language = getString(json, "language");
            playlist.name = getString(json, "name");
            playlist.folder = getString(json, "folder");
            // timestamp, modified, currentIndex, shuffleOrder and items are required: a missing
            // key throws JSONException, which load turns into IOException.
            playlist.modified = json.getLong("modified");
            String source = getString(json, "source");
            playlist.source = (source != null) ? Source.valueOf(source) : null;
            playlist.activityClassName = getString(json, "activityClassName");
            String repeatMode = getString(json, "repeatMode");
            playlist.repeatMode = (repeatMode != null) ? RepeatMode.valueOf(repeatMode) : null;
            String shuffleMode = getString(json, "shuffleMode");
            playlist.shuffleMode = (shuffleMode != null) ? ShuffleMode.valueOf(shuffleMode) : null;
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("shuffleOrder");
            List<Integer> shuffleOrder = new ArrayList<>(order.length());
            for (int index = 0; index < order.length(); index++) {
                shuffleOrder.add(order.getInt(index));
            }
            playlist.shuffleOrder = shuffleOrder;
            JSONArray itemsJson = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>(itemsJson.length());
            for (int index = 0; index < itemsJson.length(); index++) {
                JSONObject itemJson = itemsJson.getJSONObject(index);
                // Fields of AudioItem that are not in the JSON keep the no-argument constructor's
                // values.
                AudioItem item = new AudioItem();
                item.title = getString(itemJson, "title");
                item.description = getString(itemJson, "description");
                item.url = getString(itemJson, "url");
                item.artist = getString(itemJson, "artist");
                item.album = getString(itemJson, "album");
                item.year = getString(itemJson, "year");
                String type = getString(itemJson, "type");
                item.type = (type != null) ? AudioItem.Type.fromString(type) : null;
                items.add(item);
            }
            playlist.items = items;
            return playlist;
        }

        /** The string at key, or null when the key is absent or null (a null field is not written). */
        private static String getString(JSONObject json, String key) throws JSONException {
            // isNull is true for both an absent key and a JSON null; getString turns a non-string
            // value such as a number into its text.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from the resource arrays on the playlist manager's worker thread. The
     * manager cancels it from the main thread, so the state is volatile.
     */
    public static class PlaylistBuilder {

        public enum State { PENDING, RUNNING, CANCELLED, DONE }

        /**
         * Stays PENDING until addTracks first runs.
         */
        public volatile State state = State.PENDING;

        public String description;
        public String author;
        public String category;
        public String language;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds one track per entry of the parallel arrays, which must be the same length. Stops
         * adding once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder cancelled before adding keeps its items and state as they are.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // Cancellation is checked on every track, so a cancel stops partway with some tracks
            // already added.
            for (int index = 0; index < files.length && !isCancelled(); index++) {
                items.add(createItem(files[index], titles[index], descriptions[index], types[index]));
            }
            // Returning this lets calls be chained before build.
            return this;
        }

        /** The built playlist (source AUTOMATIC), or null when cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            playlist.source = Source.AUTOMATIC;
            playlist.finishBuilding(items);
            // DONE is set only after the playlist is complete.
            state = State.DONE;
            return playlist;
        }
    }
}
