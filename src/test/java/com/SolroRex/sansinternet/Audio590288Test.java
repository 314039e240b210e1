/*
 * Drives the Audio590288 screen, opened by the shared ScreenHarness with the rows High Chime, Low
 * Chime and Chime Name, through each job it offers: list load and refresh, playback, shuffle and
 * repeat, sharing, track info, system sounds and error toasts. Context menus here appear as a
 * dialog list, so the contextMenu helper reads its titles and can pick one by its string resource.
 * Tests that use the helpers call open() first, because the helpers read the controller and screen
 * fields it sets. The last test opens through AppStart to get a screen with no playlist, and the
 * harness is closed after each test.
 */
package com.SolroRex.sansinternet;

import static com.SolroRex.sansinternet.ScreenHarness.contextDialog;
import static com.SolroRex.sansinternet.ScreenHarness.item;
import static com.SolroRex.sansinternet.ScreenHarness.pick;
import static com.SolroRex.sansinternet.ScreenHarness.row;
import static com.SolroRex.sansinternet.ScreenHarness.text;
import static com.SolroRex.sansinternet.ScreenHarness.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import java.io.File;
import java.util.List;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio590288 (Chimes) as the launcher opens it, with its services run by the shared harness. */
@RunWith(RobolectricTestRunner.class)
public class Audio590288Test {
    /**
     * One harness per test; tearDown closes it after every test so nothing it opened outlives the
     * test.
     */
    private final ScreenHarness harness = new ScreenHarness();
    private ActivityController<Audio590288> controller;
    private Audio590288 screen;

    @After
    public void tearDown() {
        harness.close();
    }

    /**
     * screen is reassigned after each recreate, since the controller then holds a new activity.
     */
    private void open() throws Exception {
        controller = harness.open(Audio590288.class);
        screen = controller.get();
    }

    /** Long-presses the row and returns its context menu's titles, after picking the one titled pick (0: none). */
    private List<String> contextMenu(int position, int pick) throws Exception {
        // Titles are read before picking, so callers still get the full list; a pick of 0 skips
        // picking, and the pump runs either way.
        ListView entries = contextDialog(screen, position);
        List<String> titles = titles(entries);
        if (pick != 0) {
            pick(entries, screen.getString(pick));
        }
        harness.pump();
        return titles;
    }

    /**
     * Reads the newest toast, which can be one left from an earlier step if the new action shows
     * none.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * Advances the main looper's clock by the given milliseconds, so timed updates posted to it
     * can run.
     */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void openLoadsExpandsAndSavesTheListAndUpGoesBack() throws Exception {
        open();
        // Rows follow the playlist order, and the third carries the expanded description.
        assertEquals("High Chime", text(row(screen, 0), R.id.row_title));
        assertEquals("Low Chime", text(row(screen, 1), R.id.row_title));
        assertEquals("Chime Name", text(row(screen, 2), R.id.row_title));
        assertEquals("The word chimes, spoken", text(row(screen, 2), R.id.row_description));
        // Opening must save the playlist as JSON in the app's files directory.
        assertTrue(new File(screen.getFilesDir(), "Audio590288_playlist.json").exists());

        // The action view expands right after the click and collapses only after the pump, and the
        // adapter still holds the three rows.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        harness.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Home starts MainActivity and finishes this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playPauseNextPrevSeekAndStop() throws Exception {
        open();
        // High Chime runs 2000 ms, shown as 0:02; one idle second later the elapsed time reads
        // 0:01.
        row(screen, 0).performClick();
        harness.pump();
        AudioService service = harness.service(AudioService.class.getName());
        assertTrue(service.isPlaying());
        assertEquals("High Chime", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        idle(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        harness.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: it is hidden after half a second and shown again
        // after the next half.
        idle(500);
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        harness.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // Next and prev are checked on the service's current item, not just on the title view.
        harness.click(screen, R.id.next);
        assertEquals("Low Chime", service.getCurrentItem().title);
        harness.click(screen, R.id.prev);
        assertEquals("High Chime", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A user seek to 1500 ms reaches the service and shows as 0:01, so the shown time drops
        // the part under a second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        harness.pump();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        // Stop puts the service in its stopped state and shows the play button.
        harness.menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleWithToastsIconsMenuAndSharedPrefs() throws Exception {
        open();
        SharedPreferences prefs = screen.getSharedPreferences("com.SolroRex.sansinternet.AudioActivity", 0);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The color filter from before any click is kept, so the shuffle tint can be seen to
        // change.
        ColorFilter off = shuffle.getColorFilter();
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        // With shuffle on, each row must still start when tapped.
        harness.tapEachRowAndSeeItPlay(screen);
        // Repeat cycles through current song, all songs and off; each step toasts, and the first
        // two switch the icon between repeat-one and repeat.
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The check marks are rebuilt by calling onPrepareOptionsMenu on the toolbar menu before
        // they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), toast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), toast());
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());

        // The menu entries write the same preferences and check marks as the indicators.
        harness.menu(screen, R.id.repeat_mode_single);
        harness.menu(screen, R.id.shuffle_mode_on);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheCurrentTrackAndTheChosenTrack() throws Exception {
        open();
        // Toolbar share uses the playing Low Chime, while the context entry on row 2 shares that
        // row.
        row(screen, 1).performClick();
        harness.pump();
        harness.menu(screen, R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Low Chime", sent.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Chime Name", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetAndAStreamSurvivesRotationAndToastsAFailedFetch() throws Exception {
        open();
        // Tags registered for the asset must show in the dialog along with the row's own
        // description.
        harness.tags("Audio590288/chime_name.ogg", "Chime Name", "The Speaker", "Spoken Chimes", "2021");
        contextMenu(2, R.string.audio_context_menu_track_info);
        boolean progress = false;
        // By the time contextMenu returns, the info dialog is the latest, so the shown dialogs are
        // searched for the progress dialog that came before it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress |= dialog instanceof ProgressDialog;
        }
        assertTrue(progress);
        // Text is read under the dialog's scroll view; an asset has no stream status, so that
        // field stays hidden.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Chime Name", text(info, R.id.title_text));
        assertEquals("The Speaker", text(info, R.id.artist_text));
        assertEquals("Spoken Chimes", text(info, R.id.album_text));
        assertEquals("2021", text(info, R.id.year_text));
        assertEquals("The word chimes, spoken", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // After recreate and a pump the info dialog is showing again with the same tags; it is
        // dismissed so that later dialogs become the latest.
        controller.recreate();
        screen = controller.get();
        harness.pump();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("The Speaker", text(restored.findViewById(R.id.scrollview), R.id.artist_text));
        restored.dismiss();

        // Row 0 becomes a stream at the served page; the title must end with the song named in the
        // body, and the status must carry its counts and bitrate.
        item(screen, 0).trackType = AudioItem.TrackType.STREAM;
        item(screen, 0).uri = harness.serve("/7.html", 200, "text/html", "<html><body>3,1,5,100,4,128,Bright Song</body></html>".getBytes("UTF-8"));
        contextMenu(0, R.string.audio_context_menu_track_info);
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.title_text).endsWith("Bright Song"));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.contains("online") && stats.contains("3 now, 4 unique") && stats.contains("128 kbit/s"));

        // A missing asset gives the unable-to-get-info toast.
        item(screen, 1).uri = "Audio590288/missing.ogg";
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());

        // Rotated while it fetches: the framework prepares the progress dialog again before the list is back.
        pick(contextDialog(screen, 2), screen.getString(R.string.audio_context_menu_track_info));
        screen = controller.recreate().get();
        screen.showDialog(3);
        harness.pump();
        assertEquals("The Speaker", text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.artist_text));
    }

    @Test
    public void setAsNotificationSoundAsksForSettingsThenStorageThenSetsIt() throws Exception {
        open();
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        // Storage is denied and write-settings errored, so the entry must first ask about
        // settings.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        // Cancelling the dialog starts nothing, the same as declining.
        ShadowDialog.getLatestDialog().cancel();
        harness.pump();
        assertNull(shadowOf(screen).getNextStartedActivity());
        contextMenu(2, R.string.audio_context_menu_notification_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The grant is in place before the result returns, and the screen then asks for external
        // storage.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result goes back with the request code the screen used; the notification sound is
        // then set and the alarm left untouched.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        harness.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theRingtoneItemShowsOnlyWithAPhoneRadio() throws Exception {
        open();
        // With pick 0 the titles are only read: the ringtone entry is there while a phone radio is
        // present and gone once the phone type is none.
        assertTrue(contextMenu(2, 0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(2, 0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
    }

    @Test
    public void soundsAreRefusedForALiveStreamAndWithoutStorage() throws Exception {
        open();
        // Storage is granted, so each refusal below comes from the row or the storage state, not
        // from the permission.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A stream row is refused as an alarm sound.
        item(screen, 2).trackType = AudioItem.TrackType.STREAM;
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound.", toast());
        // With storage unmounted the alarm is refused for an asset row too, and no service has
        // been started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Cannot set the alarm sound: no external storage.", toast());
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
    }

    @Test
    public void withoutAPlaylistOrWithABadIndexTheScreenSaysSo() throws Exception {
        // Opened through AppStart without the harness, the screen has no playlist, so next answers
        // with the no-playlist toast.
        controller = AppStart.open(Audio590288.class);
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), toast());
        harness.pump();
        // An item built by hand with id 7 in group 4, not taken from a row's menu, must give the
        // could-not-get toast.
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), toast());
        controller.pause().stop().destroy();
    }
}
