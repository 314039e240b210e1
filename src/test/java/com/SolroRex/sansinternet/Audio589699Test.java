/*
 * Drives the Audio589699 screen through Robolectric. Each test opens it through ScreenHarness,
 * acts on rows, buttons, menus and context menus, runs pending work with harness.pump() or the
 * main looper, and then checks views, toasts, dialogs, shared preferences, started activities and
 * the bound AudioService. The harness is closed after every test; the test of a missing playlist
 * opens the screen with AppStart instead and tears it down itself. Context-menu entries are found
 * by group id, so the tests do not depend on the order of the entries.
 */
package com.SolroRex.sansinternet;

import static com.SolroRex.sansinternet.ScreenHarness.contextMenu;
import static com.SolroRex.sansinternet.ScreenHarness.item;
import static com.SolroRex.sansinternet.ScreenHarness.preparedMenu;
import static com.SolroRex.sansinternet.ScreenHarness.row;
import static com.SolroRex.sansinternet.ScreenHarness.sharedText;
import static com.SolroRex.sansinternet.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Audio589699 screen's jobs, each run as the launcher opens the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio589699Test {
    /**
     * Group ids of the screen's context-menu entries; RINGTONE is also the request code of the
     * storage permission request.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6;
    private final ScreenHarness harness = new ScreenHarness();
    private ActivityController<Audio589699> controller;
    private Audio589699 screen;

    @After
    public void tearDown() {
        harness.close();
    }

    private void open() throws Exception {
        controller = harness.open(Audio589699.class);
        screen = controller.get();
    }

    /** Chooses the context-menu entry of the group on a row; the services it starts are not run yet. */
    private void choose(int position, int group) {
        Menu menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reached when the row's menu holds no entry of the group, as happens when the ringtone
        // group is left out.
        throw new AssertionError("no entry of group " + group);
    }

    /**
     * The drawable resource the indicator currently shows, so that icon changes can be compared
     * with R.drawable ids.
     */
    private static int icon(View indicator) {
        return shadowOf(((ImageView) indicator).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openLoadsExpandsAndSavesThePlaylistShowsRefreshAndGoesUp() throws Exception {
        open();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Sunrise", text(row(screen, 0), R.id.row_title));
        assertEquals("Daybreak", text(row(screen, 1), R.id.row_title));
        assertEquals("Wake Up", text(row(screen, 2), R.id.row_title));
        assertEquals("A spoken good morning", text(row(screen, 2), R.id.row_description));
        // Loading, expanding and saving have all finished by the time open() returns: the saved
        // file exists and the stored status is SAVED.
        assertTrue(new File(screen.getFilesDir(), "Audio589699_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio589699_PlaylistManager.readStatus(screen));

        MenuItem refresh = preparedMenu(screen).findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh action view stays expanded while the reload runs and collapses once the
        // pending work is pumped; the list still holds three rows afterwards.
        assertTrue(refresh.isActionViewExpanded());
        harness.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Up starts MainActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playFollowsTheServiceThroughPausePlayNextPrevSeekAndStop() throws Exception {
        open();
        // The bound AudioService, so that assertions can read its playback state directly.
        AudioService service = harness.service(AudioService.class.getName());
        row(screen, 0).performClick();
        harness.pump();
        assertTrue(service.isPlaying());
        assertEquals("Sunrise", text(screen, R.id.track_title));
        // The first track lasts 2000 ms: TimeFormatter turns 2000 / 1000 = 2 seconds into "0:02",
        // and the seek bar's max is the duration in milliseconds.
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // While a track plays only the pause button shows; pausing makes the play button visible
        // again.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        harness.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        harness.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        harness.click(screen, R.id.next);
        assertEquals("Daybreak", text(screen, R.id.track_title));
        harness.click(screen, R.id.prev);
        assertEquals("Sunrise", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user drag to 1000 ms seeks the service, and the screen shows 1000 / 1000 = 1 second as
        // "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, service.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        // Stopping resets the elapsed time to "0:00".
        harness.menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsIconsMenuAndSharedPreferences() throws Exception {
        open();
        // The modes are stored in this preferences file under PLAYLIST_MODE and REPEAT_MODE, as
        // enum names.
        SharedPreferences prefs = screen.getSharedPreferences("com.SolroRex.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(preparedMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        // With shuffle on, every row that is tapped must still start playing.
        harness.tapEachRowAndSeeItPlay(screen);
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(preparedMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());

        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Repeat cycles from off to the current track, then to all tracks, then back to off; each
        // step has its own toast, indicator icon and checked menu entry.
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(repeat));
        assertTrue(preparedMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(repeat));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

        // Menu entries set the modes as well, and the repeat mode reaches the service, not only
        // the preferences.
        harness.menu(screen, R.id.repeat_mode_single);
        harness.menu(screen, R.id.shuffle_mode_on);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.<AudioService>service(AudioService.class.getName()).getRepeatMode());
    }

    @Test
    public void shareSendsTheCurrentTrackFromTheMenuAndTheChosenTrackFromTheContextMenu() throws Exception {
        open();
        row(screen, 1).performClick();
        harness.pump();
        // The menu shares the playing track (row 1), while the context menu shares the row it was
        // opened on (row 2).
        harness.menu(screen, R.id.share);
        assertEquals("Listening to Daybreak", sharedText(screen));
        choose(2, SHARE);
        assertEquals("Listening to Wake Up", sharedText(screen));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndSurvivesARotation() throws Exception {
        open();
        // Stubs the tags that the asset Audio589699/wake.ogg will yield, in the order title,
        // artist, album, year.
        harness.tags("Audio589699/wake.ogg", "Wake Up", "Morning Voice", "Dawn", "2024");
        choose(2, INFO);
        // A progress dialog shows while the tags are read; after pumping, the info dialog shows
        // the tags and the row's description, and the stream status is hidden for an asset.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        harness.pump();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Wake Up", text(info, R.id.title_text));
        assertEquals("Morning Voice", text(info, R.id.artist_text));
        assertEquals("Dawn", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A spoken good morning", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // After a recreate, the info dialog is shown again with the same tags.
        controller.recreate();
        harness.pump();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Morning Voice", text(restored.findViewById(R.id.scrollview), R.id.artist_text));

        // Rotated while it fetches: the framework prepares the progress dialog again before the list is back.
        screen = controller.get();
        choose(2, INFO);
        screen = controller.recreate().get();
        // Once pumped, the info dialog appears on the new screen with the fetched tags.
        screen.showDialog(3);
        harness.pump();
        assertEquals("Morning Voice", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.artist_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatus() throws Exception {
        open();
        // The served page wraps the status line "12,1,30,100,25,128,Morning Song": 12 listeners
        // now, status 1 (online), peak 30, max 100, 25 unique, 128 kbit/s, then the song title.
        String status = harness.serve("/7.html", 200, "text/html",
                "<html><body>12,1,30,100,25,128,Morning Song</body></html>".getBytes(StandardCharsets.UTF_8));
        item(screen, 1).trackType = AudioItem.TrackType.STREAM;
        // The stream's uri is the server root, and the status page is served at "/7.html" under
        // it.
        item(screen, 1).uri = status.replace("/7.html", "/");
        choose(1, INFO);
        harness.pump();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The title line is the row's title, then a blank line, then the song title from the
        // status.
        assertEquals("Daybreak" + System.lineSeparator() + System.lineSeparator() + "Morning Song", text(info, R.id.title_text));
        String shoutcast = text(info, R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.contains("Status: online"));
        assertTrue(shoutcast, shoutcast.contains("Listeners: 12 now, 25 unique"));
        assertTrue(shoutcast, shoutcast.contains("Bitrate: 128 kbit/s"));
    }

    @Test
    public void trackInfoToastsWhenTheFetchFailsAndRemembersAStreamWithoutInfo() throws Exception {
        open();
        // A path with no asset behind it makes the tag read fail: a toast appears, and no info
        // dialog follows the progress dialog.
        item(screen, 2).uri = "Audio589699/missing.ogg";
        choose(2, INFO);
        harness.pump();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // A page with no status line gives the toast, keeps the url in lastBadUrl, and still shows
        // an info dialog with the plain title and no stream status.
        String plain = harness.serve("/7.html", 200, "text/html", "<html>no status</html>".getBytes(StandardCharsets.UTF_8));
        item(screen, 0).trackType = AudioItem.TrackType.STREAM;
        item(screen, 0).uri = plain.replace("7.html", "");
        choose(0, INFO);
        harness.pump();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("No stream info"));
        assertEquals(item(screen, 0).uri, screen.lastBadUrl);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Sunrise", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneAsksForSettingsAndStorageThenSetsTheSound() throws Exception {
        AppOpsManager appOps = (AppOpsManager) harness.app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is refused, so choosing a ringtone first asks whether to open the system
        // settings.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();
        choose(2, RINGTONE);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining starts nothing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());

        choose(2, RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), harness.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from the settings with the permission now allowed leads to the storage
        // permission request, with RINGTONE as its request code; once storage is granted, the
        // sound is set and a default ringtone uri exists.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(RINGTONE, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        harness.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneEntryNeedsAPhoneRadio() throws Exception {
        // A device without a phone radio offers no ringtone entry, and four entries remain.
        shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open();
        Menu menu = contextMenu(screen, 0);
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() != RINGTONE);
        }
        assertEquals(4, menu.size());
    }

    @Test
    public void prevAndNextWithoutAPlaylistTellSo() throws Exception {
        // Opened with AppStart rather than the harness, and destroyed in the finally block so the
        // activity goes away even when the assertion fails.
        controller = AppStart.open(Audio589699.class);
        screen = controller.get();
        try {
            screen.findViewById(R.id.prev).performClick();
            assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void soundsAndShareRefuseABadIndexMissingStorageAndLiveStreams() throws Exception {
        open();
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // A SHARE entry built by hand with id 9 instead of taken from a row's menu: the screen
        // cannot resolve a track, so it toasts and starts nothing.
        screen.onContextItemSelected(menu.add(SHARE, 9, 0, "share"));
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A live stream is refused as the alarm sound.
        item(screen, 1).trackType = AudioItem.TrackType.STREAM;
        choose(1, ALARM);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

        // With external storage unmounted, the notification sound is refused, and none of the
        // three choices started a service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, NOTIFICATION);
        assertEquals("Cannot set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(harness.app).getNextStartedService());
    }
}
