/*
 * Checks how the playlist manager answers the activity's requests, by listening to its local
 * broadcasts and reading the list rows and the saved JSON file. Each broadcast is logged in heard
 * as its action name, followed by its status when it has one. Lifecycle tests start the activity
 * and idle the host. startAgainWithFile runs a first start, edits the saved file and starts the
 * activity again, so that the load path can be seen. The rest of the tests exercise Playlist
 * directly: stepping through tracks under each repeat and shuffle mode, matching, the loader's
 * write and read round trip, and isExpandable.
 */
package com.music.sonukakkarsongs;

import static com.music.sonukakkarsongs.Playlist.AdvanceReason.MANUAL;
import static com.music.sonukakkarsongs.Playlist.AdvanceReason.TRACK_COMPLETED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The playlist manager's jobs as the screen asks for them, and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The four titles in the shipped order; rows are compared against this list after an expand.
     */
    private static final List<String> SHIPPED =
            Arrays.asList("Morning Chime", "Evening Bell", "Downloaded Song", "Live Radio");
    /**
     * The receiver strips this prefix, so entries in heard hold only the short action name.
     */
    private static final String PREFIX = Audio480079_PlaylistManager.getActionPrefix() + "broadcast.";

    private ServiceHost host;
    private Application app;
    private File file;
    /** The manager's broadcasts, each with the status it reports. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = ServiceHost.get();
        app = RuntimeEnvironment.getApplication();
        // The app's private file that the manager saves, and that savedFile reads back.
        file = app.getFileStreamPath("Audio480079_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        // An intent filter matches only when it lists every category the intent carries, so
        // broadcasts that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(PREFIX.length());
                String status = intent.getStringExtra("com.music.sonukakkarsongs.PlaylistManager.extra.STATUS");
                if (action.equals("PLAYLIST_LOADED")) {
                    // It carries no status: read the stored one before the screen's next request runs.
                    status = Audio480079_PlaylistManager.getStatus(app).name();
                }
                // An entry looks like "PLAYLIST_NOT_LOADED NOT_FOUND", or just "PLAYLIST_EXPANDED"
                // when there is no status.
                heard.add(status != null ? action + " " + status : action);
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesTheFile() throws Exception {
        Audio480079 activity = start();

        // With no file yet, the manager reports NOT_FOUND, then expands the resource arrays and
        // writes all four items to the file.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED"), heard);
        assertEquals(SHIPPED, rows(activity));
        assertEquals(4, savedFile().getJSONArray("items").length());
    }

    @Test
    public void laterStartLoadsTheSavedFile() throws Exception {
        // A timestamp of now makes the saved file count as FRESH, so the rows come from the file,
        // with its edited first title.
        Audio480079 activity = startAgainWithFile("From the file", System.currentTimeMillis());

        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH"), heard);
        assertEquals(Arrays.asList("From the file", SHIPPED.get(1), SHIPPED.get(2), SHIPPED.get(3)), rows(activity));
    }

    @Test
    public void fileOlderThanADayIsStaleAndExpandedAgain() throws Exception {
        // 25 hours is 90,000,000 ms, more than a day's 86,400,000 ms, so the file counts as STALE
        // and is expanded again.
        long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        Audio480079 activity = startAgainWithFile("From the file", dayAndHourAgo);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED"), heard);
        assertEquals(SHIPPED, rows(activity));
        // The re-expanded file gets a new timestamp, later than the backdated one.
        assertTrue(savedFile().getLong("timestamp") > dayAndHourAgo);
    }

    @Test
    public void refreshExpandsAgainWithItsSpinner() throws Exception {
        Audio480079 activity = start();
        heard.clear();
        // The action bar's own menu, which the activity filled in onCreateOptionsMenu.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);

        assertTrue(activity.onOptionsItemSelected(refresh));
        // The refresh item's action view is expanded while the expand runs, and is collapsed again
        // once the host has idled and the manager has reported.
        assertTrue(refresh.isActionViewExpanded());
        host.idle();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), heard);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(SHIPPED, rows(activity));
    }

    @Test
    public void loadWithoutFileNameEndsInErrorLoading() throws Exception {
        Audio480079 activity = start();
        heard.clear();

        // A load request with an empty file name.
        activity.startService(Audio480079_PlaylistManager.createLoadIntent(activity, ""));
        host.idle();

        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), heard);
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio480079_PlaylistManager.getStatus(app));
        // The failed load leaves the rows the screen already showed.
        assertEquals(SHIPPED, rows(activity));
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // With repeat off, completing the last of three tracks returns -1 and leaves the index at
        // 2, while a manual advance wraps around to 0.
        assertEquals(-1, playlist.advance(TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(0, playlist.advance(MANUAL));
        assertEquals(1, playlist.advance(TRACK_COMPLETED));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when a track completes; MANUAL still moves on, from 1 to 2.
        assertEquals(1, playlist.advance(TRACK_COMPLETED));
        assertEquals(2, playlist.advance(MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.advance(TRACK_COMPLETED));
        // Under ALL_TRACKS, completing track 2 wraps to 0, and previous from 0 wraps back to 2.
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = threeTracks();
        playlist.shuffle();
        // shuffle() fills shuffleOrder with a permutation of the three indices.
        assertTrue(playlist.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));
        assertEquals(3, playlist.shuffleOrder.size());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        // Index 2 comes first in the order [2, 0, 1], so steps follow 2, 0, 1. Completing at the
        // end of the order gives -1, while MANUAL wraps back to 2, and previous from 2 wraps back
        // to 1.
        playlist.setCurrentIndex(2);
        assertEquals(0, playlist.advance(MANUAL));
        assertEquals(1, playlist.advance(TRACK_COMPLETED));
        assertEquals(-1, playlist.advance(TRACK_COMPLETED));
        assertEquals(2, playlist.advance(MANUAL));
        assertEquals(1, playlist.previous());
    }

    @Test
    public void matchesByIdAndActivityOnly() {
        Playlist playlist = threeTracks();
        Playlist other = threeTracks();
        other.items.remove(0);
        // Only id and activityClassName are compared, so a playlist that has lost an item still
        // matches; null never matches.
        assertTrue(playlist.matches(other));
        other.id = "another";
        assertFalse(playlist.matches(other));
        other.id = playlist.id;
        other.activityClassName = "other.Activity";
        assertFalse(playlist.matches(other));
        assertFalse(playlist.matches(null));
    }

    @Test
    public void loaderReadsBackWhatItWrote() throws Exception {
        Playlist saved = threeTracks();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        saved.items.get(1).artist = "An artist";
        // Mode 0 is Context.MODE_PRIVATE; try-with-resources closes the stream, so the file is
        // complete before it is loaded.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("round.json", 0))) {
            new Playlist.PlaylistLoader(saved).write(out);
        }

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        // The Playlist is built from the loader's state, so items, shuffle order, current index
        // and repeat mode must all survive the round trip.
        Playlist loaded = new Playlist(loader, app);

        assertTrue(saved.matches(loaded));
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void loaderFailsOnACorruptOrMissingFile() throws Exception {
        // A JSON object cut off in the middle of a string value.
        Files.write(app.getFileStreamPath("cut.json").toPath(), "{\"timestamp\": 5, \"id\": \"cu".getBytes());
        for (String name : new String[] {"cut.json", "missing.json"}) {
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            try {
                loader.load(app, name);
                fail(name + " was read");
            } catch (IOException e) {
                // A missing file raises FileNotFoundException, and a truncated one raises another
                // IOException; either way the loader ends in FAILED.
                assertEquals(name.startsWith("missing"), e instanceof FileNotFoundException);
                assertEquals(Playlist.PlaylistLoader.State.FAILED, loader.state);
            }
        }
    }

    @Test
    public void expandableWhenATrackIsNotPackaged() {
        // The app's own track types include a type other than asset, so its playlist counts as
        // expandable.
        assertTrue(Playlist.isExpandable(app));
        assertFalse(Playlist.isExpandable(withTrackTypes("asset", "asset")));
        try {
            // A track type the code does not know is rejected with IllegalArgumentException, not
            // treated as non-expandable.
            Playlist.isExpandable(withTrackTypes("asset", "podcast"));
            fail("an unknown track type was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    private Audio480079 start() {
        Audio480079 activity = Robolectric.buildActivity(Audio480079.class).setup().get();
        host.idle();
        return activity;
    }

    /** Starts and closes the app, rewrites its file's first title and timestamp, and starts it again. */
    private Audio480079 startAgainWithFile(String firstTitle, long timestamp) throws Exception {
        ActivityController<Audio480079> first = Robolectric.buildActivity(Audio480079.class).setup();
        host.idle();
        // The first activity is taken through pause, stop and destroy before the file is edited,
        // so its saved file is already on disk.
        first.pause().stop().destroy();
        host.idle();
        JSONObject json = savedFile();
        json.put("timestamp", timestamp);
        json.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Clears the manager's static currentPlaylist left by the first run, so the second start
        // cannot reuse it and goes through the file.
        ReflectionHelpers.setStaticField(Audio480079_PlaylistManager.class, "currentPlaylist", null);
        // Drops the first run's broadcasts, so heard holds only those of the second start.
        heard.clear();
        return start();
    }

    private JSONObject savedFile() throws Exception {
        assertTrue(file + " is saved", file.exists());
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The titles the list shows, once the screen is laid out. */
    private static List<String> rows(Audio480079 activity) {
        // Lays the screen out at 480 by 800 so the RecyclerView creates its row views; only rows
        // that fit are read, and all four do.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    private Playlist threeTracks() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "three";
        // The arrays run in parallel by index: path, title, artist and type. The third track is a
        // download, not an asset.
        builder.setTracks(new String[] {"a.ogg", "b.ogg", "http://127.0.0.1:18080/c.ogg"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "download"});
        return builder.build();
    }

    /** The app's context with other values in R.array.Audio480079_track_types. */
    private Context withTrackTypes(final String... types) {
        Resources base = app.getResources();
        // Returns the given types for every string array id, not only the track types, which is
        // enough for isExpandable in these tests.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return types;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
