/*
 * Drives the Audio590528 screen under Robolectric through a shared ScreenHarness. Each test calls
 * open(), which keeps the controller and activity in fields that the helpers and later steps
 * reuse. The test then acts on rows, buttons, menus and dialogs, and checks the playlist, the
 * AudioService player, toasts, the mode preferences, started intents and the system sound
 * settings. Work the screen hands off is settled by pumping the harness or idling the main looper
 * before the assertions run, and the harness is closed after each test.
 */
package com.SolroRex.sansinternet;

import static com.SolroRex.sansinternet.ScreenHarness.contextDialog;
import static com.SolroRex.sansinternet.ScreenHarness.item;
import static com.SolroRex.sansinternet.ScreenHarness.list;
import static com.SolroRex.sansinternet.ScreenHarness.optionsMenu;
import static com.SolroRex.sansinternet.ScreenHarness.pick;
import static com.SolroRex.sansinternet.ScreenHarness.row;
import static com.SolroRex.sansinternet.ScreenHarness.sharedText;
import static com.SolroRex.sansinternet.ScreenHarness.text;
import static com.SolroRex.sansinternet.ScreenHarness.titles;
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
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio590528's jobs, each run from the launcher through the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class Audio590528Test {
    /**
     * One harness per test instance; it opens the screen, serves HTTP content for stream and file
     * rows, seeds tags, and exposes the service and application that the assertions use.
     */
    private final ScreenHarness harness = new ScreenHarness();
    /**
     * Set by open(). Tests that recreate the activity take screen from the controller again,
     * because recreation replaces the activity instance.
     */
    private ActivityController<Audio590528> controller;
    private Audio590528 screen;

    @After
    public void close() {
        // Runs after every test, including failed ones, because it is an @After method.
        harness.close();
    }

    private void open() throws Exception {
        controller = harness.open(Audio590528.class);
        screen = controller.get();
    }

    /** Long-presses row and taps its context menu entry with the text of string resource entry. */
    private void contextItem(int row, int entry) {
        // The boolean that pick returns is ignored here, so an absent entry does not fail at this
        // step. The pick helper in Audio590534Test asserts on that result instead.
        pick(contextDialog(screen, row), screen.getString(entry));
    }

    /** Taps a button of the confirm dialog on top. */
    private void answer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles the main looper so the click handler, and anything it posts, runs before the
        // caller checks started activities or settings.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field yields null, so assertNull can check that the dialog does not show a
        // field at all, rather than showing it empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensTheExpandedPlaylistRefreshesItAndGoesUp() throws Exception {
        open();
        // Three rows are drawn. Row 2's title and description are read from the row views as
        // shown, not from the item.
        assertEquals(3, list(screen).getChildCount());
        assertEquals("Small Bell", item(screen, 0).title);
        assertEquals("Bell Name", ((TextView) list(screen).getChildAt(2).findViewById(R.id.row_title)).getText());
        assertEquals("The word bells, spoken", ((TextView) list(screen).getChildAt(2).findViewById(R.id.row_description)).getText());
        // Loading also writes the playlist to Audio590528_playlist.json in the app's files
        // directory.
        assertTrue(new File(screen.getFilesDir(), "Audio590528_playlist.json").exists());

        // Refresh keeps its action view expanded while the reload runs and collapses it once the
        // harness is pumped. The reload gives the same three items.
        optionsMenu(screen).performIdentifierAction(R.id.refresh, 0);
        assertTrue(optionsMenu(screen).findItem(R.id.refresh).isActionViewExpanded());
        harness.pump();
        assertFalse(optionsMenu(screen).findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, list(screen).getAdapter().getItemCount());

        // Up starts MainActivity and finishes this screen.
        ScreenHarness.up(screen);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        open();
        AudioService player = harness.service(AudioService.class.getName());
        // Tapping row 0 plays Small Bell. Its length of 2000 ms shows as 0:02 and becomes the seek
        // bar maximum.
        row(screen, 0).performClick();
        harness.pump();
        assertTrue(player.isPlaying());
        assertEquals("Small Bell", text(screen, R.id.track_title));
        assertEquals("0:02", text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());

        harness.click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current-time label is toggled. After 500 ms of looper time it is
        // invisible, and pressing play makes it visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        harness.click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next moves to row 1 (Big Bell), and prev goes back to row 0, which is checked on the
        // player itself rather than on the screen.
        harness.click(screen, R.id.next);
        assertEquals("Big Bell", text(screen, R.id.track_title));
        harness.click(screen, R.id.prev);
        assertEquals("Small Bell", player.getCurrentItem().title);

        // A user-made progress of 1500 seeks the player to 1500 ms. The label shows 0:01, so only
        // whole seconds are displayed.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        harness.pump();
        assertEquals(1500, player.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        // The stop menu item stops the service and clears the track title to an empty string.
        harness.menu(screen, R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void syncsTheCacheIndexWithItsFilesAndThePlayerWhenTheScreenComesBack() throws Exception {
        open();
        row(screen, 0).performClick();
        harness.pump();
        // Makes a connected Wi-Fi network the active one before the screen comes back.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // The cache index named audio_cache.dat is reached through AudioCacheService. Rows 1 and 2
        // are both marked DOWNLOADED with generated file names, but only row 1's file is created
        // on disk.
        AudioCacheMap index = AudioCacheService.getCache("audio_cache.dat");
        String kept = item(screen, 1).uri;
        String gone = item(screen, 2).uri;
        for (String uri : new String[] {kept, gone}) {
            index.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            index.setFileName(uri, index.makeFileName(uri));
        }
        File file = new File(index.getPath(kept));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

        // Stopping and restarting the activity makes the index match the player and the files. The
        // playing row becomes PLAYING, the entry whose file exists is retained, and the entry
        // without a file falls back to NONE.
        controller.stop().restart();
        harness.pump();
        assertEquals(CacheItem.CacheState.PLAYING, index.getStatus(item(screen, 0).uri));
        assertTrue(index.getItem(kept).retained);
        assertEquals(CacheItem.CacheState.NONE, index.getStatus(gone));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptForTheOtherScreens() throws Exception {
        open();
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        harness.tapEachRowAndSeeItPlay(screen);
        // Repeat cycles from off to one track, then all tracks, then off again, with a toast at
        // each step. The indicator switches between the repeat-one and repeat drawables.
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // onPrepareOptionsMenu is called directly so the menu's check marks are read after the
        // modes were changed through the indicators.
        screen.onPrepareOptionsMenu(optionsMenu(screen));
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());
        harness.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        harness.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // Modes picked from the menu are stored under REPEAT_MODE and PLAYLIST_MODE in a
        // preferences file named after AudioActivity, not after this screen.
        harness.menu(screen, R.id.repeat_mode_single);
        harness.menu(screen, R.id.shuffle_mode_on);
        android.content.SharedPreferences modes = screen.getSharedPreferences("com.SolroRex.sansinternet.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        screen.onPrepareOptionsMenu(optionsMenu(screen));
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesTheCurrentTrackAndTheChosenOne() throws Exception {
        open();
        // The share menu item sends the playing track (row 2). The context menu's share sends the
        // long-pressed row (row 1).
        row(screen, 2).performClick();
        harness.pump();
        harness.menu(screen, R.id.share);
        assertEquals("Listening to Bell Name", sharedText(screen));
        contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Big Bell", sharedText(screen));
    }

    @Test
    public void showsTheTagsOfAnAssetAndKeepsTheDialogOnRotation() throws Exception {
        open();
        // Seeds title, artist, album and year for the asset behind row 2, so the info dialog has
        // tags to show.
        harness.tags("Audio590528/bell_name.ogg", "Bell Name", "A Voice", "Spoken Bells", "2024");
        // A progress dialog is up while the tags are fetched. After pumping, the info dialog takes
        // its place and shows the description from the playlist entry.
        contextItem(2, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        harness.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Bell Name", dialogText(info, R.id.title_text));
        assertEquals("A Voice", dialogText(info, R.id.artist_text));
        assertEquals("Spoken Bells", dialogText(info, R.id.album_text));
        assertEquals("2024", dialogText(info, R.id.year_text));
        assertEquals("The word bells, spoken", dialogText(info, R.id.description_text));

        // Recreating the activity, as a rotation does, must bring the info dialog back still
        // showing with the same tags.
        screen = controller.recreate().get();
        harness.pump();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("A Voice", dialogText(info, R.id.artist_text));

        // Rotated while it fetches: the framework prepares the progress dialog again before the list is back.
        contextItem(2, R.string.audio_context_menu_track_info);
        // A fetch started before recreation still delivers its tags to the dialog of the recreated
        // screen.
        screen = controller.recreate().get();
        screen.showDialog(3);
        harness.pump();
        assertEquals("A Voice", dialogText(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void showsAFileAndALiveStreamWithoutTagsAndToastsAFailedFetch() throws Exception {
        open();
        // Row 1 becomes a FILE row served over HTTP. Its artist comes from metadata registered for
        // that URL through the MediaMetadataRetriever shadow.
        item(screen, 1).trackType = AudioItem.TrackType.FILE;
        item(screen, 1).uri = harness.serve("/big_bell.ogg", 200, "audio/ogg", new byte[0]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(screen, 1).uri), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Big Ringer");
        contextItem(1, R.string.audio_context_menu_track_info);
        harness.pump();
        assertEquals("Big Ringer", dialogText(ShadowDialog.getLatestDialog(), R.id.artist_text));
        // Robolectric prepares a managed dialog only when it creates it, so the next showing needs a new one.
        screen.removeDialog(2);

        // Row 0 becomes a STREAM row pointing at a page of comma-separated values. Its dialog
        // shows the playlist title and hides both the artist and status fields.
        item(screen, 0).trackType = AudioItem.TrackType.STREAM;
        item(screen, 0).uri = harness.serve("/7.html", 200, "text/html", "<body>3,1,5,100,4,128,Chime Hour</body>".getBytes("UTF-8"));
        contextItem(0, R.string.audio_context_menu_track_info);
        harness.pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Small Bell", dialogText(info, R.id.title_text));
        assertNull(dialogText(info, R.id.artist_text));
        assertNull(dialogText(info, R.id.shoutcast_text));

        // A path with no asset behind it makes the fetch fail. A toast reports the failure, and no
        // info dialog replaces the progress dialog.
        item(screen, 2).uri = "Audio590528/missing.ogg";
        contextItem(2, R.string.audio_context_menu_track_info);
        harness.pump();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void setsTheNotificationSoundAfterTheWriteSettingsAndStorageSteps() throws Exception {
        open();
        // Takes the launcher's start off the queue, so the later checks see only what the sound
        // job starts.
        shadowOf(screen).getNextStartedActivityForResult(); // the launcher's start of this screen
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
        // With WRITE_SETTINGS denied, choosing the notification sound first asks for confirmation.
        // Answering negative starts nothing.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextItem(0, R.string.audio_context_menu_notification_sound);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        contextItem(0, R.string.audio_context_menu_notification_sound);
        // Answering positive opens the settings screen for this package. Returning RESULT_OK after
        // the op is allowed leads to a storage permission request with request code 2.
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("package:com.SolroRex.sansinternet", settings.intent.getDataString());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, storage.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage finishes the job: the notification sound is set while the ringtone
        // stays unset.
        screen.onRequestPermissionsResult(2, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        harness.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void offersAndSetsTheRingtoneOnlyWithAPhoneRadio() throws Exception {
        open();
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The ringtone entry is offered only while the telephony shadow reports a phone type. With
        // PHONE_TYPE_NONE it is left out.
        assertTrue(titles(contextDialog(screen, 0)).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(titles(contextDialog(screen, 0)).contains(screen.getString(R.string.audio_context_menu_ringtone)));
        // Calling the ringtone action directly on row 0 is still refused on a device without a
        // phone radio, and a toast says so.
        screen.onContextItemSelected(contextAction(1, 0));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    }

    /** A context menu entry as onCreateContextMenu adds it: the action as group, the row as id. */
    private static RoboMenuItem contextAction(int action, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(action);
        return item;
    }

    @Test
    public void refusesWithoutPlaylistStorageOrRowAndForALiveStream() throws Exception {
        // Opened through AppStart instead of the harness, the screen has no playlist yet, so Next
        // toasts error_no_playlist. The controller is torn down here because the harness did not
        // open it.
        ActivityController<Audio590528> empty = AppStart.open(Audio590528.class);
        empty.get().findViewById(R.id.next).performClick();
        assertEquals(empty.get().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        empty.pause().stop().destroy();

        open();
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is granted but the media is removed, so the alarm sound is refused
        // with a message that names the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Cannot set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 99 is past the three-item list, so the selected item cannot be found.
        screen.onContextItemSelected(contextAction(2, 99));
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // A STREAM row cannot become the notification sound. Even after pumping, no notification
        // sound has been set.
        item(screen, 1).trackType = AudioItem.TrackType.STREAM;
        contextItem(1, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        harness.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }
}
