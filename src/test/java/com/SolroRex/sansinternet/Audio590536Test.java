/*
 * Drives the Audio590536 screen under Robolectric through ScreenHarness, one job per test: rows,
 * buttons, options and context menus, dialogs and permission answers are acted on, then views,
 * toasts, started intents, shared preferences and the AudioService state are checked.
 * ScreenHarness.pump is called after each action that starts background work, so results are in
 * place before the assertions. Tests that simulate a rotation call controller.recreate() and
 * reassign screen, so the helpers below act on the new instance. contextItem, grantStorage and
 * infoDialog wrap the context menu, the permission callback and the lookup of the track info
 * dialog.
 */
package com.SolroRex.sansinternet;

import static com.SolroRex.sansinternet.ScreenHarness.contextDialog;
import static com.SolroRex.sansinternet.ScreenHarness.item;
import static com.SolroRex.sansinternet.ScreenHarness.list;
import static com.SolroRex.sansinternet.ScreenHarness.optionsMenu;
import static com.SolroRex.sansinternet.ScreenHarness.pick;
import static com.SolroRex.sansinternet.ScreenHarness.row;
import static com.SolroRex.sansinternet.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio590536 opened from the launcher, each job run through its own controls, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio590536Test {
    private final ScreenHarness harness = new ScreenHarness();
    /**
     * Kept so tests can recreate the activity as a rotation would; after recreate the old screen
     * is gone and screen must be taken again from get().
     */
    private ActivityController<Audio590536> controller;
    private Audio590536 screen;

    @Before
    public void open() throws Exception {
        // Every test starts from this activity; screen is a field rather than a local so a test
        // can swap it after a recreate.
        controller = harness.open(Audio590536.class);
        screen = controller.get();
    }

    @After
    public void close() {
        // The harness is closed after every test, so nothing it opened carries into the next test.
        harness.close();
    }

    @Test
    public void opensTheExpandedListWithRefreshProgressAndGoesUp() throws Exception {
        assertEquals("Sunset", text(row(screen, 0), R.id.row_title));
        assertEquals("Evening Tones", text(row(screen, 0), R.id.row_description));
        assertEquals("Dusk", text(row(screen, 1), R.id.row_title));
        assertEquals("Good Night", text(row(screen, 2), R.id.row_title));
        assertEquals("A spoken good night", text(row(screen, 2), R.id.row_description));
        // The playlist is already written to the app's files directory when the screen opens,
        // before any refresh.
        assertEquals(PlaylistStatus.SAVED, Audio590536_PlaylistManager.getStatus(screen));
        assertTrue(screen.getFileStreamPath("Audio590536_playlist.json").exists());

        // While the reload runs, the refresh item's action view is expanded as progress; pump lets
        // the reload finish, which collapses it.
        optionsMenu(screen).performIdentifierAction(R.id.refresh, 0);
        assertTrue(optionsMenu(screen).findItem(R.id.refresh).isActionViewExpanded());
        harness.pump();
        assertFalse(optionsMenu(screen).findItem(R.id.refresh).isActionViewExpanded());
        // The reload leaves the same three rows in the list.
        assertEquals(3, list(screen).getChildCount());

        // Up navigation both starts MainActivity and finishes this screen.
        ScreenHarness.up(screen);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsPausesBlinksSkipsSeeksAndStops() throws Exception {
        // The service is taken from the harness so its playback state can be checked next to the
        // screen's controls.
        AudioService service = harness.service(AudioService.class.getName());
        row(screen, 0).performClick();
        harness.pump();
        assertTrue(service.isPlaying());
        assertEquals("Sunset", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        harness.click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks, so after 500 ms it is hidden; pressing play makes
        // it visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        harness.click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        harness.click(screen, R.id.next);
        assertEquals("Dusk", text(screen, R.id.track_title));
        harness.click(screen, R.id.prev);
        assertEquals("Sunset", text(screen, R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // setProgress reports fromUser as false, so the listener is called directly with true to
        // act as a drag; 1500 ms is shown as 0:01 because the seconds are whole.
        seekBar.setProgress(1500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        // Stop from the options menu leaves the play button showing, as pause does.
        optionsMenu(screen).performIdentifierAction(R.id.stop, 0);
        harness.pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsIconsMenuAndSharedPreferences() throws Exception {
        // The shuffle toast comes first, then every row is tapped with shuffle on to see that each
        // one still plays.
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        harness.tapEachRowAndSeeItPlay(screen);
        // From the default, repeat steps to the current track, then to all tracks, with a matching
        // icon at each step.
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The menu is rebuilt and the looper idled so its checked items reflect the modes set
        // through the indicators.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());

        optionsMenu(screen).performIdentifierAction(R.id.shuffle_mode_off, 0);
        optionsMenu(screen).performIdentifierAction(R.id.repeat_mode_single, 0);
        // The modes are stored in the preferences file named after AudioActivity, as SEQUENTIAL,
        // ONE_TRACK and OFF.
        android.content.SharedPreferences shared = screen.getSharedPreferences("com.SolroRex.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SEQUENTIAL", shared.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", shared.getString("REPEAT_MODE", null));
        // From ONE_TRACK the indicator goes to all tracks and then to off, which closes the cycle
        // off, one track, all.
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", shared.getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesTheCurrentTrackFromTheMenuAndTheChosenOneFromTheContextMenu() throws Exception {
        // Playing row 2 makes the menu share name the playing track, while the context menu on row
        // 1 shares that row instead.
        row(screen, 2).performClick();
        harness.pump();
        optionsMenu(screen).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Good Night", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(1, "Share");
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Dusk", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndSurvivesARotation() throws Exception {
        // The harness gives the night.ogg asset these title, artist, album and year tags for the
        // fetch to read.
        harness.tags("Audio590536/night.ogg", "Good Night", "Night Voice", "Evening Tones", "2024");
        contextItem(2, "Track info");
        // The progress dialog is the second shown dialog, after the context menu dialog.
        assertEquals("Getting track info\u2026", shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(1)).getMessage().toString());
        View info = infoDialog();
        assertEquals("Good Night", text(info, R.id.title_text));
        assertEquals("Night Voice", text(info, R.id.artist_text));
        assertEquals("Evening Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A spoken good night", text(info, R.id.description_text));
        // The stream status section stays hidden for a file track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        // Robolectric keeps showDialog's dialogs in a map of its own that a recreate neither saves nor restores;
        // the framework shows dialog 2 again after a rotation, as here, from what the screen saved.
        screen = controller.recreate().get();
        // Id 2 is the track info dialog, rebuilt from what the screen saved.
        screen.showDialog(2);
        info = infoDialog();
        assertEquals("Good Night", text(info, R.id.title_text));
        assertEquals("Night Voice", text(info, R.id.artist_text));

        // Rotated while it fetches: the framework prepares the progress dialog again before the list is back.
        harness.pump();
        // No pump after the pick, so the fetch is still running when the screen is recreated and
        // id 3, the progress dialog, is shown again.
        pick(contextDialog(screen, 2), "Track info");
        screen = controller.recreate().get();
        screen.showDialog(3);
        harness.pump();
        // The fetch started on the old screen ends in an info dialog on the new one.
        assertEquals("Night Voice", text(infoDialog(), R.id.artist_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndToastsAFailedFetch() throws Exception {
        AudioItem stream = item(screen, 0);
        stream.trackType = AudioItem.TrackType.STREAM;
        // The status page holds comma fields: 3 listeners now, 1 for online, 7 peak, 100 maximum,
        // 5 unique, 128 kbit/s, then the song title.
        stream.uri = harness.serve("/7.html", 200, "text/html", "<body>3,1,7,100,5,128,Dawn Chorus</body>".getBytes("UTF-8"));
        contextItem(0, "Track info");
        View info = infoDialog();
        String line = System.getProperty("line.separator");
        // A stream's title joins the track name and the song title from the page with a blank line
        // between.
        assertEquals("Sunset" + line + line + "Dawn Chorus", text(info, R.id.title_text));
        assertEquals("Status: online" + line + "Listeners: 3 now, 5 unique" + line + "Peak listeners: 7" + line
                + "Maximum listeners: 100" + line + "Bitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
        // Tag fields such as artist are hidden for a stream.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // Nothing answers on port 1, so the fetch fails and only a toast is shown.
        stream.uri = "http://127.0.0.1:1/stream";
        contextItem(0, "Track info");
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsTheRingtoneAfterTheWriteSettingsAndStorageStepsWithACancelOnce() throws Exception {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With write settings refused, setting a ringtone first asks through a dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(screen).clearNextStartedActivities();
        contextItem(2, "Set as ringtone");
        // Cancelling that dialog starts no settings screen.
        ShadowDialog.getLatestDialog().cancel();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        contextItem(2, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // The positive button opens the write settings screen with request code 50.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once write settings is allowed and the result comes back, the screen goes on to ask for
        // storage with request code 1.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        grantStorage(1);
        harness.pump();
        // After storage is granted and the work is pumped, a default ringtone has been set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the context menu has no ringtone item, so contextItem returns false.
        assertFalse(contextItem(2, "Set as ringtone"));
    }

    @Test
    public void refusesASoundWithoutStorageForALiveStreamAndForATrackItNoLongerHas() throws Exception {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted here but unmounted, so the alarm sound is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(2, "Set as alarm sound");
        assertEquals("Cannot set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 0 is turned into a live stream, which cannot become a notification sound.
        item(screen, 0).trackType = AudioItem.TrackType.STREAM;
        contextItem(0, "Set as notification sound");
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // The storage answer arrives after a rotation, first while the list reloads, then once it is back.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(1, "Set as alarm sound");
        screen = controller.recreate().get();
        // The answer reaches the new screen before its list has reloaded, so there is no playlist
        // to take the track from.
        grantStorage(3);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
        harness.pump();
        contextItem(1, "Set as alarm sound");
        screen = controller.recreate().get();
        harness.pump();
        // Here the list is back before the answer, yet the track chosen on the old screen is still
        // not found.
        grantStorage(3);
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }

    private void grantStorage(int requestCode) {
        // The permission is granted in the shadow application before the callback, so a check the
        // screen makes then agrees with the result passed in.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The view of the track info dialog, which must be the one showing. */
    private View infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The owner check makes sure the dialog belongs to the current screen and not to one lost
        // in a recreate.
        assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == screen);
        // The root of the scroll view is the dialog's whole view tree, so every field can be
        // looked up by id.
        return dialog.findViewById(R.id.scrollview).getRootView();
    }

    /** Long-presses the row and taps the context menu item with that title; false when the menu lacks it. */
    private boolean contextItem(int position, String title) throws Exception {
        if (pick(contextDialog(screen, position), title)) {
            harness.pump();
            return true;
        }
        // The context dialog is dismissed when the item is missing, so it is not left open as the
        // latest dialog for later lookups.
        ShadowDialog.getLatestDialog().dismiss();
        return false;
    }

}
