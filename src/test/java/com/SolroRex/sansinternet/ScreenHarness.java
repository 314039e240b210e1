package com.SolroRex.sansinternet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a screen as the app joins it: opened from the launcher, with the services it binds and starts run by their
 * real classes (Robolectric runs none by itself), two-second media for MediaPlayer, tags for MediaMetadataRetriever,
 * and a local HTTP server for streams and remote files. AsyncTasks run at once on the calling thread.
 */
public final class ScreenHarness implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();
    private HttpServer server;
    private int startId;

    public ScreenHarness() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable("com.SolroRex.sansinternet.AudioService", null);
        bindable("com.SolroRex.sansinternet.AudioCacheService", "com.SolroRex.sansinternet.AudioCache.action.START");
    }

    /** Taps the screen's entry in the launcher, builds the screen and runs what it starts. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        ActivityController<T> controller = AppStart.open(screen);
        screens.add(controller);
        pump();
        return controller;
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(String className) {
        return (S) services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Binds the service for intents with that action, or for every other bind when action is null (Robolectric keeps one default). */
    private void bindable(String className, String action) {
        ComponentName name = new ComponentName(app, className);
        if (action == null) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service(className).onBind(new Intent()));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name,
                    service(className).onBind(new Intent()));
        }
    }

    /** Hands each intent the app started to its service, and idles the main looper, until nothing is left. */
    public void pump() throws Exception {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Service service = service(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        }
        throw new AssertionError("services kept starting each other");
    }

    /** The tags MediaMetadataRetriever reads from an asset opened with openFd. */
    public void tags(String asset, String title, String artist, String album, String year) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /** Serves body at path on 127.0.0.1 with the given status and type; returns the URL of path. */
    public String serve(String path, int status, String contentType, byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Ends the screens and services, whose receivers would otherwise outlive the test in LocalBroadcastManager. */
    @Override
    public void close() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }
}
