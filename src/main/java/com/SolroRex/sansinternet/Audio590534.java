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
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio590534 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * True to enable Log messages in this file
     */
    private static boolean logEnabled = true;

    /**
     * A ParentChecker is used to check whether the parent activity is
     * reachable or not.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Theme id used to look up the app name
    int appNameKey = -1;

    private int toolbarColor;

    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Background AsyncTask to sync the local on-device cache status with the
     * contents of the playlist.
     */
    private CacheSyncTask cacheTask;

    // When the app is pausing, save whether the Track Info dialog is showing,
    // and if so, the scroll  position within the Description section.
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Last address for which no track info could be retrieved
    volatile String lastBadUrl;

    // State
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** Menu item for playlist expansion */
    private MenuItem refreshMenuItem;

    /** Whether to start the progress spinner once the menu item is visible */
    private boolean startProgressWhenReady;

    /** Whether the refresh menu item is shown */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    // Audio playlist and playing status members
    private Playlist playlist;

    /** Released when the cache service disconnects */
    private AudioCacheListener cacheMonitor;

    // Keys for the saved instance state
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // Dialog ids
    static final int ID_DIALOG_TRACK_INFO = 2;
    static final int ID_DIALOG_INDETERMINATE = 3;

    // Request codes for the "set as" actions
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    private static final int SYSTEM_WRITE_SETTINGS_REQUEST_CODE = 50;

    // Context menu groups
    private static final int RINGTONE_MENU_ITEM = 1;
    private static final int NOTIFICATION_MENU_ITEM = 2;
    private static final int ALARM_MENU_ITEM = 3;
    private static final int SHARE_MENU_ITEM = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int PLAY = 14;
    private static final int PLAY_NEXT = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int SET_PLAY_POSITION = 18;
    private static final int DELETE_CACHE = 19;

    // Shared preferences
    private static final String AUDIO_PREFS = "com.SolroRex.sansinternet.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /** Service that caches audio files */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /** Service that handles audio playback */
    private AudioService audioService;

    /** True if the audio service is bound, false otherwise */
    private boolean serviceBound = false;

    /** True if the audio service binding is in progress, false otherwise */
    private boolean bindingInProgress = false;

    /** Whether "Set as ringtone" is enabled */
    private boolean ringtoneMenuEnabled = true;

    /** Whether "Set as notification sound" is enabled */
    private boolean notificationMenuEnabled = true;

    /** Whether "Set as alarm sound" is enabled */
    private boolean alarmMenuEnabled = true;

    /** Whether "Share" context menu item is enabled */
    private boolean shareMenuEnabled = true;

    /** Whether "Share" actionbar menu item is enabled */
    private boolean shareMenuVisible = true;

    /** Holds the Play button */
    private ImageButton playButton;

    /** Holds the Pause button */
    private ImageButton pauseButton;

    /** Colors for active and inactive controls */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /** The type of player to use */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Blinks the current time when the audio is in a paused state.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time between visible and invisible. Until setCurrentTimeText has
            // found the view, ticks do nothing.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });


    /** State of the blinking progress indicator */
    private boolean progressVisible = false;

    /**
     * A Handler to post work to the UI thread
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation when the activity was created
     */
    private int displayRotation = -1;

    /** The track to play automatically once the service is connected */
    private int autoPlayTrack = -1;

    /** Service connection for the audio service (handles media player tasks) */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Cast the IBinder and get the service instance
            ServiceBinder sBinder = (ServiceBinder) binder;
            // Keep a reference to the service
            audioService = (AudioService) sBinder.service.get();

            serviceBound = true;

            // If a playlist is active, set display state immediately
            refreshPlayerUi();

            // Reconnecting to a paused service resumes the blinking time.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If there is an active playlist, ensure that it is the same active
            // playlist; set the service to use current list of songs
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // If there is no active playlist, then just set the new one.
                // Otherwise, if the active playlist is the same as ours, we
                // switch over to it.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }
                else {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // Adopts the service's instance, so the activity and the service share one
                        // object. setPlaylistMode then does not shuffle the same list twice.
                        playlist = activePlaylist;

                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        // Refresh the list view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // If we're supposed to auto-play, then do so now. As in refreshList, only a stopped
                // service, or one paused on another playlist, starts, so a recreated screen that
                // reads the same request again does not restart the track.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Set up the Shuffle and Repeat button images
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /** Service connection for the audio cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Cast the IBinder and get Caching Service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            // Initialize variables in the service
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadIfNotFound("Audio590534_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio590534.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Get the ActivityType used for analytics
     *
     * @return the type of content.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Get the Title used for analytics
     *
     * @return the title of whatever content is in the activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio590534_activity_title);
    }

    /**
     * Whether the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Get whether this activity is a detail activity (true) or not (false)
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether this activity handles a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get whether this activity uses a Toolbar
     *
     * @return true if the activity has a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Get the class names of the parent activities
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio590534_activity_title);

        // Inflate the music controls
        ViewStub controlsStub = this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With no inflated id, the inflated layout keeps its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set the controls ready to handle click events.
        // Get a reference to the play button
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        // Get a reference to the pause button
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        // Get a reference to the prev button to attach a click listener
        imageButton = this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get a reference to the next button to attach a click listener
        imageButton = this.findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get a reference to the shuffle button to attach a click listener
        imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get a reference to the repeat mode button to attach a click listener
        imageButton = this.findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        /*
         * Get a reference to the RecyclerView we will populate with the
         * programmatically driven content.
         */
        this.recyclerView = this.findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip relayout of its own
        // bounds.
        this.recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (appNameKey == -1) {
            appNameKey = AppNames.getDefaultNameKey(this);
        }

        // True if the track info dialog was showing or being prepared
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Show or hide the current track info dialog
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            // An item whose info was still being fetched also counts as pending. This selects the
            // zero max age for the playlist load below.
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // Stays 0 unless the dialog was showing, because the scroll offset is only saved then.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // Status text
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Restores the status line as it was, including an error message or the no-track
                // placeholder.
                this.setTrackTitle(statusText);
            }

            // Progress indicator and Refresh menu item common to action bar
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // Respond to an inbound intent
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when no track index was passed. onServiceConnected or refreshList starts the
            // track once both the playlist and the service exist.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get the Playlist from the PlaylistManager, and if not found,
        // run the PlaylistManager to load (or expand and save) it
        if (!Audio590534_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590534_track_types,
                    R.array.Audio590534_track_files);

            if (playlistExpandable) {

                // Try to load the Playlist as needed
                needRefreshAction = true;
                // With no track info dialog involved, the saved playlist may be up to one day old:
                // 24 × 60 × 60 × 1000 = 86400000 ms. When the dialog was showing or still being
                // fetched before recreation, 0 is passed instead.
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                this.loadPlaylistIfStale(maxAge);

            } else {

                // Create a Playlist object for this series of songs
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name is set in expandPlaylist. Keep both in step.
                expander.key = "Audio590534/playlist_1028815_503402_590534";
                expander = expander.withTracks(this, R.array.Audio590534_track_files,
                        R.array.Audio590534_track_titles, R.array.Audio590534_track_descriptions,
                        R.array.Audio590534_track_types);
                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = this.getClass().getName();

                // A non-expandable list is built here directly from the track resource arrays and
                // bound at once, without the manager.
                this.playlist = expander.build();

                // Bind the playlist data to the recyclerView via an adapter
                this.refreshList();
            }
        } else {

            // PlaylistManager service is doing this already, so make sure we
            // read whether the playlist is expandable
            if (savedInstanceState == null) {
                // Only on a fresh start. After recreation these flags were already restored from
                // the bundle above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio590534_track_types, R.array.Audio590534_track_files);
            }

            // Resumes the refresh indicator for an expansion that is still running.
            if (Audio590534_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        /*
         * Allow media volume to be adjusted.
         */
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up Content Ad
        AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Initially it's the default theme unless changed later by onToolbarSwatchReady
        this.applyThemeColors (-1);
    }

    /**
     * Handle the result of the write settings request, then pass the result
     * on to the parent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen. The permission is read back directly
        // rather than from resultCode. When it is granted and a request is still pending, the flow
        // goes on to the storage permission; otherwise the pending request is dropped.
        switch (requestCode) {
            case SYSTEM_WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }

        // Also call the parent method
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Request code for storage permission -- must be unique within the Activity */
    private int permissionRequestCode = -1;

    /** Track index for pending action requiring storage permission */
    private int permissionTrackIndex = -1;

    /**
     * Request permission for writing to device storage, and start the process,
     * if necessary.
     *
     * @param requestCode identifies the "set as" action to take after the
     * storage permission arrives
     *
     * @param trackIndex index of the track to "set as"
     */
    private void requestStoragePermission(final int requestCode, int trackIndex) {

        // Save request code and track index for later
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user sees the
                // explanation, try again to request the permission.  If
                // cancelled, then give up and do nothing.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The negative button falls through to default, so a cancel
                                    // and any other button both drop the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio590534.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User cancelled the dialog
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.  Pass
                // in the request code, so onRequestPermissionsResult has the
                // request's original code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Show a message with a button listener and a cancel listener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle user selecting an App Bar menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the expansion rebuilds the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                handled = true;

                String shareText = "";

                // Prefers what the service reports. The no-track placeholder is not shared as a
                // title.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String nowPlayingName = this.audioService.getNowPlayingText();
                    if (nowPlayingName != null && nowPlayingName.length() > 0
                            && !nowPlayingName.equals(getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingName);
                    }

                    AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                    // Remote items also carry their address. Example: the text "A" plus an address
                    // gives "A <address>", with a space only when text comes before it.
                    if (nowPlayingItem != null && nowPlayingItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }


                // If there's no text, then just use the app name
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppNames.getName(this, this.appNameKey));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            case R.id.repeat_mode_all:
                // Repeat choices do nothing without a playlist and are then passed to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Unlike the repeat choices, these leave handled false, so the item is also passed
                // to the base class, whose answer is returned.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop playback
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService (serviceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Items not handled here go to the base class, and its answer becomes the return value.
        if (!handled) {
            // If we didn't handle it, let the parent handle it
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Fill in the track info dialog, or start fetching the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id,dialog);

        if (id == ID_DIALOG_TRACK_INFO) {
            // Each section shows only when its text is non-empty; otherwise its heading, divider
            // and value are hidden together. Views not found in the layout are skipped.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView;
                TextView trackInfoValueView;

                trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                trackInfoValueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoValueView != null) {
                        trackInfoValueView.setText(trackInfoArtist);
                        trackInfoValueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoValueView != null) {
                        trackInfoValueView.setVisibility(View.GONE);
                    }
                }

                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                trackInfoValueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoValueView != null) {
                        trackInfoValueView.setText(trackInfoAlbum);
                        trackInfoValueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoValueView != null) {
                        trackInfoValueView.setVisibility(View.GONE);
                    }
                }

                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                trackInfoValueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoValueView != null) {
                        trackInfoValueView.setText(trackInfoYear);
                        trackInfoValueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoValueView != null) {
                        trackInfoValueView.setVisibility(View.GONE);
                    }
                }

                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoValueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoValueView != null) {
                        trackInfoValueView.setText(trackInfoShoutcast);
                        trackInfoValueView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoValueView != null) {
                        trackInfoValueView.setVisibility(View.GONE);
                    }
                }

                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                trackInfoValueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoValueView != null) {
                        trackInfoValueView.setText(trackInfoDescription);
                        trackInfoValueView.setVisibility(View.VISIBLE);

                        // Ensure scroll view is set to same y position as last
                        // time, once it has been laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } });
                        }
                    }
                }
                else {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoValueView != null) {
                        trackInfoValueView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == ID_DIALOG_INDETERMINATE) {
            // Copied to a final local, because the listeners below outlive this call and
            // pendingItem is cleared when a result arrives.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried through BadHtmlTask and its ShoutcastInfo. Other tracks
                // read their title, album, artist and year through AssetInfoTask or
                // StreamInfoTask.
                if (item.trackType.isLiveStream()) {
                    // A stream address that already returned nothing is not fetched again; it goes
                    // straight to the basic dialog.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        AudioInfoResultListener listener =
                                new AudioInfoResultListener() {
                                    @Override
                                    public void onAudioInfoResult(ShoutcastInfo info) {
                                        if (info == null) {
                                            // Remember the address, so it is not fetched again
                                            lastBadUrl = item.uri;
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        } else {
                                            showTrackInfo(item, info);
                                        }
                                    }
                                };

                        BadHtmlTask task = new BadHtmlTask(listener);
                        // Kept so that cancelling the progress dialog, or destroying the activity,
                        // can cancel the fetch.
                        pendingTask = task;

                        // Launch the background task with the stream address
                        task.execute(new String[]{item.uri});
                        // The dialog appears later, from the listener.
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album,
                                            final String artist, final String year) {
                        // Cleared before posting, so a late cancel of the progress dialog finds no
                        // task.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Posted through handler, which was created with the activity on the
                            // UI thread, so the dialog calls run there whichever thread calls the
                            // listener.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(ID_DIALOG_INDETERMINATE);
                                    // An empty tag title falls back to the playlist title. Album,
                                    // artist and year may stay null, which hides their sections.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // Not a stream, so the stream status section stays hidden.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(ID_DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    pendingTask = task;

                    try {
                        // The asset lies in the playlist's audio folder, if any
                        String fileName = item.uri;
                        // Example: audioFolder "music" and uri "a.mp3" open "music/a.mp3". A null
                        // or empty folder, or a playlist still loading after a rotation, opens "a.mp3".
                        String audioFolder = playlist != null ? playlist.folder : null;
                        String path = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + fileName
                                : fileName;

                        // Start the background asset task
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException io) {
                        io.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio590534ShowTrackInfoError(this));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(infoListener);
                pendingTask = task;

                // Start the background stream task
                task.execute(new String[]{item.uri});
                return;
            }

            // No item to fetch info for, so the progress dialog is just dropped. Posting defers
            // the removal until onPrepareDialog has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(ID_DIALOG_INDETERMINATE);
                    }
                });
            }
        }
    }

    /**
     * Show the track info dialog (or update it if already there)
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        endTrackInfoFetch();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_DIALOG_INDETERMINATE);

                    // Stream data adds the current song under the playlist title, plus a status
                    // block; otherwise only the title is shown. Example title: "Radio", two line
                    // separators, then "Song".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + lineSep + lineSep + info.getSongTitle()
                                : item.title;

                        // A non-zero streamStatus reads as online. The block has five lines:
                        // status, current and unique listeners, peak, maximum, bitrate.
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results carry no tags, so these sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    resetTrackInfoScroll();

                    // Now show the detailed Track Info dialog, populated
                    // with info loaded above
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Check whether the HTML address is different from the last one known to be
     * bad (no Track Info available)
     *
     * @param htmlAddress The address to check
     */
    private boolean isDifferentFromLastHtml (String htmlAddress) {
        // A null address never counts as different. While lastBadUrl is null, every non-null
        // address counts as different.
        return htmlAddress != null && !htmlAddress.equals(lastBadUrl);
    }

    /**
     * Ask the PlaylistManager service to load the saved playlist, if it is not
     * older than the given age.
     */
    private void loadPlaylistIfStale(long maxAge) {

        // Asks the manager to load the saved file, limited by maxAge. A PLAYLIST_NOT_LOADED reply
        // makes the receiver expand instead.
        Intent loadIntent = new Intent("com.SolroRex.sansinternet.Audio590534.PlaylistManager.action.LOAD",
                null, this, Audio590534_PlaylistManager.class);
        loadIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio590534_playlist.json");
        loadIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Launch the PlaylistManager service to expand the playlist. When it sends
     * an event back to here when finished expanding, we'll handle that.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.SolroRex.sansinternet.Audio590534.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio590534_PlaylistManager.class);

        // The template carries the name, the modes and the owning activity. The track resource ids
        // are passed as extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio590534/playlist_1028815_503402_590534";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();

        Playlist playlist = expander.build();
        // Handed over through a static setter before the service starts, so it must be set before
        // startService.
        Audio590534_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio590534_track_files);
        expandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio590534_track_titles);
        expandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio590534_track_descriptions);
        expandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio590534_track_types);


        expandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio590534_playlist.json");
        // Asks for a save after expanding. onRestart relies on this when it sees the EXPANDED
        // status.
        expandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the refresh animation while expanding
        this.startRefreshAnimation();
    }

    private void savePlaylistToFile() {

        Intent saveIntent = new Intent("com.SolroRex.sansinternet.Audio590534.PlaylistManager.action.SAVE",
                null,
                this,
                Audio590534_PlaylistManager.class);

        saveIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio590534_playlist.json");
        // The list to save is handed over through the same static setter as in expandPlaylist.
        Audio590534_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }


    /**
     * This should be called to bind the playlist data to the recyclerView via
     * an adapter, notify the adapter, and start playback.
     */
    private void refreshList() {

        if (this.recyclerView == null) {
            return;
        }

        // Bind the playlist to the recyclerView via an adapter
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this,
                    this, this.playlist, R.layout.audio_list_row_audio590534);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        /* Read SharedPreferences and set the adapter position */
        SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                // Scroll to show the desired song
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start playback if requested, if service is bound, and there is a
        // playlist.
        if (playlist != null && audioService != null) {
            // Reached only when both the playlist and the service exist; otherwise the request
            // waits for onServiceConnected.
            if (this.autoPlayTrack >= 0) {
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. Reopening the activity therefore does not restart a track already
                // playing or paused from this list. The request is used up either way.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrackAt (this.autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
                    playTrackAt (0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * OnClickListener to handle click events that bubble up to this Activity.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set current Playlist into service, so shuffle mode and
                    // repeat mode can be set
                    audioService.setPlaylist(this.playlist);
                    // Reset the offset
                    audioService.startPosition = 0;

                    // Send an intent to the service with the current track index
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    // 0 when there is no playlist. Otherwise it is the playlist's current index,
                    // which is -1 when no track is current.
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    serviceIntent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is the value every play request in this activity sends.
                    serviceIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause playback
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop playback
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // Service skip commands are sent only while the service plays this playlist.
                // Otherwise the selection moves locally and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggle between sequential and shuffle modes
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycle between off, one track and all tracks
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Colors the music controls
     */
    private void applyThemeColors(int swatchAlt) {
        // -1 means no swatch, so the toolbar theme's foreground is used when the attribute
        // resolves. If it does not, activeColor keeps its previous value.
        if (swatchAlt == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        }
        else
        {
            activeColor = swatchAlt;
        }

        // Inactive equals active when the toolbar theme attribute is absent.
        inactiveColor = activeColor;

        // Derive the inactive color from the toolbar theme and active color
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), activeColor);
        }

        // Circular play button.
        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Circular pause button.
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Title text
        TextView textView;
        textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        // Current time text
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        // Prev img
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Next img
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle icon
        imageView = findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive color. updateModeIndicators recolors them for
        // the current modes.
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat icon
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time text
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchAlt) {
        // -1 means no primary swatch, so the controls' background is left as it is. The controls
        // are still recolored below.
        if (swatchPrimaryColor != -1) {
            toolbarColor = swatchPrimaryColor;

            LinearLayout controlLayout = this.findViewById (R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor (this.toolbarColor);
            }
        }

        // Recolor the controls
        applyThemeColors(swatchAlt);
    }

    /**
     * User responded to the storage permission prompt; perform the pending
     * "set as" action if granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                // The track index comes from the field saved in requestStoragePermission. A denied
                // or empty result does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other request codes belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every result, including those passed to super.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Handles when the activity is obscured.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state each time the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * Restore saved bundle data
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Hook method called when Activity loses and later regains visibility
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists go through the manager. EXPANDED leads to a new expansion,
        // which saves. SAVED leads to a load of the file if it is under one day old (86400000 ms).
        // Any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resume();

            // See how far the PlaylistManager got with the playlist
            PlaylistStatus status = Audio590534_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                // Expand the playlist (will save)
                expandPlaylist();
                return;

            } else if (status == PlaylistStatus.SAVED) {

                // Make sure the new Playlist comes to here
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Retain instance before orientation changes and such
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save current state in a bundle for recreating the Activity if needed
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch still in progress is saved. onCreate then treats the track info as pending.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadUrl);

        // Show or hide the current track info dialog
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Look up the scroll view, so we can save state
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view only while the dialog is showing;
            // otherwise no value is written.
            View scrollViewLookup = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewLookup != null) {
                trackInfoScrollY = scrollViewLookup.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Progress indicator and menu item
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Status text
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Create a dialog of the specified type.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case ID_DIALOG_TRACK_INFO:
                // Inflate the custom layout, which contains a title, horizontal
                // line and a TextView
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = trackInfoBuilder.setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // User clicked OK button
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Back button or touch outside area pressed
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case ID_DIALOG_INDETERMINATE:
                // Show a Progress Dialog while the track info is fetched
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the task that is doing the work, then dismiss
                        // the indeterminate dialog
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(ID_DIALOG_INDETERMINATE);
                        }
                    }
                });

                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Create the App Bar options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate menu from resources
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the bar; otherwise it is removed.
        if (this.shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A refresh requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            // Find the refresh menu item, so we can start or stop its
            // progress indicator
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The progress indicator was requested before the menu existed
            if (startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            // Null, so starting or stopping the indicator does nothing for this menu.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Update the ad layouts after a delay.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.showContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Respond to the user leaving the activity (not implemented)
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Clean up and shut down
     */
    @Override
    protected void onDestroy() {
        // If there is a task, cancel it, and assign to null
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Always null the pending item, so this is GC'd
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Check the current shuffle and repeat modes in the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set up shuffle radio group
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode but SEQUENTIAL checks the shuffle-on item.
                int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem subItem = submenu.findItem(shuffleModeId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        // Set up repeating radio group
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;

                switch (repeatMode) {
                    // Unknown modes check the OFF item.
                    default:
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = submenu.findItem(repeatModeId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Set the layout for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play the indicated index of the recyclerView.
     */
    private void playTrackAt (int newPosition) {

        // The playlist's current index moves even if no adapter item or service is found below.
        if (this.playlist != null) {
            // Set the current track index of the playlist
            this.playlist.setCurrentIndex(newPosition);
        }

        // Get the item at that position from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Only an index the adapter has an item for is played.
        AudioItem item = adapter != null ? adapter.getItem(newPosition) : null;
        if (item != null && audioService != null) {
            // Set current Playlist into service, so shuffle mode and
            // repeat mode can be set
            audioService.setPlaylist(this.playlist);
            // Reset the offset
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);

            // Send an intent to the service with that index
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", newPosition);
            startService(intent);


            // Forces setTrackTitle to look the title view up again.
            this.trackTitleView = null;

            // Now update in Audio service
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Start the blinking progress indicator
     */
    private void startBlinking() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * Stop the blinking progress indicator
     */
    private void stopBlinking() {
        // Leaves the time visible after stopping. Nothing happens before the time view has been
        // looked up.
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reset the seek bar and the current time text
     */
    private void resetProgress() {
        // Looked up lazily because the controls come from a ViewStub and onStop clears the field.
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Update the seek bar and current time each second while playing
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Updates once and, while playing, posts itself again 1000 ms later, so the loop ends
            // on its own when playback stops. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        String time = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Post again while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Listen for and respond to broadcast intents about changes in the played
     * position or the track changing
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Receive broadcasts and update the visual indicator
         *
         * @param context The Context in which the receiver is running.
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond to action if it applies to this playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.SolroRex.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.SolroRex.sansinternet.extra.STATE");
                intent.getIntExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);

                // The state extra must hold an exact PlaybackState name; valueOf throws on a null
                // or unknown one.
                AudioService.PlaybackState state = AudioService
                        .PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Put the current track name so visual indicator will
                        // appear
                        if (audioService != null) {
                            setTrackTitle (audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and resets progress for the new
                        // track.
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // When stopped, any status except the no-track placeholder is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the current time while paused
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Notify the adapter that the status has changed. This redraws
                // the "Playing" indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
                int playerPosition;

                // Update seek bar in the Info area
                if (seekBar != null) {
                    // Position 0 when the extra is absent.
                    playerPosition = intent.getIntExtra("com.SolroRex.sansinternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playerPosition);

                    String time = TimeFormatter.format(playerPosition);
                    setCurrentTimeText(time);
                }
            }
            else if ("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.SolroRex.sansinternet.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder. When the service is stopped and a real
                // status is showing, the title is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle (nowPlayingText);
            }
            else if (!"com.SolroRex.sansinternet.broadcast.TRACK_CHANGED".equals(action)
                    && "com.SolroRex.sansinternet.broadcast.ERROR".equals(action)) {

                // An error has occurred; show it as the status text
                String errorMessage = intent.getStringExtra("com.SolroRex.sansinternet.extra.ERROR_MESSAGE");
                // A null message leaves the current status as it is.
                if (errorMessage != null) {
                    setTrackTitle (errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * An AsyncTask to synchronize the local on-device cache with the contents
     * of the playlist.
     */
    final class CacheSyncTask extends AsyncTask {

        // Reference to enclosing activity
        Audio590534 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // owner must be set before execute, because it is dereferenced here without a check.
            Playlist playlist = this.owner.playlist;
            boolean performedWork = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                AudioCacheService cacheService = this.owner.audioCacheService;

                // Examine current storage and connectivity status
                boolean mayRetain = ConnectivityChecker.isWifi();
                boolean mayDownload = ConnectivityChecker.isConnected();

                if (this.owner.audioService != null) {
                    AudioService audioService = this.owner.audioService;
                    boolean samePlaylist = this.owner.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the none() item stands in, and
                    // samePlaylist also guards the marking below.
                    AudioItem currentTrack = samePlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = this.owner.playlist.size();
                    // Stops early once cancelled. onStop cancels the task.
                    for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSong = item.isSameTrack(currentTrack);
                            if (cacheService.isDownloaded(url)) {

                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A retained entry loses the flag when its file is gone or storage
                                // is unavailable. A downloaded entry not yet retained becomes
                                // retained when its file exists; otherwise its state goes back to
                                // NONE.
                                if (cacheItem.retained) {
                                    if (!(mayRetain && this.fileExists(url))) {
                                        cacheService.setRetained(url, false);
                                        performedWork = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mayRetain && this.fileExists(url)) {
                                        cacheService.setRetained(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    performedWork = true;
                                }

                                // Start queued downloads once downloading is allowed
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start once downloading is allowed, but never
                                // for live streams or items that are not downloadable.
                                if (mayDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                }

                                // A track that is not the one playing can't be
                                // playing or streaming
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isSong)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    performedWork = true;
                                }
                            }

                            // Mark the song that is now playing
                            if (samePlaylist && isSong) {
                                CacheItem.CacheState playState;
                                // Playing maps to STREAMING or PLAYING, and paused maps to PAUSED.
                                // A stopped service leaves the mark unchanged through continue.
                                if (audioService.isPlaying()) {
                                    playState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(url, playState);
                                performedWork = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the retained and downloaded states are reconciled;
                    // play marks are left alone.
                    int trackCount = this.owner.playlist.size();
                    for (int index = 0; index < trackCount && !this.isCancelled(); index++) {
                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.retained) {
                                    if (mayRetain && this.fileExists(url)) {
                                        continue;
                                    }
                                    cacheService.setRetained(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mayRetain && this.fileExists(url)) {
                                        cacheService.setRetained(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                performedWork = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService cacheService = this.owner.audioCacheService;
            }

            // Reports whether any cache entry changed. onPostExecute redraws only then.
            return new Boolean(performedWork);
        }
        /**
         * Whether the cached file for a given track address exists
         *
         * @param path the address of the track, the cache's key
         */
        public boolean fileExists(String path) {
            AudioCacheService cacheService = owner.audioCacheService;
            // A null or empty path, or no bound cache service, counts as not existing.
            return cacheService != null && path != null && path.length() > 0
                    && new File(cacheService.getCachedPath(path)).exists();
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean wasWorkDone = (Boolean) result;

            // If it actually made changes, notify the adapter
            if (!isCancelled() && wasWorkDone && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Add the context menu items for a track -- if a context menu item is
     * selected, onContextItemSelected is called with it.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, int index) {

        // If there is no playlist, there cannot be any menu items
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Every entry uses its group as the action and the track index as its item id.
            // onContextItemSelected decodes both.
            menu.add(TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with telephony, matching the check in setAsRingtone.
        if (this.ringtoneMenuEnabled && isGsmPhone()) {
            menu.add(RINGTONE_MENU_ITEM, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            menu.add(NOTIFICATION_MENU_ITEM, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            menu.add(ALARM_MENU_ITEM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            menu.add(SHARE_MENU_ITEM, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /** Handle context menu clicks -- get the track index, then act on it */
    @Override
    public boolean onContextItemSelected (MenuItem item) {

        // The item id is the track index
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups not listed go to the base class. Listed groups that break out are still reported
        // as handled by the final return.
        switch (item.getGroupId()) {

            // Set the track as the user's ringtone.
            case RINGTONE_MENU_ITEM:
                if (this.ringtoneMenuEnabled) {
                    // The write-settings permission comes first, then storage. onActivityResult
                    // resumes the storage step after the settings screen.
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(RINGTONE_REQUEST_CODE, index);
                    } else {
                        this.requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
                    }
                    return true;
                }
                break;

            // Set the track as the user's notification sound.
            case NOTIFICATION_MENU_ITEM:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(NOTIFICATION_REQUEST_CODE, index);
                    } else {
                        this.requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
                    }
                    return true;
                }
                break;

            // Set the track as the user's alarm sound.
            case ALARM_MENU_ITEM:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        this.requestStoragePermission(ALARM_REQUEST_CODE, index);
                    } else {
                        this.requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
                    }
                    return true;
                }
                break;
            case SHARE_MENU_ITEM:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem onThisItem = this.playlist.getItem(index);

                        if (onThisItem != null) {
                            // Text describing what the user was just listening to
                            String shareText = this.buildNowPlayingText(onThisItem);
                            if (shareText.length() == 0)
                                shareText = this.getString(R.string.listening_to, AppNames.getName(this, this.appNameKey));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem onThisItem = this.playlist.getItem(index);

                    if (onThisItem != null) {
                        onThisItem.trackType.isLiveStream();

                        // Launch Track Info dialog
                        this.pendingItem = onThisItem;
                        this.showDialog(ID_DIALOG_INDETERMINATE);
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY:
                // Download the track, then play it when the download completes
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from earlier ones
                        // whose intents differ only in extras, since the system would otherwise
                        // reuse those.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;

                        Intent playIntent = new Intent("com.SolroRex.sansinternet.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio590534_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.SolroRex.sansinternet.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio590534_PlaylistManager.createLoadIntent(this,
                                "Audio590534_playlist.json");
                        playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a service intent with the pending play attached.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", downloadItem.uri);
                                serviceIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Without a pending intent the failure is shown, and the item still counts
                        // as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItemRef = playlist.getItem(index);
                    if (audioItemRef != null && audioItemRef.isDownloadable() && !audioItemRef.trackType.isLiveStream()) {

                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // without autoplay is sent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItemRef.uri);
                        }
                        else {

                            Intent serviceIntent;

                            serviceIntent = new Intent ("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", audioItemRef.uri);
                            serviceIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;

            case CANCEL_DOWNLOAD:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(index);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;

            case PLAY:
            case PLAY_NEXT:
                this.playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case PAUSE:
                // Pause and stop act only on the track the service is playing from this playlist.
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayOnLoad(false);

                    Intent transportIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());

                    startService(transportIntent);
                    return true;
                }
                break;

            case STOP:
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setPlayOnLoad(false);

                    Intent transportIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());

                    startService(transportIntent);
                    return true;
                }
                break;

            case SET_PLAY_POSITION:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index);
                    boolean changed = false;

                    // For the playing track, the service also seeks to 0. For any track, the cache
                    // service records 0 under the track's key.
                    if (isCurrentTrack) {
                        // Reset the offset to start the beginning of track
                        this.audioService.startPosition = 0;

                        this.audioService.setPlayOnLoad(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            audioCacheService.setSize(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setSize(playlist.getItemUri(index), 0);
                        changed = true;
                    }

                    // Notify adapter so the icons can update
                    if (changed) {
                        // Returns true here after a redraw; otherwise the final return also
                        // reports true.
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case DELETE_CACHE:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(index);
                    if (deleteItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the address.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent serviceIntent;
                            serviceIntent = new Intent ("com.SolroRex.sansinternet.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", deleteItem.uri);
                            this.startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Play the clicked track
     */
    @Override
    public void onItemClick(int index) {
        // If the index was not defined, just return
        if (index < 0) {
            return;
        }

        this.playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * BroadcastReceiver that listens for the results of setting a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receive broadcasts about the status of ringtone changes.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SolroRex.sansinternet.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Set a ringtone from the selected track.
     *
     * @param index the index of the track to use as a ringtone
     *
     * @param type the type of ringtone to set, such as a
     * RingtoneManager.TYPE_RINGTONE or RingtoneManager.TYPE_NOTIFICATION.
     */
    private void setAsRingtone(int index, int type) {

        String state = Environment.getExternalStorageState();
        // The checks run in order: external storage, playlist, valid index, not a live stream,
        // then telephony for ringtones. Each failure shows a toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem onThisItem = playlist.isValidIndex(index)
                ? playlist.getItem(index)
                : null;
        if (onThisItem != null) {
            if (onThisItem.trackType.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // Devices without telephony can't set a ringtone
            if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // The item, the audio folder and the ringtone type go to SetRingtoneService as extras.
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_ITEM", onThisItem);
            serviceIntent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The name of the type of ringtone, for Toast displays
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeStringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeStringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeStringId = R.string.ringtone;
                break;
            default:
                // Only the three types used by the context menu are valid; any other throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(ringtoneTypeStringId);
    }

    /**
     * BroadcastReceiver that listens for changes in playlist status from the
     * PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts about the loading, expanding and saving of the
         * playlist.
         *
         * @param context The Context in which the receiver is running.
         * @param intent The intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolroRex.sansinternet.Audio590534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service follows this activity's playlist
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This local shadows the field. The field is written through Audio590534.this
                // below.
                Playlist playlist = Audio590534_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    // Keep the loaded playlist in this activity
                    Audio590534.this.playlist = playlist;
                    // The loaded list takes the repeat and shuffle modes stored in preferences,
                    // not the ones it was saved with.
                    Audio590534.this.playlist.repeatMode = repeatMode;
                    Audio590534.this.playlist.shuffleMode = shuffleMode;

                    transferPlaylistToService(Audio590534.this.playlist);

                    refreshList();
                    updateModeIndicators();

                    // Save the Playlist to a file on the device
                    savePlaylistToFile();

                    if (wasPlaying) {
                        audioService.setPlaylist(Audio590534.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.SolroRex.sansinternet.Audio590534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not loaded -- expand the playlist instead
                expandPlaylist();

            } else if ("com.SolroRex.sansinternet.Audio590534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null && (audioService
                        .getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio590534_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    // Keep the expanded playlist in this activity
                    Audio590534.this.playlist = playlist;
                    Audio590534.this.playlist.repeatMode = repeatMode;
                    Audio590534.this.playlist.shuffleMode = shuffleMode;

                    transferPlaylistToService(Audio590534.this.playlist);

                    refreshList();
                    updateModeIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(Audio590534.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation was started when the playlist
                // expansion started.
                stopRefreshAnimation();

            } else if ("com.SolroRex.sansinternet.Audio590534.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.SolroRex.sansinternet.Audio590534.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf needs an exact PlaylistStatus name and throws on any other string. A
                    // null extra is skipped by the check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // No progress indicator to stop
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion runs the refresh indicator, so only its error
                            // stops it.
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Give the new playlist to the audio service, keeping the current track if
     * the service is playing the same playlist.
     */
    private void transferPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            // When the service already holds a list, the new list is adjusted only if the service
            // plays the same playlist. A service playing some other playlist returns at the check
            // below and keeps its own list.
            if (serviceList != null) {

                Playlist.resetSharedState();

                if (!serviceList.isIdenticalTo(this.playlist)) {
                    // Only a playlist the service is already playing is transferred
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Start from the service's own index, and keep it when the item there still
                    // equals the playing item. Otherwise search the new list, first by item and
                    // then by address, so the current track follows its item. Example: the playing
                    // item was at index 3 and expansion inserts two tracks before it, so indexOf
                    // finds it at 5.
                    int newTrackIndex = serviceList.getCurrentIndex();

                    // Look up the item the service is playing in the new list
                    if (newTrackIndex == -1 || !AudioItem.areSameTrack(serviceList.getItem(newTrackIndex),
                            audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newTrackIndex = newPlaylist.indexOf(item);

                            // If not found, look up the item by its URI
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    // An index of -1 (item not found, or no current item) fails isValidIndex, so
                    // the new list keeps the current index it was built with.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // Carries the service's playback state into the new list, so savePlaybackState
                // writes the state the player really has.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached unless the return above fired. This also covers a service that had no list
            // yet, which simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Get an event name for analytics events.
     *
     * @return the name of the event.
     */
    private static String getEventName() {
        String type = "Audio".toLowerCase();
        return type + "_event";
    }

    /**
     * Build text to show user what they're listening to.
     *
     * @param item the audio item to describe.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Credits are joined with ", " inside parentheses. Example: title "Song", artist
                // "A" and year "2001" give "Song (A, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = trackTitle + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }
                // Remote items add their address after one space.
                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title, the address alone is used. With neither, the text stays empty
                // before formatting.
                String downloadUri = item.uri;
                if (downloadUri != null && downloadUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }


        // The result is wrapped in the listening_to string; empty text stays empty, so the caller
        // names the app.
        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Get the current repeat mode from the preferences
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // The stored name must be a valid RepeatMode, or valueOf throws. valueOf never returns
            // null, so the fallbacks below apply only when no preferences object exists.
            String repeatModeStr = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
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

    /**
     * Get the current shuffle mode from the preferences. If there are no
     * preferences, it is taken from the current playlist or the service, and
     * otherwise defaults to sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String shuffleModeStr =
                    preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored name must be a valid ShuffleMode, or valueOf throws. The fallbacks below
            // apply only when no preferences object exists.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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
     * Get the Shared Preferences of the audio activities
     */
    private SharedPreferences getPrefs() {
        // Modes live in one file shared under AUDIO_PREFS. The list position uses this activity's
        // own getPreferences file.
        return this.getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
    }

    /**
     * Save the list position and playback state in the preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 when no row is fully visible; stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Store values between instances here
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // The player state is stored by name. The current track is -1 when none is
                        // selected.
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the pause goes
                    // on.
                    editor.commit();
                }
            }
        }
    }
    /**
     * Get whether or not the current playlist is being played right now
     *
     * @return true if the current playlist is the playlist being played, false
     * otherwise
     */
    private boolean isPlayingCurrentPlaylist() {

        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Update the play and pause buttons based on the status
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service plays this playlist; otherwise play
        // is shown.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause
                    ? View.GONE
                    : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause
                    ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Show a toast with duration short. Useful to show that the repeat
     * status has changed.
     *
     * @param message the message to show.
     */
    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated toggles replace the text instead of queuing
            // messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** A Toast, so we don't flood the user with toasts */
    private Toast toast = null;

    /**
     * Whether the device has a phone and can have a ringtone
     *
     * @return false if the device has no phone, true otherwise.
     */
    private boolean isGsmPhone() {
        boolean isGsmPhone;

        // Devices without a phone can't ring. A missing telephony service
        // counts as a phone.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // An absent telephony service counts as a phone; only PHONE_TYPE_NONE rules it out.
        isGsmPhone = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return isGsmPhone;
    }

    /**
     * Get whether we can set the ringtone, alarm sound or notification sound.
     * On Marshmallow (API version 23) or later, the user must approve
     * WRITE_SETTINGS.
     *
     * @return true if the user has granted permission to change settings, or
     * the user is running a version of Android earlier than Marshmallow.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 there is no runtime approval for this, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * For Marshmallow or later, request WRITE_SETTINGS permission so we can
     * set a ringtone.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        // Save request code and track index for later
        permissionRequestCode = requestCode;
        // Stored for onActivityResult, which continues with the storage permission after the
        // settings screen.
        permissionTrackIndex = index;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Changing device settings requires the user to
                                // allow it in the system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app's package.
                                intent.setData(Uri.parse("package:com.SolroRex.sansinternet"));
                                startActivityForResult(intent, SYSTEM_WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            // The negative button falls through to default, so the pending request
                            // is dropped.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User cancelled the dialog
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Start the refresh progress indicator while the playlist is expanded.
     */
    private void startRefreshAnimation() {
        // Before the menu exists, the request is remembered and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu item doesn't exist yet; start the indicator when
            // onCreateOptionsMenu is called.
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop the refresh progress indicator.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in every case, so a later menu creation does not restart a finished refresh.
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // If a playlist is active, set display state immediately
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service playing this playlist, the controls show an idle state: disabled
            // bar, 0:00 times and the no-track title.
            if (audioService == null || !this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle (getString(R.string.no_track));

                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit.
                    this.seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no view is known yet or the placeholder is
                    // showing, so an error message stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle (audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String timeValue;
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeValue = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeValue = "0:00";
                    }
                    setCurrentTimeText(timeValue);

                    int duration = audioService.getDuration();
                    timeValue = "0:00";
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        timeValue = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeValue);

                    if (audioService.isPlaying()) {
                        // Keep the progress updated while playing
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Replaced on each refresh. User drags always update the time text, but they seek
                // only while this playlist is playing.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            // Update current play position
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Update time text view
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Set the current time text; look up the view if it is not known yet
     */
    private void setCurrentTimeText (String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Set the total time text; look up the view if it is not known yet
     */
    private void setTotalTimeText (String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Set the player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while bound or already in progress, so a quick restart does not bind
        // twice.
        if (!serviceBound && !bindingInProgress) {
            // Bind to the audio service
            bindingInProgress = true;
            Intent playIntent = new Intent("com.SolroRex.sansinternet.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);

            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        cacheBound = bindService(new Intent("com.SolroRex.sansinternet.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Receivers are created only after onStop has cleared them, so each is registered once per
        // start.
        if (this.audioServiceReceiver == null) {
            // Respond to state changes
            IntentFilter intentFilter =
                    new IntentFilter("com.SolroRex.sansinternet.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.SolroRex.sansinternet.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.SolroRex.sansinternet.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Establish broadcast receiver to handle setting of ringtones.
            IntentFilter intentFilter =
                    new IntentFilter("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.SolroRex.sansinternet.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        // Establish event handler that listens for playlist broadcasts
        if (this.playlistManagerReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.SolroRex.sansinternet.Audio590534.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.SolroRex.sansinternet.Audio590534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.SolroRex.sansinternet.Audio590534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.SolroRex.sansinternet.Audio590534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.SolroRex.sansinternet.Audio590534.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Draws the controls from the current state. onServiceConnected refreshes them again once
        // the service arrives.
        refreshPlayerUi();
    }

    /**
     * Handle the Audio Activity being stopped by unbinding the service and
     * unregistering the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio590534_PlaylistManager.isSavingOrExpanding(this)) {
            // Write the playlist to a file on the device
            savePlaylistToFile();
        }

        if (this.cacheTask != null) {
            // Cancelled so the sync stops changing the cache and the adapter while stopped.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A pending binding is undone too. bindingInProgress is cleared together with the binding,
        // so onStart binds again.
        if (this.serviceBound || this.bindingInProgress) {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        if (this.cacheBound) {
            this.unbindService(cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // In any case, set to maybe be garbage collected.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * Update the shuffle and repeat indicators from the current modes
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Update the shuffle mode indicator
     *
     * @param mode the mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                // SHUFFLE keeps the current drawable and only recolors it.
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat mode icon
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the new repeat mode and flash a message about the new setting
     *
     * @param mode the new mode
     *
     * @param message the message to display about the new mode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the repeat mode in the audio service
        if (this.audioService != null) {
            // The mode goes to the service, the activity's list and the preferences, so
            // getRepeatMode agrees with all three.
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        // Save the mode
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Set the new shuffle mode and flash a message about the new setting
     *
     * @param mode the new mode
     *
     * @param message the message to display about the new mode
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Shuffling happens when the mode is set, not at playback.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Also update the playlist in the audio service
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when it is a different object. The
            // shared instance adopted in onServiceConnected was already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);

        // Save the mode
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Set the current track title text and remember it as the status text;
     * look up the view if it is not known yet
     */
    private void setTrackTitle (String text) {
        // statusText is stored even before the view exists, and onSaveInstanceState keeps it
        // across recreation.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }

        // Set the track title view
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * End the pending fetch before the track info fields are filled
     */
    void endTrackInfoFetch() {
        // Cleared first, so a cancel of the progress dialog after this point finds nothing to
        // cancel.
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Ready the track info view for new fields
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
}
