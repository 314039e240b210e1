/*
 * Drives the Audio590282 screen through Robolectric, opened by the shared ScreenHarness with the
 * rows Hello, Numbers and Goodbye, and checks each user job: listing and refresh, playback
 * controls, shuffle and repeat, sharing, track info for assets and streams, and setting system
 * sounds. Every test that uses the helpers calls open() first, because it fills the controller and
 * screen fields that those helpers read. Context-menu jobs go through contextItem and select.
 * Results are read back from toasts, started intents, dialogs and the system's default sound
 * settings, and the harness is closed after every test.
 */
package com.SolroRex.sansinternet;

import static com.SolroRex.sansinternet.ScreenHarness.contextMenu;
import static com.SolroRex.sansinternet.ScreenHarness.item;
import static com.SolroRex.sansinternet.ScreenHarness.optionsMenu;
import static com.SolroRex.sansinternet.ScreenHarness.row;
import static com.SolroRex.sansinternet.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.net.ServerSocket;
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

/** The jobs of the Spoken Words screen (Audio590282), each run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio590282Test {
    /**
     * One harness per test instance; it opens the screen, hands back the running AudioService and
     * serves pages, and end() closes it after each test.
     */
    private final ScreenHarness harness = new ScreenHarness();
    private ActivityController<Audio590282> controller;
    private Audio590282 screen;

    /**
     * Runs after every test, pass or fail, so whatever the harness opened does not carry into the
     * next test.
     */
    @After
    public void end() {
        harness.close();
    }

    /**
     * Sets controller and screen together; after controller.recreate() the tests reassign screen
     * themselves, since the controller then holds a new activity.
     */
    private void open() throws Exception {
        controller = harness.open(Audio590282.class);
        screen = controller.get();
    }

    /** Long-presses a row and returns its context menu entry with this title, or null. */
    private MenuItem contextItem(int position, int titleRes) {
        Menu menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * The pump always follows the selection, so callers read toasts, intents and dialogs only
     * after the harness pump step has run.
     */
    private void select(int position, int titleRes) throws Exception {
        screen.onContextItemSelected(contextItem(position, titleRes));
        harness.pump();
    }

    /**
     * Returns the newest toast's text, which can be one left from an earlier step unless
     * ShadowToast.reset() runs first.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Each call takes the next started intent off the shadow's queue, so two calls read two
     * different starts.
     */
    private Intent started() {
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The title of the track that is now the default sound of this type, or null. */
    private String sound(int type) {
        // A null URI means no default of this type has been set, which the storage refusal check
        // relies on for the alarm.
        android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        if (uri == null) {
            return null;
        }
        // Resolves the default URI through the content resolver and reads only the TITLE column;
        // the try block closes the cursor, and an empty result gives null.
        try (Cursor row = screen.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void opensTheExpandedListRefreshesItAndGoesUp() throws Exception {
        open();
        // Rows come in playlist order, and the third row's description shows that the expanded
        // entries carry their text.
        assertEquals("Hello", text(row(screen, 0), R.id.row_title));
        assertEquals("Numbers", text(row(screen, 1), R.id.row_title));
        assertEquals("Goodbye", text(row(screen, 2), R.id.row_title));
        assertEquals("A spoken farewell", text(row(screen, 2), R.id.row_description));
        // Opening must already have saved the playlist, both in the manager's status and as a JSON
        // file in the app's files directory.
        assertEquals(PlaylistStatus.SAVED, Audio590282_PlaylistManager.getStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio590282_playlist.json").exists());

        // Refresh expands the item's action view at once and collapses it only after the pump, so
        // the checks on either side of the pump tell the running and finished states apart.
        screen.onOptionsItemSelected(optionsMenu(screen).findItem(R.id.refresh));
        assertTrue(optionsMenu(screen).findItem(R.id.refresh).isActionViewExpanded());
        harness.pump();
        assertFalse(optionsMenu(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Goodbye", text(row(screen, 2), R.id.row_title));

        // Home starts MainActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        open();
        // Tapping the first row starts Hello; its 2000 ms length shows as 0:02 and becomes the
        // seek bar maximum, so seek positions are in milliseconds.
        row(screen, 0).performClick();
        harness.pump();
        assertEquals("Hello", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // While paused, the elapsed time blinks: two half-second idles must leave it with a
        // different visibility.
        harness.click(screen, R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        TextView elapsed = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != elapsed.getVisibility());

        // Resuming must bring the elapsed time back to visible, whatever blink phase it stopped
        // in.
        harness.click(screen, R.id.play);
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        harness.click(screen, R.id.next);
        assertEquals("Numbers", text(screen, R.id.track_title));
        harness.click(screen, R.id.prev);
        assertEquals("Hello", text(screen, R.id.track_title));

        // A user seek to 1000 ms reaches the AudioService and shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        harness.pump();
        assertEquals("0:01", elapsed.getText().toString());
        assertEquals(1000, ((AudioService) harness.service(AudioService.class.getName())).getCurrentPosition());

        // Stop resets the shown time to 0:00 and switches back to the play button.
        harness.menu(screen, R.id.stop);
        assertTrue(((AudioService) harness.service(AudioService.class.getName())).isStopped());
        assertEquals("0:00", elapsed.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsMenuAndSharedPreferences() throws Exception {
        open();
        // Each tap on the repeat indicator advances one step: current song, then all songs, then
        // off, each with a toast, and the repeat-one icon shows on the first step.
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
        // With shuffle on, every row must still start when tapped.
        harness.tapEachRowAndSeeItPlay(screen);
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), toast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), toast());
        // The modes land in the preferences file named after AudioActivity, under PLAYLIST_MODE
        // and REPEAT_MODE, as enum-like strings.
        android.content.SharedPreferences shared = screen.getSharedPreferences("com.SolroRex.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", shared.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", shared.getString("REPEAT_MODE", null));
        // onPrepareOptionsMenu is called by hand, so the toolbar's check marks are rebuilt from
        // the current modes before they are read.
        screen.onPrepareOptionsMenu(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu());
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());

        harness.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), toast());
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), toast());
        // The menu entries write the same preferences as the indicators.
        harness.menu(screen, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", shared.getString("REPEAT_MODE", null));
        harness.menu(screen, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", shared.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesTheCurrentTrackAndTheChosenOne() throws Exception {
        open();
        // Toolbar share uses the playing track, Numbers, while the context entry on row 2 shares
        // that row, so the two texts differ.
        row(screen, 1).performClick();
        harness.pump();
        harness.menu(screen, R.id.share);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Numbers", share.getStringExtra(Intent.EXTRA_TEXT));

        select(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Goodbye", started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTheTagsOfAnAssetTrackAndKeepsThemOverARotation() throws Exception {
        // Tags are registered for the asset before the screen opens, and the info dialog must show
        // them along with the row's own description.
        harness.tags("Audio590282/goodbye.ogg", "Goodbye", "The Speaker", "Farewells", "2024");
        open();
        screen.onContextItemSelected(contextItem(2, R.string.audio_context_menu_track_info));
        // Before the pump the progress dialog is the latest one; after it the info dialog takes
        // its place.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        harness.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Goodbye", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Speaker", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Farewells", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2024", text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals("A spoken farewell", text(info.getWindow().getDecorView(), R.id.description_text));
        // An asset has no stream status, so that field stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // After recreate the field must point at the new activity, since the old one is destroyed.
        controller.recreate();
        screen = controller.get();
        harness.pump();
        // Robolectric's ShadowActivity keeps dialogs out of the platform's managed-dialog state, so the
        // dialog that Android restores after a rotation is shown here from what the new screen kept.
        screen.showDialog(2);
        info = ShadowDialog.getLatestDialog();
        assertEquals("The Speaker", text(info.getWindow().getDecorView(), R.id.artist_text));

        // Rotated while it fetches: the framework prepares the progress dialog again before the list is back.
        screen.onContextItemSelected(contextItem(2, R.string.audio_context_menu_track_info));
        screen = controller.recreate().get();
        screen.showDialog(3);
        harness.pump();
        assertEquals("The Speaker", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void showsAStreamsStatusAndToastsWhenTheFetchFails() throws Exception {
        // The served body is a comma-separated status line whose last field is the song title.
        String page = harness.serve("/7.html", 200, "text/html", "<body>12,1,30,100,9,128,Morning Talk</body>".getBytes("UTF-8"));
        open();
        // The stream keeps the served page's host and port under another path, and the assert
        // below shows that the status still comes from that page.
        item(screen, 0).uri = page.replace("/7.html", "/live");
        item(screen, 0).trackType = AudioItem.TrackType.STREAM;
        select(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // The title shows the row's title, a blank line, then the song taken from the page.
        assertEquals("Hello\n\nMorning Talk", text(info.getWindow().getDecorView(), R.id.title_text));
        String status = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        // The status must carry online, the listener counts and the bitrate from the body; the
        // message argument prints the text if the check fails.
        assertTrue(status, status.contains("online") && status.contains("12 now, 9 unique") && status.contains("128 kbit/s"));
        info.dismiss();

        // Port 0 takes a free port and leaving the try closes the socket, so the stream points at
        // a port with nothing listening and the fetch fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            item(screen, 0).uri = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        }
        select(0, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());

        // Both failures give the same toast, so the reset makes the last check see a new toast
        // rather than the one above.
        ShadowToast.reset();
        // A missing asset path must fail the same way as a dead stream.
        item(screen, 2).uri = "Audio590282/missing.ogg";
        select(2, R.string.audio_context_menu_track_info);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), toast());
    }

    @Test
    public void setsTheRingtoneAfterTheSettingsAndStepsAndTheAlarmAtOnce() throws Exception {
        open();
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings denied, the ringtone entry first asks with a dialog.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(2, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Declining starts nothing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        harness.pump();
        assertNull(started());

        select(2, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        harness.pump();
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The grant is in place before the result comes back, so the screen moves on and asks for
        // external storage next.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage grant is delivered by hand, and only then does Goodbye become the default
        // ringtone.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        harness.pump();
        assertEquals("Goodbye", sound(RingtoneManager.TYPE_RINGTONE));

        // With both grants already held, the alarm is set at once, with no dialog or request.
        select(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Numbers", sound(RingtoneManager.TYPE_ALARM));

        // A device with no phone radio gets no ringtone entry.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(2, R.string.audio_context_menu_ringtone));
    }

    @Test
    public void refusesWithoutPlaylistItemStorageOrForALiveStream() throws Exception {
        // Opened through AppStart instead of the harness, the screen has no playlist, so next
        // answers with the no-playlist toast.
        controller = AppStart.open(Audio590282.class);
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), toast());
        // The first activity is taken down before open() builds a new one through the harness.
        controller.pause().stop().destroy();

        open();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An item built by hand with id 99 in group 4, not taken from a row's menu, must give the
        // could-not-get toast.
        RoboMenuItem gone = new RoboMenuItem(99);
        gone.setGroupId(4);
        screen.onContextItemSelected(gone);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), toast());

        // A stream row is refused as a notification sound, with a toast that names the sound type.
        item(screen, 0).trackType = AudioItem.TrackType.STREAM;
        select(0, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound.", toast());

        // With external storage unmounted the alarm is refused, and the default alarm stays unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Cannot set the alarm sound: no external storage.", toast());
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }
}
