/*
 * Tests AudioService under Robolectric, with a fresh service built before each test. Every
 * MediaPlayer source is reported as a 2000 ms track, and one receiver collects the service's state
 * and error broadcasts into received in the order they are sent. Tests build playlists with
 * tones() and send commands through start(). start() calls onStartCommand and then idles the main
 * looper, so preparation, completion and broadcasts have all run before any assertion. states()
 * reads the state extra off each collected broadcast, in order.
 */
package com.SolroRex.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.SolroRex.sansinternet.";
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source gets a 2000 ms duration and no preparation delay, so a track is ready
        // as soon as posted work runs and ends 2000 ms of looper time after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        app = RuntimeEnvironment.getApplication();
        // Registered before the service is created, so no broadcast the service sends is missed.
        LocalBroadcasts.collect(app, received, PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.ERROR");
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Every track is an asset, and its file name doubles as its title and description; the key and
     * the playlist id are the same for each playlist built here.
     */
    private static Playlist tones(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio589699/playlist_1028815_503402_589699", "Morning Tones");
        // This id is the class name the notification's content intent opens, as the first test
        // asserts.
        expander.playlistId = "com.SolroRex.sansinternet.Audio589699";
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.addTracks(files, files, files, types).build();
    }

    private void start(String action, int index) {
        // The flags are 0 and the start id is 1; pause and stop pass -1 because they need no
        // track.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        }
        return states;
    }

    @Test
    public void boundClientSeesPreparingPlayingPausedAndStopped() {
        Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        // Makes bindService hand back the service's own binder, so the connection below reaches
        // this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
        // A one-slot array lets the anonymous connection pass the bound service back out.
        final AudioService[] bound = new AudioService[1];
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioService) ((ServiceBinder<?>) binder).service.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        bound[0].setPlaylist(tones(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, "Audio589699/sunrise.ogg"));
        start(bound[0].getPlayAction(), 0);
        assertTrue(bound[0].isPlaying() && bound[0].hasTrack());
        assertEquals(2000, bound[0].getDuration());
        // Reads the notification's PendingIntent back to the Intent it wraps, so its target and
        // extras can be checked.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.SolroRex.sansinternet.Audio589699", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        start(bound[0].getPauseAction(), -1);
        start(bound[0].getStopAction(), -1);
        // Pause and stop each add one state after the two states that playing produces.
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states());
    }

    @Test
    public void endOfTrackAdvancesByRepeatAndShuffleMode() {
        // Each row is {repeat mode, start index, expected index after one track ends}, where -1
        // means nothing is current. With two tracks, OFF goes from 0 to 1 and stops after the last
        // track at -1. ONE_TRACK stays on 1, and ALL_TRACKS wraps from 1 to 0.
        Object[][] cases = {
            {Playlist.RepeatMode.OFF, 0, 1}, {Playlist.RepeatMode.OFF, 1, -1},
            {Playlist.RepeatMode.ONE_TRACK, 1, 1}, {Playlist.RepeatMode.ALL_TRACKS, 1, 0},
        };
        for (Object[] c : cases) {
            Playlist p = tones((Playlist.RepeatMode) c[0], Playlist.ShuffleMode.SEQUENTIAL, "Audio589699/sunrise.ogg", "Audio589699/daybreak.ogg");
            service.setPlaylist(p);
            start(service.getPlayAction(), (Integer) c[1]);
            // 2100 ms is past the end of the first 2000 ms track but short of the end of the next
            // one, so exactly one completion is handled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            assertEquals(c[0] + " from " + c[1], c[2], p.getCurrentIndex());
            // The service should still be playing exactly when an index is expected, and stopped
            // in the -1 case.
            assertEquals(c[0] + " from " + c[1], (Integer) c[2] >= 0, service.isPlaying());
        }
        // With shuffle and ALL_TRACKS, the track that follows index 1 must be whatever item sits
        // at position 0 of the shuffled playlist.
        Playlist shuffled = tones(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE, "Audio589699/sunrise.ogg", "Audio589699/daybreak.ogg");
        service.setPlaylist(shuffled);
        start(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isPlaying());
        assertEquals(shuffled.getItem(0), service.getCurrentItem());
    }

    @Test
    public void aTrackThatCannotBePreparedIsReportedAsAnError() {
        service.setPlaylist(tones(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, "Audio589699/missing.ogg"));
        start(service.getPlayAction(), 0);
        // The error has to be the last broadcast, after any state change the failed prepare
        // caused.
        Intent error = received.get(received.size() - 1);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Audio589699/missing.ogg", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void autoPlayLoadsItsPlaylistFirst() throws Exception {
        // Saves a playlist file so the load intent below has something to read.
        Playlist saved = tones(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL, "Audio589699/sunrise.ogg", "Audio589699/daybreak.ogg");
        new Playlist.PlaylistLoader(saved).save(app, "Audio589699_playlist.json");
        Intent load = Audio589699_PlaylistManager.createLoadIntent(app, "Audio589699_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", saved.id)
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio589699_PlaylistManager.getPreferencesName())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // The service has no playlist yet, so this play cannot start at once and fires the load
        // PendingIntent instead.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());

        // The intent fired through the PendingIntent shows up as a started service.
        Intent fired = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), fired.getAction());
        // Runs the load directly on the manager's worker; the service is expected to pick up the
        // loaded playlist and play index 1.
        Robolectric.buildService(Audio589699_PlaylistManager.class, fired).create().get().onHandleIntent(fired);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPlaylist().isSamePlaylist(saved));
        assertTrue(service.isPlaying());
        assertEquals("Audio589699/daybreak.ogg", service.getCurrentItem().uri);
    }
}
