/*
 * Exercises the Audio590534 screen under Robolectric with the shared ScreenHarness. open() keeps
 * the controller and activity in fields, and each test drives rows, playback controls, menus,
 * context menus and dialogs. It then checks the list, the AudioService, toasts, started intents,
 * the mode preferences and the system sound settings. The local pick asserts that the context
 * entry exists and pumps afterwards, so callers can assert on the outcome at once. Tests that
 * recreate the activity take screen from the controller again, because recreation replaces the
 * instance.
 */
package com.SolroRex.sansinternet;

import static com.SolroRex.sansinternet.ScreenHarness.contextDialog;
import static com.SolroRex.sansinternet.ScreenHarness.item;
import static com.SolroRex.sansinternet.ScreenHarness.list;
import static com.SolroRex.sansinternet.ScreenHarness.preparedMenu;
import static com.SolroRex.sansinternet.ScreenHarness.row;
import static com.SolroRex.sansinternet.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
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
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Audio590534 screen's jobs, each run as the launcher opens the screen, and the error paths its code checks. */
@RunWith(RobolectricTestRunner.class)
public class Audio590534Test {
    /**
     * Closed in tearDown after each test.
     */
    private final ScreenHarness harness = new ScreenHarness();
    private ActivityController<Audio590534> controller;
    private Audio590534 screen;

    @After
    public void tearDown() {
        harness.close();
    }

    private void open() throws Exception {
        controller = harness.open(Audio590534.class);
        screen = controller.get();
    }

    /** Long-presses the row and taps its context menu entry with that text. */
    private void pick(int position, int text) throws Exception {
        // Fails the test when the row's context menu lacks the entry. The pump that follows lets
        // the chosen job finish before the caller checks toasts, dialogs or intents.
        assertTrue(ScreenHarness.pick(contextDialog(screen, position), screen.getString(text)));
        harness.pump();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Reads a view of the latest dialog whether or not it is visible. A missing id throws rather
     * than returning null.
     */
    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void openLoadsExpandsAndSavesTheListWithProgressAndUpReturnsToTheLauncher() throws Exception {
        open();
        // The playlist loads as three items, and row 2 shows the title and description of its
        // entry.
        assertEquals(3, list(screen).getAdapter().getItemCount());
        assertEquals("Beep", ((TextView) list(screen).getChildAt(0).findViewById(R.id.row_title)).getText());
        assertEquals("Signal Name", ((TextView) list(screen).getChildAt(2).findViewById(R.id.row_title)).getText());
        assertEquals("The word signals, spoken", ((TextView) list(screen).getChildAt(2).findViewById(R.id.row_description)).getText());
        // The loaded list is saved to Audio590534_playlist.json among the app's files.
        assertTrue(screen.getFileStreamPath("Audio590534_playlist.json").exists());

        // The refresh item is held from the menu so its action-view state can be read before and
        // after the reload. It stays expanded until the harness is pumped.
        MenuItem refresh = preparedMenu(screen).findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        harness.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, list(screen).getAdapter().getItemCount());

        // Home (up) starts MainActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playFollowsTheTrackAndTheControls() throws Exception {
        open();
        // Row 2 lasts 2000 ms, so it shows a total of 0:02 and a seek bar maximum of 2000. After
        // one second of looper time, the current time reads 0:01.
        harness.click(row(screen, 2));
        AudioService service = harness.service("com.SolroRex.sansinternet.AudioService");
        assertTrue(service.isPlaying());
        assertEquals("Signal Name", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, bar.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:01", text(screen, R.id.time_current));

        harness.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current-time label is toggled, so its visibility after 600 ms differs
        // from what it was before.
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotEquals(shown, time.getVisibility());

        harness.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // A user seek to 0 puts both the player position and the label back at 0:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
        harness.pump();
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", text(screen, R.id.time_current));

        // Prev from row 2 plays row 1 (Sweep), and next returns to row 2.
        harness.click(screen, R.id.prev);
        assertEquals("Sweep", text(screen, R.id.track_title));
        harness.click(screen, R.id.next);
        assertEquals("Signal Name", text(screen, R.id.track_title));

        // Stop leaves the play button showing.
        harness.menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsIconsAndMenuAndAreKeptForTheOtherScreens() throws Exception {
        open();
        // Modes are stored in the preferences file named after AudioActivity: SHUFFLE or
        // SEQUENTIAL under PLAYLIST_MODE, and ONE_TRACK or ALL_TRACKS under REPEAT_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.SolroRex.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(preparedMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        harness.tapEachRowAndSeeItPlay(screen);
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // Three repeat taps go from one track to all tracks to off, each with its own toast. The
        // icon returns to the plain repeat drawable when repeat is off.
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        harness.click(repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        harness.click(repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), toast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertTrue(preparedMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
        harness.click(repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // Choosing repeat-one from the menu writes the same key the indicator does, and the menu
        // item becomes checked.
        harness.menu(screen, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertTrue(preparedMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheCurrentTrackFromTheMenuAndTheChosenOneFromTheContextMenu() throws Exception {
        open();
        // The share menu item sends ACTION_SEND with the listening_to text for the playing row 2.
        // The context menu's share uses the long-pressed row 0 instead.
        harness.click(row(screen, 2));
        harness.menu(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Signal Name"), sent.getStringExtra(Intent.EXTRA_TEXT));

        pick(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Beep"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsAndSurvivesARotation() throws Exception {
        open();
        // Tags seeded for row 2's asset fill the info dialog after the progress dialog showing
        // getting_track_info. The description comes from the playlist entry.
        harness.tags("Audio590534/signal_name.ogg", "Signal Name", "Robo Voice", "Signals", "2024");
        assertTrue(ScreenHarness.pick(contextDialog(screen, 2), screen.getString(R.string.audio_context_menu_track_info)));
        assertEquals(screen.getString(R.string.getting_track_info),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        harness.pump();
        assertEquals("Signal Name", dialogText(R.id.title_text));
        assertEquals("Robo Voice", dialogText(R.id.artist_text));
        assertEquals("Signals", dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("The word signals, spoken", dialogText(R.id.description_text));

        // After recreation and a pump, the info dialog is showing again with the same artist.
        controller.recreate();
        harness.pump();
        screen = controller.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Robo Voice", dialogText(R.id.artist_text));

        // Rotated while it fetches: the framework prepares the progress dialog again before the list is back.
        assertTrue(ScreenHarness.pick(contextDialog(screen, 2), screen.getString(R.string.audio_context_menu_track_info)));
        screen = controller.recreate().get();
        screen.showDialog(3);
        harness.pump();
        assertEquals("Robo Voice", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusAndAFailedFetchIsToasted() throws Exception {
        open();
        // The stream row points at /stream on the same server that serves the /7.html page of
        // comma-separated values.
        String page = harness.serve("/7.html", 200, "text/html", "<html><body>5,1,9,100,7,128,Night Song</body></html>".getBytes());
        item(screen, 2).uri = page.replace("/7.html", "/stream");
        item(screen, 2).trackType = AudioItem.TrackType.STREAM;
        pick(2, R.string.audio_context_menu_track_info);
        // The title field joins the playlist title and the page's song name with two platform line
        // separators. With the body 5,1,9,100,7,128,Night Song, the status text starts with the
        // online string, contains the listener text built from 5 and 7, and ends with bitrate 128.
        String lines = System.getProperty("line.separator");
        assertEquals("Signal Name" + lines + lines + "Night Song", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 5, 7)));
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
        ShadowDialog.getLatestDialog().dismiss();

        // A path with no asset behind it fails the fetch, and a toast reports the failure.
        item(screen, 1).uri = "Audio590534/missing.ogg";
        pick(1, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
    }

    @Test
    public void ringtoneAsksForSettingsThenStorageAndSetsTheSoundOnlyWithAPhoneRadio() throws Exception {
        open();
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored, the ringtone job first shows the
        // write_settings_permission_request message. Declining starts nothing.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(2, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        harness.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(shadowOf(screen).getNextStartedActivity());

        pick(2, R.string.audio_context_menu_ringtone);
        // Accepting opens ACTION_MANAGE_WRITE_SETTINGS for this package. The RESULT_OK result,
        // delivered after the op is allowed, moves on to the storage permission request.
        harness.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.SolroRex.sansinternet", settings.getDataString());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code is passed back from the recorded request, so this step does not depend
        // on its value.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        harness.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With both permissions in place, the next pick sets the alarm sound straight away.
        pick(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Without a phone radio the ringtone entry is absent from the context menu, so pick
        // returns false.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(ScreenHarness.pick(contextDialog(screen, 2), screen.getString(R.string.audio_context_menu_ringtone)));
    }

    @Test
    public void soundsAreRefusedForALiveStreamMissingStorageABadIndexAndNoPlaylist() throws Exception {
        open();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Refusals name the sound through unable_to_set_live_stream and
        // unable_to_set_no_external_storage.
        item(screen, 1).trackType = AudioItem.TrackType.STREAM;
        pick(1, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), toast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The list was reloaded shorter while a context menu was open.
        RoboMenuItem stale = new RoboMenuItem(7);
        stale.setGroupId(2);
        screen.onContextItemSelected(stale);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Opened again before the playlist manager has answered: no list yet.
        ActivityController<Audio590534> loading = AppStart.open(Audio590534.class);
        loading.get().findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), toast());
        loading.pause().stop().destroy();
    }
}
