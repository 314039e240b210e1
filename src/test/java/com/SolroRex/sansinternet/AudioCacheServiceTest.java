/*
 * Runs AudioCacheService's download, delete, save and load jobs against a LocalServer, calling
 * onStartCommand directly with the same explicit intents the screens send. setUp fills a
 * 40000-byte body, registers three server handlers, creates the service and collects every
 * AudioCache broadcast into a list. After each start, runStarted hands the next intent the service
 * started to a real FileDownloader or IntentService, and await idles the main looper until the
 * expected broadcast or state shows up. tearDown unregisters the receiver, destroys the services,
 * clears the static cache entry, opens the gate and closes the server, so no test leaves work or
 * state to the next.
 */
package com.SolroRex.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The cache jobs, started as the screens start them: explicit AudioCache intents to AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the cache actions, broadcasts and extras built below.
     */
    private static final String P = "com.SolroRex.sansinternet.";
    /**
     * Filled with i cast to a byte, so the pattern repeats every 256 bytes and a piece written at
     * the wrong offset fails the comparison.
     */
    private final byte[] body = new byte[40000];
    /**
     * Holds a slow response after its first 1000 bytes until the test counts down; tearDown counts
     * down too, so no handler stays blocked.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    private LocalServer server;
    private Application app;
    private AudioCacheService service;
    /**
     * One instance is kept across runStarted calls, so a later intent such as a cancel reaches the
     * FileDownloader running the download.
     */
    private FileDownloader downloader;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        server = new LocalServer();
        server.handle("/song.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
            // The full length is declared up front, so the client knows the size while only 1000
            // bytes have been sent.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                // Flushed so the first part reaches the client before the handler waits on the
                // gate.
                out.flush();
                // /song.ogg?slow waits for the test before the rest of the file.
                if (exchange.getRequestURI().getQuery() != null) {
                    gate.await();
                }
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.handle("/missing.ogg", exchange -> {
            // A 500 with length -1 sends no body at all.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.handle("/page.ogg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Length 0 makes the answer chunked; with an HTML content type it stands for a page in
            // place of audio.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        String[] actions = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"};
        for (int i = 0; i < actions.length; i++) {
            actions[i] = P + "AudioCache.broadcast." + actions[i];
        }
        // Collects broadcasts of every listed action into broadcasts, in the order they arrive.
        receiver = LocalBroadcasts.collect(app, broadcasts, actions);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        // The index for this file name is held statically, so it is cleared to keep the next
        // test's service from finding it.
        AudioCacheService.putCache("audio_cache.dat", null);
        if (downloader != null) {
            downloader.onDestroy();
        }
        gate.countDown();
        server.close();
    }

    private Intent cacheIntent(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
    }

    private void start(Intent intent) {
        // Start id is always 1; these tests do not depend on the id.
        service.onStartCommand(intent, 0, 1);
    }

    private Notification downloadNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    /** Hands the next intent the service started to the real service of that class. */
    private void runStarted() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            if (downloader == null) {
                downloader = Robolectric.buildService(FileDownloader.class).create().get();
            }
            downloader.onStartCommand(intent, 0, 1);
        } else {
            // Other started services are IntentServices, whose handleIntent runs the job at once
            // on the test thread.
            Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent();
        }
    }

    /** Idles the main looper until the condition holds (background threads post to it). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 1000 rounds of 10 ms, about ten seconds, and the final assert then
        // reports the failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private String download(String url) throws Exception {
        start(cacheIntent("DOWNLOAD", url));
        runStarted();
        // Waits for either outcome, so failing urls also return and the caller checks which
        // broadcast came.
        await(() -> received("DOWNLOADED") != null || received("ERROR") != null);
        // The cached path is returned whether or not the download succeeded, which lets tests
        // check that no file was left.
        return service.getCachedPath(url);
    }

    /** The file or url that the player's MediaPlayer was handed. */
    private static DataSource source(AudioService player) throws Exception {
        // The player's MediaPlayer is private, so it is read by reflection to see the data source
        // it was given.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(player)).getDataSource();
    }

    @Test
    public void downloadShowsProgressSavesTheFileAndFiresTheAutoPlayIntentThatPlaysTheCachedFile() throws Exception {
        String url = server.url("/song.ogg?slow");
        // Every source reports a length of 2000 ms, so the player can prepare without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(new Playlist.PlaylistExpander("Audio589699/remote", "Remote")
                .addTracks(new String[] {url}, new String[] {"Song"}, new String[] {""}, new String[] {"file"}).build());
        Intent playIntent = new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", player.getPlaylist().id);
        // Before the download the player streams the url itself.
        player.onStartCommand(playIntent, 0, 1);
        assertTrue(player.isStreaming());
        assertEquals(DataSource.toDataSource(url), source(player));

        service.setCurrentFile("audio_cache.dat");
        // setCurrentFile starts a load service, cleared so that runStarted next gets the
        // downloader.
        shadowOf(app).clearStartedServices();
        PendingIntent play = PendingIntent.getService(app, 0, playIntent, 0);
        // AUTOPLAY with the pending play intent has the service fire it once the file is saved.
        start(cacheIntent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        runStarted();
        // The progress maximum equals the declared length while the gate still holds back the rest
        // of the body.
        await(() -> downloadNotification() != null && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX) == body.length);
        gate.countDown();
        await(() -> received("DOWNLOADED") != null);
        String path = received("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // The file is saved on external storage, which setUp reports as mounted.
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        // The progress notification is removed once the download ends.
        assertNull(downloadNotification());

        Intent fired = shadowOf(app).getNextStartedService();
        assertEquals(player.getPlayAction(), fired.getAction());
        // The fired intent now makes the player use the cached file instead of streaming.
        player.onStartCommand(fired, 0, 2);
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(path), source(player));
        player.onDestroy();
    }

    @Test
    public void theSameUrlAgainIsAlreadyInCacheUnlessOverwritten() throws Exception {
        String path = download(server.url("/song.ogg"));
        // The file is overwritten with junk to show that the second request trusts the index and
        // never reads the file.
        Files.write(new File(path).toPath(), "stale".getBytes());
        broadcasts.clear();
        start(cacheIntent("DOWNLOAD", server.url("/song.ogg")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // An url already in the cache starts no download and shows no notification.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());

        // OVERWRITE forces a new download, which puts the real bytes back over the junk.
        start(cacheIntent("DOWNLOAD", server.url("/song.ogg")).putExtra(P + "extra.OVERWRITE", true));
        runStarted();
        await(() -> received("DOWNLOADED") != null);
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download(server.url("/song.ogg"));
        start(cacheIntent("DELETE", server.url("/song.ogg")));
        await(() -> received("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(server.url("/song.ogg")));
    }

    @Test
    public void aFileThatCannotBeDeletedIsReported() throws Exception {
        String path = download(server.url("/song.ogg"));
        new File(path).delete();
        // A non-empty directory now sits at the path, so deleting the file fails.
        new File(path, "inside").mkdirs();
        start(cacheIntent("DELETE", server.url("/song.ogg")));
        await(() -> received("ERROR") != null);
        assertEquals(server.url("/song.ogg"), received("ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, path), received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete keeps the url in the cache.
        assertTrue(service.isInCache(server.url("/song.ogg")));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = server.url("/song.ogg?slow");
        start(cacheIntent("DOWNLOAD", url));
        runStarted();
        await(() -> received("DOWNLOADING") != null);
        // cancelDownload starts an intent for the downloader, which the next runStarted delivers
        // while the response is held.
        service.cancelDownload(url);
        runStarted();
        gate.countDown();
        await(() -> received("STATUS_CHANGE") != null && CacheItem.CacheState.CANCELLED == service.getCacheItem(url).state);
        assertFalse(new File(service.getCachedPath(url)).exists());
        // Neither the file nor its .part file is left, and DOWNLOADED never arrives.
        assertFalse(new File(service.getCachedPath(url) + ".part").exists());
        assertNull(received("DOWNLOADED"));
    }

    @Test
    public void serverErrorsAndHtmlAnswersAreReportedWithTheUrl() throws Exception {
        // A server error and an HTML answer are both reported as errors that carry the url and a
        // non-empty message.
        for (String url : new String[] {server.url("/missing.ogg"), server.url("/page.ogg")}) {
            broadcasts.clear();
            download(url);
            assertNull(received("DOWNLOADED"));
            assertEquals(url, received("ERROR").getStringExtra(P + "extra.FILE"));
            assertTrue(received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(new File(service.getCachedPath(url)).exists());
        }
    }

    @Test
    public void theIndexIsSavedToItsFileAndLoadedBack() throws Exception {
        service.setCurrentFile("audio_cache.dat");
        // Runs the load that setCurrentFile started, so the index is open before a status is set.
        runStarted();
        service.setStatus("http://example.invalid/a.ogg", CacheItem.CacheState.DOWNLOADED);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // With ONLY_IF_CHANGED the save still happens, because setStatus changed the index.
        service.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        runStarted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("audio_cache.dat", received("SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        service.onDestroy();
        // The static entry is cleared so the new service has to load the index from the file it
        // saved.
        AudioCacheService.putCache("audio_cache.dat", null);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile("audio_cache.dat");
        runStarted();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(received("LOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem("http://example.invalid/a.ogg").state);
    }

    @Test
    public void anOldScreenIndexIsMergedOnceAndRemoved() throws Exception {
        // An index in the older per-screen file, keyed by url, with its state, retained flag and
        // file name.
        String old = "{\"http://example.invalid/old.ogg\":{\"state\":\"DOWNLOADED\",\"retained\":true,\"fileName\":\"old.ogg\"}}";
        Files.write(app.getFileStreamPath("Audio589699_cache.dat").toPath(), old.getBytes());
        service.setCurrentFile("merged.dat");
        shadowOf(app).clearStartedServices();
        // The old file is merged into the current index and deleted once it is loaded.
        service.loadIfNotFound("Audio589699_cache.dat");
        runStarted();
        await(() -> !app.getFileStreamPath("Audio589699_cache.dat").exists());
        assertEquals("Audio589699_cache.dat", received("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isInCache("http://example.invalid/old.ogg"));
        // The second call finds it already done and starts nothing.
        service.loadIfNotFound("Audio589699_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnIndexNoLongerOpenIsWrittenIntoThatIndex() throws Exception {
        String url = server.url("/song.ogg?slow");
        service.setCurrentFile("first.json");
        start(cacheIntent("DOWNLOAD", url));
        // The first started intent is dropped, so runStarted gets the downloader that follows it.
        shadowOf(app).getNextStartedService();
        runStarted();
        // The open index changes while the download is held at the gate.
        service.setCurrentFile("second.json");
        shadowOf(app).clearStartedServices();
        gate.countDown();
        // The finished download starts a further service, run next, that records it.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runStarted();
        await(() -> received("DOWNLOADED") != null);
        // The download goes into first.json, the index open when it began, and not into the
        // current one.
        assertTrue(AudioCacheMap.load(app, "first.json").isInCache(url));
        assertFalse(service.isDownloaded(url));
        assertNull(downloadNotification());
    }
}
