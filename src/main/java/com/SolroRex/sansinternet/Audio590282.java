/*
 * Runs a playlist screen for audio tracks. It lists the items in a RecyclerView, sends play, pause
 * and stop commands to the bound AudioService, and follows each track's download and cache state
 * through the bound AudioCacheService. The playlist is either built straight from resource arrays
 * or arrives by local broadcast from Audio590282_PlaylistManager after a load or expand request.
 * Each arrival is reconciled with the service's list in syncServicePlaylist. onStart binds both
 * services and registers the receivers, and onStop undoes that, so the service and receiver fields
 * hold live objects only between the two calls. Row context menus set a track as a system sound
 * after permission steps, share it, or open a track info dialog that background tasks fill in.
 */
package com.SolroRex.sansinternet;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player controls and as the adapter's row-click and
 * context-menu listener. Rows report their adapter position, and that position is used as an index
 * into playlist.
 */
public class Audio590282 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Navigation
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it, with the string "material", whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it with AppNames.getDefaultNameKey. The share actions use it
     * to name the app when no track label can be built.
     */
    int appNameKey = -1;

    // Sound code of a pending request (also used as the permission request code)
    private int permissionRequestCode = -1;

    // Track whose sound is to be set
    private int pendingTrackIndex = -1;

    /**
     * Dominant swatch color taken in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even while the title view is absent. It is
     * saved and restored across recreation and compared with the no_track string to decide whether
     * a title may be replaced.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new showToast message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting value only; applyTheme replaces it in onCreate and again whenever a toolbar swatch
     * arrives. Active controls such as play, pause and the time texts use it.
     */
    private int highlightColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyTheme derives it
     * from the toolbar theme's inactive color.
     */
    private int iconTintColor = 0xdfffffff;


    // DATA

    private Playlist playlist;

    /**
     * Obtained in onCreate. The three receivers are registered with it in onStart and removed in
     * onStop, so they only hear this process's local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null exactly while registered: onStart creates and registers each receiver if it is
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested turns true as soon as
     * bindService is called, so a second bind is not issued while the first connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Null until the first onServiceConnected and reset to null in onDestroy. Nearly every
     * playback path checks it, because commands are sent as intents built from its action names
     * and class.
     */
    private AudioService audioService;
    /**
     * Holds the result of bindService and is set again on connection, so onStop unbinds only when
     * a binding was actually made.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Started when the cache service connects and cancelled in onStop, so a run never continues
     * after the screen stops.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheListener cacheBinding;
    /**
     * Cleared in onCreate. When true, track 0 plays once the service is bound and a playlist
     * exists; it is cleared after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Index read from the launching intent's "AutoPlayTrack" extra; -1 means no auto-play. It wins
     * over pendingAutoPlay and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationIndex = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the row context menu
     * and the share action in the toolbar; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the paused-time blink; the blinker runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built with no looper argument during field setup, so it posts to the thread that created the
     * activity. Track info callbacks use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    // UI - VIEWS

    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState stores it while the dialog
     * shows, onCreate restores it, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * Created in onCreate; refreshPlaylistView installs the adapter and restores the saved row
     * position through the layout manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cached lookup of the seek bar. It is cleared in onStop and found again by refreshPlaybackUi,
     * which always re-queries it.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // UI - MENU

    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu sees the flag and expands the refresh item once it is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is only set when the playlist is expandable,
     * and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a list that must be loaded or expanded through the
     * playlist manager. It decides whether onRestart and onStop talk to that manager.
     */
    private boolean playlistExpandable;
    /**
     * True while the finished track info dialog is meant to be visible. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track info dialog. They are saved and restored through the instance
     * state, so a rotation redraws the same content without fetching it again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved in the instance state, so a recreated activity
     * counts the request as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch. Clearing it to null makes the live-stream listener's cancelled() report
     * true.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because the info listener can write it from the fetch task while isNewHtml reads it
     * on the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate; a key's text must stay
     * the same in both places for a restore to work.
     */
    private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // URL for which no shoutcast metadata could be fetched.
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_PLAYER_STATUS_TEXT = "StatusText";
    /**
     * File name passed to the playlist manager for both the LOAD and SAVE requests, so loads read
     * back what saves wrote.
     */
    private static final String PLAYLIST_FILE = "Audio590282_playlist.json";
    /**
     * Key given to every PlaylistExpander built here.
     */
    private static final String AUDIO_PLAYLIST_ID = "Audio590282/playlist_1028815_503402_590282";
    /**
     * Request codes for sound setting. Code 1 selects the ringtone, 2 the notification sound and 3
     * the alarm sound, both in setSoundWithPermission and in onRequestPermissionsResult.
     */
    private static final int PERMISSION_DATA_STORAGE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;
    /**
     * Context menu group ids choose the action, while each item's id carries the row position (see
     * onCreateContextMenu).
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_ONLINE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;
    /**
     * Request code for the system write-settings screen, kept apart from codes 1 to 3 so
     * onActivityResult can tell it from a permission request.
     */
    private static final int PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs: LOADING shows a spinner while info is fetched, and DONE shows
     * the result.
     */
    static final int DIALOG_TRACK_INFO_DONE = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * One connection object per service, so that onStop can unbind the same instance that onStart
     * bound.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection();
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection();

    /**
     * Each tick flips the current-time text between visible and invisible while playback is
     * paused. stopBlinking leaves it visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the elapsed time. It reposts itself
     * only while the service is playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the elapsed text falls back
                    // to "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String positionString = formatTimeOf(currentPosition);
                        setCurrentTimeText(positionString);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns a label like "{Title} ({Artist}, {Album}, {Year}) {Url}" for the item,
     * wrapped in the "listening to" text.
     */
    private String buildTrackLabel(AudioItem item) {
        // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)". A
        // URL follows after a space when hasUrl() is true. Without a title, only the URL is used;
        // with neither, the label is empty and the caller names the app.
        String label = "";

        // A null item yields an empty label, and an empty label returns an empty string rather
        // than a formatted "listening to" text.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                label = title;

                // comma records whether a part has been written, so separators go only between
                // present parts. For example, album "Best" alone gives "Song (Best)".
                if (hasArtist || hasAlbum || hasYear) {
                    boolean comma = false;
                    label = label + " (";
                    if (hasArtist) {
                        label = label + artist;
                        comma = true;
                    }
                    if (hasAlbum) {
                        if (comma) {
                            label = label + ", ";
                        }
                        label = label + album;
                        comma = true;
                    }
                    if (hasYear) {
                        if (comma) {
                            label = label + ", ";
                        }
                        label = label + year;
                    }
                    label = label + ")";
                }

                // Url
                if (item.hasUrl()) {
                    // The space is added only when something precedes the URL.
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label = label + item.uri;
                }
            } else {
                // No title, so use the url if there is one.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Asks for permission to write to external storage when needed before setting the selected audio track as the
     * specified type of system sound.
     *
     * @param soundType   the type of sound
     * @param trackNumber the track number (adapter position) of the track to set
     */
    private void setSoundWithPermission(int soundType, int trackNumber) {
        // The request is stored in fields because the answer arrives later, in a dialog callback,
        // onRequestPermissionsResult or onActivityResult, and each of those needs both the sound
        // type and the track.
        permissionRequestCode = soundType;
        pendingTrackIndex = trackNumber;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale, a confirm dialog comes first. Its OK button sends
            // the request with the stored code; cancel or back clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads permissionRequestCode when OK is tapped, not when
                                        // the dialog is built.
                                        ActivityCompat.requestPermissions(Audio590282.this,
                                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                          permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clear the pending request values.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(message, listener, onCancelListener);
                return;
            } else {
                // Without a rationale the request goes out at once. The pending fields stay set,
                // because onRequestPermissionsResult reads pendingTrackIndex and then clears both.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  soundType);
            }
        } else {
            // Permission is already held, so the code maps straight to a RingtoneManager type; any
            // other code does nothing.
            switch (soundType) {
                case PERMISSION_DATA_STORAGE:
                    setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION_SOUND:
                    setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM_SOUND:
                    setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared here only on the granted path. The request paths leave clearing to their
            // callbacks.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILE with the given maximum age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver turns the second one into an expand request.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.SolroRex.sansinternet.Audio590282.PlaylistManager.action.LOAD", null, this,
                Audio590282_PlaylistManager.class);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends the fetch right away, so cancelled() reports true and the item is dropped from saved
     * state. The dialog work is posted to the handler, because listeners may call this from the
     * fetch task's thread.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
        endTrackInfoFetch();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    String shoutcastString;
                    // Compared by reference with ShoutcastInfo.empty(), so only that shared
                    // instance or null counts as "no stream metadata".
                    if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
                        shoutcastString = "";
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // With stream data the title gains the current song after a blank line.
                        // For example, item "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune".
                        trackInfoTitle = (shoutcast.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + shoutcast.getSongTitle()) : item.title);
                        // A nonzero status counts as online. The remaining lines format listener
                        // counts and bitrate through string resources, one per line.
                        shoutcastString = (shoutcast.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    }
                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are emptied on this path, so onPrepareDialog hides
                    // those three rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_DONE);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and applies the highlight color. Sequential, and any
     * other value, resets the drawable and applies the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        switch (shuffleMode) {
            case SHUFFLE:
                indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the local list, to the service's list and to the indicator, then stores
     * it under "PLAYLIST_MODE", where getShuffleMode reads it back. A null or empty message skips
     * the toast, which the options menu relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Set playlist here in case service is not running
        if (playlist != null) {
            // Setting the field does not reorder the list; only shuffle() does, after which the
            // adapter must redraw to show the new order.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The service's list is updated separately, because it may be a different object from the
        // local one.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only if it does not already share the local list's
            // order, so a list that was just shuffled locally is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so the mode is stored before the toast shows and
                // before any later getShuffleMode call.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both with
     * the highlight tint. OFF keeps the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        switch (repeatMode) {
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Pushes the mode to the service and to the local list, updates the icon and stores the mode
     * under "REPEAT_MODE" for getRepeatMode. Menu callers pass a null message to stay silent,
     * while the indicator button passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when the service is playing this screen's list. Otherwise play is shown,
     * so a track from another list never presents a pause button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the bound cache service to map the track's url to its cached file. A null or empty url
     * counts as not cached.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Returns false for a null URL and for the URL last recorded as having no stream metadata.
     * This lets the info dialog skip a fetch that is known to find nothing.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private String formatTimeOf(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. onActivityResult checks the outcome and retries through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int soundType, int trackNumber) {
        permissionRequestCode = soundType;
        pendingTrackIndex = trackNumber;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI names this app's package, so the settings screen opens on
                        // its own entry.
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.SolroRex.sansinternet"));
                        // The result is handled in onActivityResult().
                        startActivityForResult(writeSettingsIntent, PERMISSION_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear the pending request values.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Dismissing without a choice drops the pending request, just like the negative button.
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogClickListener, onCancelListener);
    }

    /**
     * Hands the loaded playlist to the service, carrying over the current track and playback state
     * when the service is playing a matching list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetSharedState();
                // An identical list needs no index mapping, but it still picks up the service's
                // playback state below.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A different playlist leaves the service alone, and the early return also
                    // skips handing the list over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the loaded list,
                    // first by item and then by URI. For example, a track the service plays at
                    // index 3 that now sits at 5 in the loaded list gets index 5.
                    if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look up the service's current item in the loaded playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = loadedPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Leaves the loaded list's own current index unchanged when no match was
                    // found.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied, so the rows show the right playing or
                // paused marker.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always receives the loaded list here, unless the early return above ran.
            // startPosition is reset so the new list starts from the beginning.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created lazily with empty text; setText then replaces the text on each
            // call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means "derive the highlight from the toolbar_theme attribute". Any other value is used as
     * the highlight directly. When the attribute resolves to 0, highlightColor keeps its previous
     * value.
     */
    private void applyTheme(int toolbarHighlightColor) {
        if (toolbarHighlightColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            highlightColor = toolbarHighlightColor;
        }
        // iconTintColor starts as the highlight and is then replaced by the theme's inactive color
        // when a toolbar theme exists.
        iconTintColor = highlightColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), highlightColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(highlightColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(highlightColor);
        }
        ImageView previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(highlightColor);
        }
    }

    private void setAsSound(int trackNumber, int type) {
        // Each check below ends with a long toast and a return. Only when storage is mounted, a
        // playlist exists, the index is valid, the item is not a live stream, and a ringtone
        // request has telephony does the work go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null);
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a device that hasTelephony() reports as a phone; notification
                    // and alarm sounds do not.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the RingtoneManager type travel as extras.
                    // The outcome comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Play the selected track. This only issues a command to the service and
     * expects it to do the work. The response will be events broadcast
     * from the service that will update the UI.
     *
     * @param trackNumber the track index to play
     */
    private void playTrack(int trackNumber) {
        // The local index is set first, so the list handed to the service below already points at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        // The item is looked up through the adapter. If no item is found there, or the service is
        // not bound yet, nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackNumber) : null);
        // The service receives this screen's list, restarts from position 0 with play-on-load off,
        // and gets a play intent carrying the track index.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as stale and
            // fill in the service's now-playing text.
            trackTitleView = null;
            // If the binding was lost, a rebind is requested and onServiceConnected refreshes the
            // UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Service is active. Update UI here.
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventTag() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. setAsSound only passes those three.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so the text is still saved in
        // instance state and used in later no_track comparisons.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
     * both hide the refresh spinner that starts here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.SolroRex.sansinternet.Audio590282.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio590282_PlaylistManager.class);
        // A list carrying only the key, modes and id is registered as the manager's current
        // playlist before the EXPAND intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = AUDIO_PLAYLIST_ID;
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio590282_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource array ids are sent instead of their contents, and the manager reads the arrays
        // itself.
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590282_track_files);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590282_track_titles);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590282_track_descriptions);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590282_track_types);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshIcon();
    }

    /**
     * The adapter is created once; later calls only swap its playlist. The row position saved by
     * savePlaybackState under "listIndex" is then restored, starting at row 0 when none was saved.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590282));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the file behind getPrefs that
        // holds shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play is attempted only once both the playlist and the service exist; otherwise
        // onServiceConnected handles it.
        if (playlist != null && audioService != null) {
            boolean isPlayingList;
            // An auto-play index from the launching intent plays only if the service is stopped,
            // or paused on a different list. It is cleared either way.
            if (autoPlayTrack >= 0) {
                isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isPlayingList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Named file shared under "com.SolroRex.sansinternet.AudioActivity". It holds the
     * PLAYLIST_MODE and REPEAT_MODE strings.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.SolroRex.sansinternet.AudioActivity", Context.MODE_PRIVATE);
    }

    // Reads the saved repeat mode, falling back to the playlist or the service.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf never returns null, so the fallback below runs only when getPrefs returns
            // null. A stored name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Reads the saved shuffle mode, falling back to the playlist or the service.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As in getRepeatMode, the playlist and service fallbacks are reached only without
            // preferences, and SEQUENTIAL is the default when no mode is stored.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index. Nothing is written when the layout manager does not
     * exist.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this screen's.
     * Service events and the play/pause state are filtered through it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older versions writing system settings
     * needs no special grant, so the result is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without a menu item the request
     * is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshIcon() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Moves the bar to 0 and sets the elapsed text to "0:00"; the total time is left as it was.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the deferred request, so a later onCreateOptionsMenu does not restart the
     * spinner.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Always queried again, because onStop clears the cached reference and the layout can
        // change between calls.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The active branch runs only when the service is playing this list. Any other state
        // disables the bar, resets both times, shows no_track, stops the blink and redraws the
        // rows.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view was dropped (as playTrack does), when
                // no text is known, or when it still reads no_track. Otherwise an error message or
                // other shown text stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String positionString = formatTimeOf(currentPosition);
                    setCurrentTimeText(positionString);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    String durationString = formatTimeOf(totalDuration);
                    setTotalTimeText(durationString);
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-a-second progress loop only while playing; progressUpdater keeps
                // it going from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each refresh. It reacts only to user drags, and it
            // seeks only if the service is still on this list; otherwise it moves just the elapsed
            // text.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTimeOf(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current list as the manager's current playlist and asks it to write
     * PLAYLIST_FILE. The resulting PLAYLIST_SAVED broadcast causes no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.SolroRex.sansinternet.Audio590282.PlaylistManager.action.SAVE", null, this,
                Audio590282_PlaylistManager.class);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio590282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs the time view to be known. Afterwards the text is set visible, so a stop in the
     * blink's hidden phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the stored modes, so the icons follow preferences rather than whichever list is
     * loaded.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventTag();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id is the action;
     * onContextItemSelected reads both back. The track info entry appears only when the item
     * exists, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio590282_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by navigationHelper with the string "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write system settings screen: retry the pending request.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // The retry needs both pending values. setSoundWithPermission then still checks
                // the storage permission before setting the sound.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Write access was not granted, so the pending request is dropped.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this screen's list to the service and plays its current index, or 0 without a
        // playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventTag();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this list, the service moves to the previous track. Otherwise
            // only the local selection moves and the rows redraw, with no playback.
            if (isPlayingPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE according to the stored mode, with
            // a toast each time.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatModeOld = getRepeatMode();
            switch (repeatModeOld) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles the track context menu.
     *
     * @param item context menu item
     * @return true if the context menu item was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the row position passed in by onCreateContextMenu.
        int id = item.getItemId();
        // The menu item id carries the adapter position (see onCreateContextMenu()), and the group
        // picks the action. An id of -1 goes to the superclass.
        if (id != -1) {
            int group = item.getGroupId();
            // Track info is handled in the else branch further down. All other groups dispatch
            // here.
            if (group != GROUP_TRACK_INFO) {
                switch (group) {
                    case GROUP_RINGTONE:
                        if (ringtoneEnabled) {
                            // Write-settings access is checked first. Without it the user is sent
                            // to the settings screen, and onActivityResult later resumes with
                            // setSoundWithPermission.
                            if (canWriteSettings()) {
                                setSoundWithPermission(PERMISSION_DATA_STORAGE, id);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_DATA_STORAGE, id);
                            }
                            return true;
                        }
                        // A disabled group breaks out of the switch and still reaches the final
                        // return true.
                        break;

                    case GROUP_NOTIFICATION_SOUND:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(PERMISSION_NOTIFICATION_SOUND, id);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SOUND, id);
                            }
                            return true;
                        }
                        break;

                    case GROUP_ALARM_SOUND:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(PERMISSION_ALARM_SOUND, id);
                            } else {
                                requestWriteSettingsPermission(PERMISSION_ALARM_SOUND, id);
                            }
                            return true;
                        }
                        break;

                    case GROUP_SHARE_TRACK:
                        if (shareEnabled) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String label = buildTrackLabel(audioItem);
                                    // An empty label falls back to "listening to" with the app
                                    // name from appNameKey.
                                    String text = label.length() == 0
                                            ? getString(R.string.listening_to, AppNames.getName(this, appNameKey)) : label;
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;

                    case GROUP_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.next(). Android matches PendingIntents by intent
                                // and request code, not by extras. With flags 0, a shared code
                                // would hand back an earlier PendingIntent that still carries
                                // another track's extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                // The play intent targets AudioService directly with the track
                                // index and player type 0. The playlist id and manager prefix let
                                // the service find the list when it starts from the download.
                                Intent intent = new Intent("com.SolroRex.sansinternet.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", id);
                                intent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio590282_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.SolroRex.sansinternet.extra.TITLE", title);
                                }

                                // Lets the service reload the playlist if it was restarted.
                                Intent loadIntent = Audio590282_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                                // Uses its own IdGenerator request code, so this PendingIntent
                                // does not collide with the play PendingIntent below.
                                intent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                                if (playIntent != null) {
                                    if (cacheService != null) {
                                        // The PendingIntent will be sent by the caching service.
                                        cacheService.startDownload(audioItem.uri, false, true, playIntent);
                                    } else {
                                        // Without a bound cache service the download starts by
                                        // intent, with AUTOPLAY set and the play PendingIntent
                                        // attached.
                                        Intent cacheIntent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventTag();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                // Reached only when no PendingIntent was created. The item still
                                // counts as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;

                    // Downloads without playing, through the bound service when present or by a
                    // DOWNLOAD intent with AUTOPLAY false.
                    case GROUP_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; without it the group falls out of
                    // the switch.
                    case GROUP_CANCEL_DOWNLOAD:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;

                    case GROUP_PLAY:
                    case GROUP_PLAY_ONLINE:
                        playTrack(id);
                        getEventTag();
                        getActivityTitleForAnalytics();
                        return true;

                    // Pause and stop act only when the service is on this list and the position is
                    // valid. They first reset the start position and turn play-on-load off.
                    case GROUP_PAUSE:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnLoad(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;

                    case GROUP_STOP:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setPlayOnLoad(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;

                    case GROUP_RESET:
                        if (audioService != null && playlist != null) {
                            boolean found = false;
                            // On the playing list the track is also sought to 0. In both branches
                            // the cached size for the item's URI is set to 0 when the cache
                            // service is bound.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(id)) {
                                audioService.startPosition = 0;
                                audioService.setPlayOnLoad(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setSize(playlist.getItemUri(id), 0);
                                }
                                found = true;
                            } else if (cacheService != null) {
                                cacheService.setSize(playlist.getItemUri(id), 0);
                                found = true;
                            }
                            // Redraws the rows so the reset shows. Without an adapter the method
                            // still returns true after the switch.
                            if (found) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    // Deletes the cached file through the bound service, or otherwise by a DELETE
                    // intent.
                    case GROUP_DELETE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        break;

                    // Only groups this class does not know are handed to the superclass.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(id);
                if (selectedItem != null) {
                    selectedItem.trackType.isLiveStream();
                    // The item is stored first, because onPrepareDialog for the loading dialog
                    // reads pendingTrackInfoItem to start the fetch.
                    pendingTrackInfoItem = selectedItem;
                    showDialog(DIALOG_TRACK_INFO_LOADING);
                }
            }
            // Reached after every break in the switch as well, so a known group whose action did
            // not run still reports the item as handled.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before any receiver registration, which happens in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio590282_activity_title);
        // The controls are inflated from a ViewStub. NO_ID keeps the inflated root's own id
        // instead of replacing it with the stub's id.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The recycler must be in the layout, because it is dereferenced without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameKey == -1) {
            appNameKey = AppNames.getDefaultNameKey(this);
        }
        boolean trackInfoPending;
        // Restores the dialog and status state. A saved pending item also marks the info request
        // as pending, which affects the playlist load age below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING, false);
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_PLAYER_STATUS_TEXT);
            // A saved status text is shown right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY, false);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION, false);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE, false);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; auto-play from the intent uses autoPlayTrack instead.
        pendingAutoPlay = false;

        // When the manager is idle, the list is either loaded through it (the expandable case) or
        // built here from the resource arrays. When it is busy, its result will arrive by
        // broadcast.
        if (!Audio590282_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590282_track_types, R.array.Audio590282_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of 24 hours (86,400,000 ms) normally, but 0 while the info dialog is
                // showing or pending.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoPending ? (long) (1000 * 60 * 60 * 24) : 0);
                loadPlaylistFile(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = AUDIO_PLAYLIST_ID;
                Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio590282_track_files,
                        R.array.Audio590282_track_titles, R.array.Audio590282_track_descriptions,
                        R.array.Audio590282_track_types);
                tracks.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio590282_track_types, R.array.Audio590282_track_files);
            }
            // Shows the spinner again if an expansion is still running.
            if (Audio590282_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }
        // -1 derives the highlight from the toolbar theme until a swatch arrives.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            case DIALOG_TRACK_INFO_DONE:
                // Show metadata for the item
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so onPrepareDialog
                                // and onSaveInstanceState stop treating the dialog as visible.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // The spinner stays up until showTrackInfo or a cancel removes it.
            case DIALOG_TRACK_INFO_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running request so its result won't show a dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the toolbar when enabled and removed when not.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner requested earlier starts
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling and nulling the task makes the live-stream listener's cancelled() report
        // true.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The row position is saved before expanding, so refreshPlaylistView can restore it
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventTag();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text, ignoring no_track, followed by the
                // current item's URL. For example, "Song" with a URL gives the listening_to text
                // for "Song", a space, then the URL. Without a service track the local current
                // item's label is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrentItem());
                }
                // With nothing to share, the text names the app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, appNameKey));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // The shuffle items are also passed on to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop sends the service's stop action and is handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled items go to the superclass.
        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause lets a later refreshPlaylistView return to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_DONE:
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each of the following sections shows its heading, divider and text only when its
                // text is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast metadata if any
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the scroll runs after the dialog has laid out its
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_TRACK_INFO_LOADING:
                final AudioItem item = pendingTrackInfoItem;
                // With no item, removal is posted so it runs after this prepare call returns and
                // the dialog has been shown.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_LOADING);
                            }
                        });
                    }
                    return;
                }
                if (item.trackType.isLiveStream()) {
                    // A URL already known to lack metadata shows the dialog without any fetch.
                    if (!isNewHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    // The item stays set until showTrackInfo or a cancel clears it, so
                    // onSaveInstanceState can save it for a reissue.
                    pendingTrackInfoItem = item;
                    final AudioServiceActivityHelper.TrackInfoListener listener = new AudioServiceActivityHelper.TrackInfoListener() {
                        @Override
                        public boolean cancelled() {
                            // Reports cancelled once the task field is cleared, whether by the
                            // cancel handler, onDestroy or endTrackInfoFetch, or when the task
                            // itself is cancelled.
                            return trackInfoTask == null || trackInfoTask.isCancelled();
                        }

                        @Override
                        public void onCancelled() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }

                        @Override
                        public void processUpdatedUrl(String url) {
                            // Record url that has no metadata
                            lastBadUrl = url;
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        @Override
                        public void processResult(String shoutcastString) {
                            lastBadUrl = null;
                            // No result means the fetch failed: tell the user, then show the item's
                            // own fields.
                            if (shoutcastString == null) {
                                handler.post(new Audio590282ShowTrackInfoError(Audio590282.this));
                            }
                            showTrackInfo(item, (shoutcastString == null ? ShoutcastInfo.empty() : new ShoutcastInfo(shoutcastString)));
                        }
                    };
                    // The task is stored in trackInfoTask before it starts, so cancelled() sees it
                    // as live.
                    BadHtmlTask badHtmlTask = new BadHtmlTask(listener);
                    trackInfoTask = badHtmlTask;
                    badHtmlTask.execute(new String[]{item.uri});
                    return;
                }
                pendingTrackInfoItem = item;
                // The file's artist, album and year are shown by Audio590282TrackInfoListener; a result never
                // carries shoutcast metadata.
                final Audio590282TrackInfoListener listener = new Audio590282TrackInfoListener(this, item);
                // Asset tracks are read from an AssetFileDescriptor opened here; openFd can throw
                // IOException for a path that does not exist.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String pathString = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder. For example, folder
                        // "tracks" and url "a.mp3" give "tracks/a.mp3"; an empty or null folder,
                        // or a playlist still loading after a rotation, uses the url alone.
                        String path = folder != null && !"".equals(folder) ? (folder + "/" + pathString) : pathString;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure, clear the request, tell the user and still show the info
                        // dialog, without stream metadata.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio590282ShowTrackInfoError(this));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Non-asset, non-live tracks are read through StreamInfoTask with the same
                // listener, which shows the file's tags.
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update options menu with state matching current state
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle submenu entry that matches the stored mode.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleMenuItem = subMenu.findItem(id);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle user's enablement or denial of requested privileges in
     * response to callback from requestPermissions().
     *
     * @param requestCode  code specifying which permission was requested
     * @param permissions  list of permissions checked
     * @param grantResults response to request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 map to ringtone, notification and alarm. A grant sets the sound for
        // pendingTrackIndex; a denial does nothing. Other codes go to the superclass.
        switch (requestCode) {
            case PERMISSION_DATA_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. EXPANDED status leads to a new expansion, SAVED status to a
        // reload with a 24-hour age, and any other status to nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio590282_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save a pending info request so that it can be reissued.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        // lastBadUrl and the showing flag are always written, so a recreated activity neither
        // refetches known-empty metadata nor loses an open dialog.
        outState.putString(STATE_LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);

        // Scroll is saved only while the dialog shows; otherwise the key is absent and onCreate
        // uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_PLAYER_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start, so a changed preference applies after returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the service so that we get callbacks for player status.
        if (!serviceBound && !serviceBindRequested) {
            // The START action with player type 0 binds and creates the service. The flag is set
            // before the call, so a second onStart before connection does not bind twice.
            serviceBindRequested = true;
            Intent intent = new Intent("com.SolroRex.sansinternet.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // bindService's result is stored, so onStop unbinds only a binding that was made.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.SolroRex.sansinternet.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            // The filter covers the five actions AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.SolroRex.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolroRex.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolroRex.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for broadcasts when the ringtone has been set.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SolroRex.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for broadcasts from the audio playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects, so the screen first shows the idle state until
        // onServiceConnected refreshes it.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio590282_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before unbinding, so the task stops reading the cache service as the binding
        // goes away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only a bind was requested, which also ends a connection still pending.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchDominantColor, int swatchToolbarTheme) {
        // -1 means no dominant color, and the controls keep their background.
        if (swatchDominantColor != -1) {
            toolbarColor = swatchDominantColor;

            // Use the dominant color as the background of the music controls
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // Passed through as the highlight value, where -1 again means "derive from the theme".
        applyTheme(swatchToolbarTheme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses the audio_main layout as the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the UI and
     * reconciles the playlists; on disconnect it only clears serviceBound.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, which is read here.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Update the UI, since events may have been missed before being bound.
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty copy of the same playlist, that object is
            // adopted, so screen and service share one list and its state. If the service's list
            // is empty or null, it receives this screen's list instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        // Show the service's current status
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }
                // Auto-play waits for the binding. A track index from the launching intent wins
                // over pendingAutoPlay, and both are cleared once used. As in refreshList, it plays
                // only if the service is stopped, or paused on a different list.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are updated last, once the service is known.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is left set; only the bound flag drops.
            serviceBound = false;
        }
    }

    /**
     * Connection to AudioCacheService. On connect it sets up the cache files and starts
     * CacheSyncTask.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // Both cache file names are set before the sync task starts.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio590282_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio590282.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.SolroRex.sansinternet.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces the local one,
     * takes the stored modes, is reconciled with the service and is shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because it compares the service's list
                // with the old local list. It is true when the service has no list or holds the
                // same one.
                boolean playAfterInit = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio590282_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A freshly loaded list is saved again; the expanded branch below skips this,
                    // because the expand request already asked the manager to save.
                    savePlaylist();
                    // When the service was idle or on this list, it takes over the new list from
                    // position 0.
                    if (playAfterInit) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded triggers an expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, minus the save and the playback refresh, and
                // followed by hiding the refresh spinner.
                boolean playAfterInit = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio590282_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playAfterInit) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshIcon();
            } else if ("com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCode = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    // The STATUS extra holds a PlaylistStatus name. Only ERROR_EXPANDING has an
                    // effect: it hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every event is ignored unless the service is
     * playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All broadcast events sent by the audio service are local.
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.SolroRex.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.SolroRex.sansinternet.extra.STATE");
                intent.getIntExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the now-playing text and the pause button and resets the
                    // progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress and shows the play button.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs a full refresh, which also starts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Each state change redraws the rows, so per-row playing markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }
                // The position defaults to 0 when the extra is absent.
                int currentPosition = intent.getIntExtra("com.SolroRex.sansinternet.extra.SEEK_POSITION", 0);
                seekBar.setProgress(currentPosition);
                String positionString = formatTimeOf(currentPosition);
                setCurrentTimeText(positionString);
            } else if ("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked when the service has
                // stopped and the title was not already no_track.
                String text = intent.getStringExtra("com.SolroRex.sansinternet.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.SolroRex.sansinternet.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.SolroRex.sansinternet.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a null message changes nothing.
                String errorMessageString = intent.getStringExtra("com.SolroRex.sansinternet.extra.ERROR_MESSAGE");
                if (errorMessageString != null) {
                    setTrackTitle(errorMessageString);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache state with connectivity and with what the service is
     * playing. doInBackground reads the activity's fields on a worker thread, and onPostExecute
     * redraws the rows on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned before execute, in AudioCacheServiceConnection.
         */
        Audio590282 activity;

        /**
         * Brings the cache states of the playlist's items up to date.
         *
         * @param params unused
         * @return true if any item changed
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // With no playlist or no cache service nothing changes and false is returned.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both connectivity answers are read once per run and used for every item.
                boolean connectedWifi = ConnectivityChecker.isWifi();
                boolean connectedMobile = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the empty item is used, so no row
                    // counts as current.
                    AudioItem currentItem = (isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // For a downloaded item the retained flag survives only on Wi-Fi with
                            // the cached file present. A DOWNLOADED item becomes retained under
                            // those conditions and NONE otherwise.
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    if (!(connectedWifi && activity.cachedFileExists(url))) {
                                        activity.cacheService.setRetained(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connectedWifi && activity.cachedFileExists(url)) {
                                        activity.cacheService.setRetained(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When isConnected() is true, queued items that are downloadable
                                // and not live streams start downloading. Otherwise, a PLAYING or
                                // STREAMING mark on an item that is not the current one becomes
                                // STOPPED.
                                if (connectedMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingList || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item on the playing list is marked STREAMING or PLAYING
                            // while the service plays, and PAUSED while it is paused.
                            if (isPlayingList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the retained and DOWNLOADED rules apply.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    if (!(connectedWifi && activity.cachedFileExists(url))) {
                                        activity.cacheService.setRetained(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connectedWifi && activity.cachedFileExists(url)) {
                                        activity.cacheService.setRetained(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The changed flag goes to onPostExecute, which decides whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean changed = (Boolean) arg;
            // Redraws only if the run was not cancelled, something changed and the recycler still
            // exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clearing both fields makes cancelled() report true and keeps the item out of saved state.
     */
    void endTrackInfoFetch() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A newly shown dialog starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
}
