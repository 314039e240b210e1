package com.SolroRex.sansinternet;

import static org.junit.Assert.assertEquals;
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
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private LocalServer server;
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

    /** The screen's track list, laid out at 480 x 800 so that its rows stand as its children. */
    public static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The row view at that position of the screen's laid-out list. */
    public static View row(Activity screen, int position) {
        return list(screen).getChildAt(position);
    }

    /** The track that the screen's list holds at that position. */
    public static AudioItem item(Activity screen, int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Taps each row of the screen's list in turn and checks that the player then shows the title that row showed. */
    public void tapEachRowAndSeeItPlay(Activity screen) throws Exception {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            shown.add(text(row(screen, i), R.id.row_title));
        }
        for (int i = 0; i < shown.size(); i++) {
            click(row(screen, i));
            assertEquals(shown.get(i), text(screen, R.id.track_title));
        }
    }

    /** The text of the TextView with that id below parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the screen's TextView with that id. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Clicks the view and runs what the click starts. */
    public void click(View view) throws Exception {
        view.performClick();
        pump();
    }

    /** Clicks the screen's view with that id and runs what the click starts. */
    public void click(Activity screen, int id) throws Exception {
        click(screen.findViewById(id));
    }

    /** Taps the toolbar's Up (navigation) button, as a person leaves the screen. */
    public static void up(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** The toolbar's options menu as it stands. */
    public static Menu optionsMenu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The toolbar's options menu as the screen prepares it anew. */
    public static Menu preparedMenu(Activity screen) {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return optionsMenu(screen);
    }

    /** Selects the toolbar's menu item with that id and runs what it starts. */
    public void menu(Activity screen, int id) throws Exception {
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(id));
        pump();
    }

    /** The context menu of a row, as the screen builds it for a long press. */
    public static Menu contextMenu(Activity screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    /** Long-presses the row and returns the entries of the context menu dialog that opens. */
    public static ListView contextDialog(Activity screen, int position) {
        row(screen, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** The titles of a context menu dialog's entries. */
    public static List<String> titles(ListView entries) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    /** Taps the context menu dialog's entry with that title; false when the menu does not offer it. */
    public static boolean pick(ListView entries, String title) {
        int position = titles(entries).indexOf(title);
        if (position < 0) {
            return false;
        }
        entries.performItemClick(null, position, position);
        return true;
    }

    /** The text of the share intent that the screen started last. */
    public static String sharedText(Activity screen) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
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
            server = new LocalServer();
        }
        return server.serve(path, status, contentType, body);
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
            server.close();
        }
    }
}
