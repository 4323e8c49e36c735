package com.music.sonukakkarsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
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
    private static final String URL = "http://127.0.0.1:18080/track3.ogg";
    private static final String BROADCAST = "com.music.sonukakkarsongs.AudioCache.broadcast.";
    private static final String PROGRESS = "com.music.sonukakkarsongs.FileDownloader.broadcast.PROGRESS";

    private ServiceHost host;
    private Application app;
    private byte[] ogg;
    private HttpServer server;
    private volatile HttpHandler answer;
    private ActivityController<Audio480079> screen;
    private final List<String> heard = new ArrayList<>();
    private Notification progress;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = ServiceHost.get();
        app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("track1.ogg")) {
            ogg = new DataInputStream(in).readAllBytes();
        }
        answer = exchange -> reply(exchange, 200, "audio/ogg", ogg);
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/track3.ogg", exchange -> answer.handle(exchange));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Launches the screen and hears the cache's broadcasts, noting the notification shown at each progress. */
    private AudioCacheService start() {
        screen = Robolectric.buildActivity(Audio480079.class).setup();
        host.idle();
        IntentFilter filter = new IntentFilter(PROGRESS);
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (PROGRESS.equals(intent.getAction())) {
                    progress = notification();
                } else {
                    heard.add(intent.getAction().replace(BROADCAST, "") + " "
                            + intent.getStringExtra("com.music.sonukakkarsongs.extra.FROM_URI"));
                }
            }
        }, filter);
        return host.service(AudioCacheService.class);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /** Chooses a context menu item of the URL track's row. */
    private void choose(int group) {
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        assertTrue(screen.get().onContextItemSelected(item));
    }

    @Test
    public void downloadFetchesTheTrackWithProgressAndSavesTheCache() throws Exception {
        AudioCacheService cache = start();
        choose(12);
        host.idle();

        File file = new File(cache.getPath(URL));
        assertArrayEquals(ogg, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isInCache(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URL).state);
        assertTrue(heard.contains("DOWNLOADED " + URL));
        assertEquals(file.getName(), String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(ogg.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(ogg.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertNull(notification());
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "audio_cache.dat");
        assertTrue(saved.isInCache(URL));
        assertEquals(file.getName(), saved.getItem(URL).fileName);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() {
        start();
        choose(11);
        host.idle();

        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(URL, player.getCurrentItem().url);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        CountDownLatch midway = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        answer = exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, ogg.length);
            OutputStream body = exchange.getResponseBody();
            body.write(ogg, 0, 1000);
            body.flush();
            midway.countDown();
            try {
                cancelled.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            body.write(ogg, 1000, ogg.length - 1000);
            exchange.close();
        };
        AudioCacheService cache = start();
        choose(12);
        // Android's hand-over of the request to FileDownloader, made here so that the test goes on while the
        // worker downloads (host.idle() waits for the worker).
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertTrue(midway.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(URL).state);

        choose(13);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        cancelled.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        host.idle();
        downloader.destroy();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(URL).state);
        assertFalse(cache.isInCache(URL));
        assertFalse(new File(cache.getPath(URL)).exists());
        assertFalse(new File(cache.getPath(URL) + ".part").exists());
    }

    @Test
    public void deleteDownloadRemovesTheFileAndResetsTheEntry() {
        AudioCacheService cache = start();
        choose(12);
        host.idle();
        File file = new File(cache.getPath(URL));
        assertTrue(file.exists());

        choose(19);
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache.isInCache(URL));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(URL).state);
        assertTrue(heard.contains("DELETED " + URL));
    }

    @Test
    public void downloadOfMissingFileOrHtmlPageEndsInError() {
        AudioCacheService cache = start();
        answer = exchange -> reply(exchange, 404, "text/plain", new byte[0]);
        choose(12);
        host.idle();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(URL).state);
        assertEquals(1, heard.stream().filter(line -> line.startsWith("ERROR")).count());

        answer = exchange -> reply(exchange, 200, "text/html; charset=UTF-8", "<html></html>".getBytes());
        choose(12);
        host.idle();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(URL).state);
        assertEquals(2, heard.stream().filter(line -> line.startsWith("ERROR")).count());
        assertFalse(cache.isInCache(URL));
        assertFalse(new File(cache.getPath(URL)).exists());
    }

    @Test
    public void cacheSurvivesARestartOfTheService() {
        AudioCacheService cache = start();
        choose(12);
        host.idle();
        String path = cache.getPath(URL);

        // The service is destroyed and its process with it: a new one starts with no map registered.
        cache.onDestroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ServiceController<AudioCacheService> again = Robolectric.buildService(AudioCacheService.class).create();
        ServiceConnection connection = ReflectionHelpers.getField(screen.get(), "cacheConnection");
        connection.onServiceConnected(new ComponentName(app, AudioCacheService.class), again.get().onBind(null));
        host.idle();

        assertTrue(again.get().isInCache(URL));
        assertEquals(path, again.get().getPath(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, again.get().getItem(URL).state);
        again.destroy();
    }

    @Test
    public void screenBindsTheCacheAndMergesTheOldCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("http://127.0.0.1:18080/old.ogg", true);
        AudioCacheSaver.writeFile(app, "Audio480079_cache.dat", old);

        IntentFilter f = new IntentFilter();
        for (String a : new String[] {"LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"}) f.addAction("com.music.sonukakkarsongs.AudioCacheLoader.broadcast." + a);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("DBG loader " + intent.getAction() + " " + intent.getExtras());
            }
        }, f);
        System.out.println("DBG prefs " + app.getSharedPreferences("AudioCacheService", 0).getAll() + " files " + java.util.Arrays.toString(app.getFilesDir().list()) + " started " + shadowOf(app).peekNextStartedService());
        AudioCacheService cache = start();
        assertEquals("audio_cache.dat", cache.currentFilename);
        System.out.println("DBG after prefs " + app.getSharedPreferences("AudioCacheService", 0).getAll() + " reg " + ReflectionHelpers.getStaticField(AudioCacheService.class, "cacheMaps") + " loading " + ReflectionHelpers.getField(cache, "loadingFilename") + " lbm " + ReflectionHelpers.getField(cache, "broadcastManager") + " now " + LocalBroadcastManager.getInstance(app));
        System.out.println("DBG map " + cache.cacheMap + " reg " + AudioCacheService.getCacheMap("audio_cache.dat") + " old " + AudioCacheService.getCacheMap("Audio480079_cache.dat") + " " + heard + " olditem " + cache.isInCache("http://127.0.0.1:18080/old.ogg") + " file " + app.getFileStreamPath("Audio480079_cache.dat").exists());
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertTrue(cache.isInCache("http://127.0.0.1:18080/old.ogg"));
        assertFalse(app.getFileStreamPath("Audio480079_cache.dat").exists());
    }

    @Test
    public void syncMarksAnEntryWhoseFileIsGoneAsNotDownloaded() {
        AudioCacheService cache = start();
        choose(12);
        host.idle();

        screen.pause().stop().restart().resume();
        host.idle();
        assertTrue(cache.isInCache(URL));

        assertTrue(new File(cache.getPath(URL)).delete());
        screen.pause().stop().restart().resume();
        host.idle();
        assertFalse(cache.isInCache(URL));
    }

    @Test
    public void mergeKeepsOnlyCachedEntriesOverUncachedOnes() {
        AudioCacheMap mine = new AudioCacheMap(null);
        AudioCacheMap other = new AudioCacheMap(null);
        mine.setCached("kept", true);
        mine.setFilename("kept", "mine.ogg");
        other.setStatus("kept", CacheItem.CacheState.ERROR);
        mine.setFilename("replaced", "mine.ogg");
        other.setCached("replaced", true);
        other.setFilename("replaced", "other.ogg");
        mine.setCached("both", true);
        other.setCached("both", true);
        other.setFilename("both", "other.ogg");
        other.setProgress("added", 5);
        mine.setProgress("alone", 7);

        mine.mergeFrom(other);
        other.setFilename("added", "later.ogg");
        assertEquals("mine.ogg", mine.getItem("kept").fileName);
        assertEquals(CacheItem.CacheState.READY, mine.getState("kept"));
        assertEquals("other.ogg", mine.getItem("replaced").fileName);
        assertTrue(mine.isInCache("replaced"));
        assertEquals("other.ogg", mine.getItem("both").fileName);
        assertEquals(5, mine.getItem("added").progress);
        assertEquals("", mine.getItem("added").fileName);
        assertEquals(7, mine.getItem("alone").progress);
    }

    @Test
    public void createFilenameKeepsSafeNameAndExtensionAndIsUniquePerUri() {
        AudioCacheMap map = new AudioCacheMap(null);
        String name = map.createFilename(URL);
        assertTrue(name, name.matches("track3-[0-9a-f]{32}\\.ogg"));
        assertEquals(name, map.createFilename(URL));
        assertNotEquals(name, map.createFilename("http://127.0.0.1:18080/a/track3.ogg"));
        String odd = map.createFilename("http://host/my%20song&1.mp3?x=1");
        assertTrue(odd, odd.matches("my_song_1-[0-9a-f]{32}\\.mp3"));
        String bare = map.createFilename("http://host/");
        assertTrue(bare, bare.matches("[0-9a-f]{32}"));
    }

    @Test
    public void cacheFileKeepsEveryFieldAndRefusesOtherVersions() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(URL, true);
        map.setFilename(URL, "t.ogg");
        map.setStatus(URL, CacheItem.CacheState.DOWNLOADED);
        map.setProgress(URL, 1234);
        map.setStatus("http://host/q.ogg", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.writeFile(app, "audio_cache.dat", map);

        AudioCacheMap read = AudioCacheLoader.readFile(app, "audio_cache.dat");
        CacheItem item = read.getItem(URL);
        assertTrue(item.downloaded);
        assertEquals("t.ogg", item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(1234, item.progress);
        assertEquals(CacheItem.CacheState.QUEUED, read.getState("http://host/q.ogg"));
        assertFalse(read.isInCache("http://host/q.ogg"));
        assertFalse(app.getFileStreamPath("audio_cache.dat.tmp").exists());

        Files.write(app.getFileStreamPath("audio_cache.dat").toPath(), new byte[] {0, 0, 0, 2, 0, 0, 0, 0});
        try {
            AudioCacheLoader.readFile(app, "audio_cache.dat");
            fail("version 2 was read");
        } catch (FileNotFoundException e) {
            fail("the file is there");
        } catch (IOException expected) {
        }
        try {
            AudioCacheLoader.readFile(app, "none.dat");
            fail("a missing file was read");
        } catch (FileNotFoundException expected) {
        }
    }
}
