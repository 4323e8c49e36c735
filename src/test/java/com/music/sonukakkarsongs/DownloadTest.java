/*
 * Robolectric tests for downloading the URL track in row 2 into the audio cache through the
 * screen's context menu. A local HttpServer on port 18080 serves the bundled track1.ogg bytes.
 * start() launches the screen and records the cache broadcasts and the progress notification.
 * choose() sends a menu group to the screen: 11 download and play, 12 download, 13 cancel, 19
 * delete. host.idle() runs the services until they are done. Some tests drive FileDownloader or
 * AudioCacheSaver by hand and idle their own loopers to control the order of events. Other tests
 * check AudioCacheMap merging, file naming, the cache file format, and sync after a file
 * disappears or the service restarts.
 */
package com.music.sonukakkarsongs;

import static com.music.sonukakkarsongs.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Downloads of the URL track (row 2) into the audio cache, and the cache services around them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The path must match the context registered in setUp. The fixed port means two runs at once
     * on one machine would clash.
     */
    private static final String URL = "http://127.0.0.1:18080/track3.ogg";
    /**
     * The progress action is matched by its string alone, separately from the AudioCache actions
     * collected in heard.
     */
    private static final String PROGRESS = "com.music.sonukakkarsongs.FileDownloader.broadcast.PROGRESS";

    private ServiceHost host;
    private Application app;
    private byte[] ogg;
    private HttpServer server;
    /**
     * Volatile because the server's own thread reads it at each request while test methods replace
     * it.
     */
    private volatile HttpHandler answer;
    private ActivityController<Audio480079> screen;
    /**
     * Holds the last dotted segment of each DOWNLOADED, DELETED or ERROR broadcast, in the order
     * received.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The notification as it stood at the latest progress broadcast; it stays set after the
     * notification itself has been cancelled.
     */
    private Notification progress;

    @Before
    public void setUp() throws IOException {
        host = ServiceHost.get();
        // Reports external storage as mounted to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("track1.ogg")) {
            ogg = in.readAllBytes();
        }
        answer = exchange -> reply(exchange, 200, "audio/ogg", ogg);
        // A backlog of 0 lets HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        // The handler delegates to answer at each request, so a test can change the reply between
        // downloads without restarting the server.
        server.createContext("/track3.ogg", exchange -> answer.handle(exchange));
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping at once frees port 18080 for the next test's setUp.
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body, so an empty reply still closes
        // properly.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Launches the screen; notes the cache's broadcasts, and the notification shown at each progress. */
    private AudioCacheService start() {
        screen = Robolectric.buildActivity(Audio480079.class).setup();
        host.idle();
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction("com.music.sonukakkarsongs.AudioCache.broadcast." + action);
        }
        // Broadcasts that carry the default category still match, since a filter must list every
        // category an intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (PROGRESS.equals(intent.getAction())) {
                    // The notification is read when each progress broadcast arrives, because once
                    // the download is done it is cancelled and notification() returns null.
                    progress = notification();
                } else {
                    // The greedy ".*\\." removes everything up to the last dot, so
                    // "...AudioCache.broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
                    heard.add(intent.getAction().replaceFirst(".*\\.", ""));
                }
            }
        }, filter);
        return host.service(AudioCacheService.class);
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /** Chooses an item of the URL track's context menu. */
    private void choose(int group) {
        // The item id is the row position, as in TrackAdapter.buildContextMenu, so id 2 targets
        // the URL track.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        // A true return shows the screen handled the group.
        assertTrue(screen.get().onContextItemSelected(item));
    }

    @Test
    public void downloadFetchesTheTrackWithProgressAndSavesTheCache() throws IOException {
        AudioCacheService cache = start();
        choose(12);
        host.idle();

        File file = new File(cache.getPath(URL));
        assertArrayEquals(ogg, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isInCache(URL));
        assertEquals(DOWNLOADED, cache.getItem(URL).state);
        assertEquals("[DOWNLOADED]", heard.toString());
        // At the last progress broadcast the notification named the file and showed progress equal
        // to its maximum, both being the full byte count.
        assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ogg.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(ogg.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Once the download is done the progress notification is gone.
        assertNull(notification());
        // The cache file on disk already records the download's file name, so it was saved after
        // the download finished.
        assertEquals(file.getName(), AudioCacheLoader.readFile(app, "audio_cache.dat").getItem(URL).fileName);

        // A second request finds the file in the cache: nothing is downloaded, and no notification stays.
        choose(12);
        host.idle();
        assertNull(notification());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() {
        start();
        choose(11);
        host.idle();

        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(URL, player.getCurrentItem().url);
        // Playback comes from the downloaded file and not from the network stream.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        CountDownLatch midway = new CountDownLatch(1);
        CountDownLatch cancelSent = new CountDownLatch(1);
        // The reply sends the first 1000 bytes, signals midway, and blocks for up to 20 seconds
        // until the test has sent the cancel, then sends the rest. The cancel therefore always
        // arrives while the download is in progress.
        answer = exchange -> {
            exchange.sendResponseHeaders(200, ogg.length);
            exchange.getResponseBody().write(ogg, 0, 1000);
            exchange.getResponseBody().flush();
            midway.countDown();
            try {
                cancelSent.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(ogg, 1000, ogg.length - 1000);
            exchange.close();
        };
        AudioCacheService cache = start();
        choose(12);
        // The host's hand-over of the intents to FileDownloader, made here: host.idle() waits for the download.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // The first queued start intent is the download request; it is given start id 1.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertTrue(midway.await(20, TimeUnit.SECONDS));
        // Idling the main looper delivers the downloader's progress status to the cache, which
        // then reports DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DOWNLOADING, cache.getItem(URL).state);

        choose(13);
        // The cancel intent reaches the downloader before the server is released, so it is queued
        // while the first request is still reading.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        cancelSent.countDown();
        // mServiceLooper is read by reflection so the downloader's own queue can be run here,
        // handling the cancel after the blocked download returns.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        host.idle();
        downloader.destroy();
        assertEquals(CANCELLED, cache.getItem(URL).state);
        assertFalse(new File(cache.getPath(URL)).exists());
        // Neither the finished file nor the partial ".part" file may be left behind after a
        // cancel.
        assertFalse(new File(cache.getPath(URL) + ".part").exists());
    }

    @Test
    public void deleteDownloadRemovesTheFileAndResetsTheEntry() {
        AudioCacheService cache = start();
        choose(12);
        host.idle();
        assertTrue(new File(cache.getPath(URL)).exists());

        choose(19);
        host.idle();
        assertFalse(new File(cache.getPath(URL)).exists());
        assertFalse(cache.isInCache(URL));
        assertEquals(READY, cache.getItem(URL).state);
        // Each download and each delete is heard exactly once, in that order.
        assertEquals("[DOWNLOADED, DELETED]", heard.toString());

        // The service ends while the file is being deleted.
        choose(12);
        host.idle();
        choose(19);
        // The service is destroyed before the delete request has been handled. The delete must
        // still remove the file and broadcast DELETED.
        cache.onDestroy();
        host.idle();
        // The service instance is gone, so the path is read from the statically registered map.
        assertFalse(new File(AudioCacheService.getCacheMap("audio_cache.dat").getPath(URL)).exists());
        assertEquals("[DOWNLOADED, DELETED, DOWNLOADED, DELETED]", heard.toString());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedNext() throws Exception {
        AudioCacheService cache = start();
        choose(12);
        host.idle();
        Intent save = new Intent("com.music.sonukakkarsongs.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // The save intent goes straight to the cache service, which passes it on to
        // AudioCacheSaver as a started service.
        cache.onStartCommand(save, 0, 1);
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
        // The saver is driven by hand with the intent the cache service started, so the test
        // controls when it writes.
        saver.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(saver.get(), "mServiceLooper")).idle();
        // The file is written; a few milliseconds later the status changes, before the saver's SAVED is handled.
        Thread.sleep(5);
        cache.setStatus(URL, STOPPED);

        // With ONLY_IF_CHANGED the save still has to happen, because the STOPPED status was never
        // written.
        app.startService(save.putExtra("com.music.sonukakkarsongs.extra.ONLY_IF_CHANGED", true));
        host.idle();
        assertEquals(STOPPED, AudioCacheLoader.readFile(app, "audio_cache.dat").getItem(URL).state);
        saver.destroy();
    }

    @Test
    public void downloadAnswered404OrHtmlEndsInError() {
        AudioCacheService cache = start();
        // An empty 404 body; the download must end in ERROR.
        answer = exchange -> reply(exchange, 404, "text/plain", new byte[0]);
        choose(12);
        host.idle();
        assertEquals(ERROR, cache.getItem(URL).state);
        assertEquals("[ERROR]", heard.toString());

        // A 200 reply whose content type is HTML is also refused. The ERROR broadcast repeats and
        // no file is kept.
        answer = exchange -> reply(exchange, 200, "text/html; charset=UTF-8", "<html></html>".getBytes());
        choose(12);
        host.idle();
        assertEquals(ERROR, cache.getItem(URL).state);
        assertEquals("[ERROR, ERROR]", heard.toString());
        assertFalse(new File(cache.getPath(URL)).exists());
    }

    @Test
    public void cacheSurvivesARestartOfTheService() {
        AudioCacheService cache = start();
        choose(12);
        host.idle();
        String path = cache.getPath(URL);

        ServiceController<AudioCacheService> again = newCacheProcess();
        assertTrue(again.get().isInCache(URL));
        // The new service reads the saved cache file and returns the same path as the old one.
        assertEquals(path, again.get().getPath(URL));
        again.destroy();
    }

    /** The cache service is destroyed, and its process with it; the screen binds a new one, which has no map registered. */
    private ServiceController<AudioCacheService> newCacheProcess() {
        host.service(AudioCacheService.class).onDestroy();
        // Clearing the static registry of maps stands in for the process ending, so the new
        // service has to load from disk.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ServiceController<AudioCacheService> again = Robolectric.buildService(AudioCacheService.class).create();
        ServiceConnection connection = ReflectionHelpers.getField(screen.get(), "cacheConnection");
        // The new binder is handed to the screen's own connection as if Android had bound it; the
        // component name is not needed.
        connection.onServiceConnected(null, again.get().onBind(null));
        host.idle();
        return again;
    }

    @Test
    public void screenBindsTheCacheAndMergesTheOldCacheFile() throws IOException {
        // The old per-screen cache file is written first, so the screen's first bind finds it and
        // must merge it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("old", true);
        AudioCacheSaver.writeFile(app, "Audio480079_cache.dat", old);

        AudioCacheService cache = start();
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(cache.isInCache("old"));
        // After the merge the old file is deleted, and its entry lives on in audio_cache.dat.
        assertFalse(app.getFileStreamPath("Audio480079_cache.dat").exists());
    }

    @Test
    public void syncMarksAnEntryWhoseFileIsGoneAsNotDownloaded() {
        AudioCacheService cache = start();
        choose(12);
        host.idle();
        // A stop and restart of the screen triggers the sync that checks cached files on disk; the
        // file still exists here, so the entry stays cached.
        screen.pause().stop().restart().resume();
        host.idle();
        assertTrue(cache.isInCache(URL));

        assertTrue(new File(cache.getPath(URL)).delete());
        screen.pause().stop().restart().resume();
        host.idle();
        assertFalse(cache.isInCache(URL));

        // A fresh start: the file is gone and the cache file on disk still names it, but the sync on bind runs
        // before the new service has loaded it.
        choose(12);
        host.idle();
        assertTrue(new File(cache.getPath(URL)).delete());
        ServiceController<AudioCacheService> again = newCacheProcess();
        // The entry is still known from the loaded file but is no longer counted as cached.
        assertTrue(again.get().hasItem(URL));
        assertFalse(again.get().isInCache(URL));

        // Another fresh start, where the map is loaded before the screen has a playlist: the sync runs once the manager
        // delivers it.
        choose(12);
        host.idle();
        assertTrue(new File(again.get().getPath(URL)).delete());
        again.destroy();
        // Without a playlist the screen cannot run the sync on bind, so the entry still counts as
        // cached until the manager delivers the playlist.
        ReflectionHelpers.setField(screen.get(), "playlist", null);
        again = newCacheProcess();
        assertTrue(again.get().isInCache(URL));
        // Loading the playlist delivers it to the screen, and the sync then finds the file
        // missing.
        app.startService(Audio480079_PlaylistManager.createLoadIntent(app, "Audio480079_playlist.json"));
        host.idle();
        assertFalse(again.get().isInCache(URL));
        again.destroy();
    }

    @Test
    public void mergeLetsOnlyACachedEntryKeepItsPlace() {
        AudioCacheMap mine = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        mine.setCached("kept", true);
        other.setStatus("kept", ERROR);
        mine.setStatus("replaced", QUEUED);
        other.setCached("replaced", true);
        mine.setCached("both", true);
        other.setCached("both", true);
        other.setFilename("both", "other.ogg");
        other.setProgress("added", 5);

        mine.mergeFrom(other);
        other.setProgress("added", 9);
        // A cached entry in mine keeps its place against other's ERROR, and its state stays READY.
        assertEquals(READY, mine.getState("kept"));
        // An uncached QUEUED entry in mine is replaced by other's cached one.
        assertTrue(mine.isInCache("replaced"));
        assertEquals(READY, mine.getState("replaced"));
        // When both sides are cached, other's file name is taken.
        assertEquals("other.ogg", mine.getItem("both").fileName);
        // Entries only in other are added, and a later change to other does not show in mine.
        assertEquals(5, mine.getItem("added").progress);
    }

    @Test
    public void createFilenameKeepsASafeNameAndTheExtensionAndIsUniquePerUri() {
        AudioCacheMap map = new AudioCacheMap(null);
        String name = map.createFilename(URL);
        // The name is the file's base name, a dash, 32 hex digits and the original extension.
        assertTrue(name, name.matches("track3-[0-9a-f]{32}\\.ogg"));
        // The same URL always gives the same name.
        assertEquals(name, map.createFilename(URL));
        // A different path to a file with the same name gives a different name.
        assertNotEquals(name, map.createFilename("http://127.0.0.1:18080/a/track3.ogg"));
        String odd = map.createFilename("http://host/my%20song&1.mp3?x=1");
        // "%20" and "&" each become one underscore, and the query "?x=1" is left out of the name.
        assertTrue(odd, odd.matches("my_song_1-[0-9a-f]{32}\\.mp3"));
    }

    @Test
    public void cacheFileKeepsEveryFieldAndRefusesOtherVersions() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(URL, true);
        map.setFilename(URL, "t.ogg");
        map.setStatus(URL, PAUSED);
        map.setProgress(URL, 1234);
        AudioCacheSaver.writeFile(app, "audio_cache.dat", map);

        CacheItem item = AudioCacheLoader.readFile(app, "audio_cache.dat").getItem(URL);
        // Every field written by the saver comes back through the loader unchanged.
        assertTrue(item.downloaded);
        assertEquals("t.ogg", item.fileName);
        assertEquals(PAUSED, item.state);
        assertEquals(1234, item.progress);

        Files.write(app.getFileStreamPath("audio_cache.dat").toPath(), new byte[] {0, 0, 0, 2, 0, 0, 0, 0});
        // A cache file holding only these eight bytes must make readFile throw IOException instead
        // of returning a map.
        assertThrows(IOException.class, () -> AudioCacheLoader.readFile(app, "audio_cache.dat"));
    }
}
