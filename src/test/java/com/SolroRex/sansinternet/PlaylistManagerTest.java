/*
 * listen() registers one collector for every manager broadcast of all six screens. run() and
 * handle() build a screen's manager by class name and clear received. They then call its
 * onHandleIntent by reflection and idle the main looper, so received holds only that call's
 * broadcasts. Each manager keeps its current playlist in a static field that tests set through
 * setCurrentPlaylist, and status() reads back the STATUS preference each manager writes.
 */
package com.SolroRex.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives the playlist managers by intent, as the screens start them, and checks the status and broadcast out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * These six screen names make up each manager's class name and action prefix; see managerName
     * and prefix.
     */
    private static final String[] SCREENS = {"Audio589699", "Audio590282", "Audio590288", "Audio590528", "Audio590534", "Audio590536"};
    /**
     * The extra keys are shared by all managers, while actions and broadcasts carry each screen's
     * own prefix.
     */
    private static final String EXTRA = "com.SolroRex.sansinternet.PlaylistManager.extra.";
    private static final String FILE = "Audio589699_playlist.json";
    private final List<Intent> received = new ArrayList<>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        for (String screen : SCREENS) {
            // Five broadcast names for each of six screens gives 30 actions on one filter.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(prefix(screen) + "broadcast." + b);
            }
        }
        LocalBroadcasts.collect(app, received, actions.toArray(new String[0]));
    }

    private static String prefix(String screen) {
        return "com.SolroRex.sansinternet." + screen + ".PlaylistManager.";
    }

    /** Runs one intent through the screen's manager as the IntentService worker does; returns the last broadcast. */
    private Intent run(String screen, Intent intent) throws Exception {
        handle(manager(screen), intent);
        // Throws if the intent produced no broadcast at all.
        return received.get(received.size() - 1);
    }

    private static String managerName(String screen) {
        // For example, "Audio590282" gives com.SolroRex.sansinternet.Audio590282_PlaylistManager.
        return PlaylistManagerTest.class.getPackage().getName() + "." + screen + "_PlaylistManager";
    }

    private IntentService manager(String screen) throws Exception {
        return Robolectric.buildService(Class.forName(managerName(screen))
                .asSubclass(IntentService.class)).create().get();
    }

    /** Hands the intent to the manager's worker (onHandleIntent) and collects what it broadcasts. */
    private void handle(IntentService manager, Intent intent) throws Exception {
        received.clear();
        // onHandleIntent is protected on IntentService, so it is reached by reflection for any
        // manager class.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        // Delivers the local broadcasts posted to the main looper during the handling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent action(String screen, String action) {
        // Each screen's manager reads and writes the file "<screen>_playlist.json".
        return new Intent(prefix(screen) + "action." + action).putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    /** The EXPAND a screen sends for its track arrays (here Audio589699's, for every manager). */
    private static Intent expand(String screen) {
        // Every manager is given Audio589699's arrays, so each expansion yields the same three
        // tracks.
        return action(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio589699_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio589699_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio589699_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio589699_track_types);
    }

    /** What a screen does before it starts its manager: setCurrentPlaylist. */
    private void setCurrentPlaylist(String screen, Playlist playlist) throws Exception {
        Method set = Class.forName(managerName(screen)).getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        // A null receiver works because setCurrentPlaylist is static on each manager class.
        set.invoke(null, playlist);
    }

    private String status(String screen) {
        // Mode 0 is private mode; the result is null until a manager has written a status.
        return app.getSharedPreferences("com.SolroRex.sansinternet." + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /** The skeleton a screen hands the manager before EXPAND (its expandPlaylist()). */
    private Playlist skeleton() {
        // The skeleton has no tracks, only a key and a playlist id, and EXPAND fills in its
        // tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio589699/playlist_1028815_503402_589699";
        expander.playlistId = "com.SolroRex.sansinternet.Audio589699";
        return expander.build();
    }

    @Test
    public void expandTurnsThePlaylistFileIntoItsTracksThenSaves() throws Exception {
        Audio589699_PlaylistManager.setCurrentPlaylist(skeleton());
        Intent expand = expand("Audio589699").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the save comes last, so the final broadcast is PLAYLIST_SAVED
        // and the first is PLAYLIST_EXPANDED.
        assertEquals(prefix("Audio589699") + "broadcast.PLAYLIST_SAVED", run("Audio589699", expand).getAction());
        assertEquals(prefix("Audio589699") + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        // The PLAYLIST_ID extra carries the skeleton's key, not the playlist id that was set on
        // the expander.
        assertEquals("Audio589699/playlist_1028815_503402_589699", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("SAVED", status("Audio589699"));
        Playlist expanded = Audio589699_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Sunrise", expanded.getItem(0).title);
        assertEquals("Audio589699/daybreak.ogg", expanded.getItem(1).uri);
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(1).trackType);
        assertEquals("Wake Up", expanded.getItem(2).title);
        // The expanded playlist's owner is the playlist id that the skeleton was given.
        assertEquals("com.SolroRex.sansinternet.Audio589699", expanded.owner);
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistBack() throws Exception {
        // Tracks from Audio590282's arrays are saved through the Audio589699 manager, which shows
        // the file keeps whatever tracks it is given.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio589699/playlist_1028815_503402_589699";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = expander.withTracks(app, R.array.Audio590282_track_files, R.array.Audio590282_track_titles,
                R.array.Audio590282_track_descriptions, R.array.Audio590282_track_types).build();
        saved.setCurrentIndex(1);
        Audio589699_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(prefix("Audio589699") + "broadcast.PLAYLIST_SAVED", run("Audio589699", action("Audio589699", "SAVE")).getAction());
        assertEquals("SAVED", status("Audio589699"));

        // Clearing the static playlist means the one read back below has to come from the file.
        Audio589699_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run("Audio589699", action("Audio589699", "LOAD"));
        assertEquals(prefix("Audio589699") + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load writes FRESH, not SAVED.
        assertEquals("FRESH", status("Audio589699"));
        Playlist back = Audio589699_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist must keep the saved track order, the current index of 1 and the
        // repeat mode.
        assertEquals(true, back.isSamePlaylist(saved) && back.hasSameOrder(saved));
        assertEquals(1, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(saved.getItem(0).title, back.getItem(0).title);
        assertEquals(saved.getItem(0).trackType, back.getItem(0).trackType);
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        // No file has been written yet in this test, so LOAD reports NOT_FOUND.
        Intent missing = run("Audio589699", action("Audio589699", "LOAD"));
        assertEquals(prefix("Audio589699") + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(skeleton()).save(app, FILE);
        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS given below, so it
        // counts as STALE.
        Thread.sleep(5);
        Intent stale = run("Audio589699", action("Audio589699", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", status("Audio589699"));

        // Overwriting the file with text that is not JSON makes the next load report
        // ERROR_LOADING.
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Intent unreadable = run("Audio589699", action("Audio589699", "LOAD"));
        assertEquals(prefix("Audio589699") + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheNextExpandWithOneError() throws Exception {
        for (String screen : SCREENS) {
            setCurrentPlaylist(screen, skeleton());
            IntentService manager = manager(screen);
            // CANCEL goes through onStartCommand, as a started intent would, while the following
            // EXPAND, which carries no resource ids, goes straight to the worker.
            manager.onStartCommand(action(screen, "CANCEL"), 0, 1);
            handle(manager, action(screen, "EXPAND"));
            // The cancelled expand must produce exactly one broadcast, an ERROR carrying
            // CANCELLED_EXPANDING, and store the same status.
            assertEquals(screen, 1, received.size());
            assertEquals(screen, prefix(screen) + "broadcast.ERROR", received.get(0).getAction());
            assertEquals(screen, "CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, "CANCELLED_EXPANDING", status(screen));
        }
    }

    @Test
    public void aPlayWaitingForItsPlaylistPlaysFromTheExpandedList() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        for (String screen : SCREENS) {
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            Playlist skeleton = skeleton();
            // The service starts with no playlist, so this play waits on the load intent. That
            // intent is aimed at the screen's manager through setClassName.
            service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                    .putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", 1)
                    .putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_ID", skeleton.id)
                    .putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                            action(screen, "LOAD").setClassName(app, managerName(screen)), 0)), 0, 1);
            setCurrentPlaylist(screen, skeleton);
            // Expanding the skeleton with the same id is expected to hand the service three
            // tracks, and the waiting play then starts track 1, daybreak.
            run(screen, expand(screen));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, 3, service.getPlaylist().size());
            assertEquals(screen, "Audio589699/daybreak.ogg", service.getCurrentItem().uri);
            assertTrue(screen, service.isPlaying());
            // Destroys this screen's service before the next screen builds its own.
            service.onDestroy();
        }
    }

    @Test
    public void eachManagerAnswersOnItsScreensPrefix() throws Exception {
        for (String screen : SCREENS) {
            setCurrentPlaylist(screen, skeleton());
            // A SAVE followed by a LOAD on each screen's own prefix must answer on that same
            // prefix and leave the status FRESH.
            assertEquals(screen, prefix(screen) + "broadcast.PLAYLIST_SAVED", run(screen, action(screen, "SAVE")).getAction());
            assertEquals(screen, prefix(screen) + "broadcast.PLAYLIST_LOADED", run(screen, action(screen, "LOAD")).getAction());
            assertEquals(screen, "FRESH", status(screen));
        }
    }
}
