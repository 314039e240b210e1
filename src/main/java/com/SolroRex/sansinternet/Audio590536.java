/*
 * Shows one audio playlist with a player bar and drives playback through a bound AudioService,
 * while AudioCacheService keeps track of downloaded copies of tracks. The playlist is either built
 * at once from resource arrays or, when it is expandable, loaded and expanded by
 * Audio590536_PlaylistManager. PlaylistManagerReceiver turns that service's local broadcasts into
 * a new playlist and syncs it into the player service. onStart binds both services and registers
 * the receivers, and onStop undoes each of these. refreshPlayerState reads the player service
 * directly, and AudioServiceReceiver reacts to the service's broadcasts.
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

public class Audio590536 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * A single checker is shared by every instance of this activity; isParentReachable asks it,
     * with the "material" tag, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Key for AppNames, where -1 means unset and onCreate then fills in the default key. Share
     * actions use it to name the app when a track yields no description.
     */
    int appNameKey = -1;

    /**
     * Action code held while a permission dialog or the write-settings screen is up: 1 is
     * ringtone, 2 notification and 3 alarm, matching the context menu groups. -1 means nothing is
     * pending, and every outcome path puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, paired with pendingRequestCode and
     * cleared with it. onRequestPermissionsResult reads it because the system callback carries no
     * track index.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in each onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;
    /**
     * showToast reuses one Toast, so a new message replaces the text of the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * ARGB colour for the player icons and texts, white at alpha 0xDF to start with.
     * applyColorTheme overwrites it from the toolbar theme or from the swatch text colour.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Colour for the shuffle and repeat indicators while their mode is off. applyColorTheme sets
     * it to activeColor or to a theme-derived variant of it.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and callers compare it with the no_track string to tell whether a real title
     * is showing.
     */
    private String currentTitle;

    /**
     * Feature switches. Each of the first four gates its context menu entry and its handling in
     * onContextItemSelected, and shareMenuEnabled decides whether the toolbar share action stays.
     * All of them start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink: the next tick shows the current time when this is true and
     * hides it when false, then flips it.
     */
    private boolean textBlinkOn = false;
    /**
     * Created during construction, so it posts to the main thread. Background task callbacks use
     * it to reach dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It waits for
     * both the playlist and the bound service. Whichever of refreshList or onServiceConnected sees
     * both first consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once the service and the playlist are ready. onCreate clears it,
     * and it is dropped after one attempt.
     */
    private boolean pendingAutoPlay;

    /**
     * True when the resource track arrays need the playlist manager to expand them. It is restored
     * from saved state, so a rotation doesn't recompute it while a load is still running.
     */
    private boolean playlistExpandable;

    /**
     * Set once in onCreate; all three receivers below are registered and unregistered through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart, which registers it, and onStop, which
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item whose action view shows progress. It is null before the menu is built
     * and when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before refreshItem existed, so onCreateOptionsMenu can
     * show the progress then. It is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved across rotation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be up, and its OK and cancel handlers clear it.
     * onPrepareDialog fills the dialog only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * Dialog field texts, filled by setTrackInfo or by the track info listeners. They are saved in
     * instance state so the dialog can be rebuilt after rotation, and an empty or null field hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched; showing DIALOG_TASK_RUNNING starts the fetch for it. It
     * is parcelled under "GettingTrackInfo", so a rotation starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     * endTrackInfoFetch drops it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Endpoint compared by isNewBadHtml and saved under "LastBad7Html". It is volatile, so a write
     * made on one thread is seen by reads on another.
     */
    volatile String lastBadUrl;

    /**
     * The activity's own playlist. onServiceConnected swaps in the service's object when it is the
     * same playlist, and the manager broadcasts replace it with a loaded or expanded one.
     */
    private Playlist playlist;
    /**
     * Null until the first connect. onStop unbinds without clearing it, and only onDestroy sets it
     * back to null.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so onStart and playTrack don't bind twice before the
     * connection arrives. onStop resets it.
     */
    private boolean bindRequested;
    /**
     * cacheBound is set from bindService's result in onStart and again on connect. cacheSyncTask
     * is the pass started by each connect and cancelled in onStop.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheListener mediaTask;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound = false;

    private View trackInfoView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * While playback is paused, each tick toggles the current-time text between visible and
     * invisible. hideTimeBlink stops it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position and reschedules itself 1000 ms later only while
     * the service reports playing, so the poll ends by itself on pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Player binding. On connect it reconciles the service's playlist with this one and then runs
     * any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries the service object in its service field.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // Shows the service's state before the playlist checks below, which may replace
            // playlist.
            refreshPlayerState();

            // A service already paused on this playlist starts the time blink at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes this one without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The same playlist is already in the service, so its object replaces the
                    // local one. Index and state are then shared, and the adapter is pointed at
                    // that object.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay waits for the bind because playTrack needs audioService. autoPlayTrack,
                // from the launching intent, wins over pendingAutoPlay. Both are cleared so a
                // later reconnect doesn't replay them. As in refreshList, the track plays only if
                // the service is stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators follow the stored modes; the playlist or service modes are used only
            // when no stored mode is read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag drops: audioService keeps its reference and bindRequested stays set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The cache file names are set again on every connect, and the cache sync task runs. On
        // disconnect, cacheBound and mediaTask are dropped.
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio590536_cache.dat");
            // The task reads the activity's fields from its background thread through this
            // reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio590536.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            mediaTask = null;
        }
    };

    /**
     * Resource id of the toolbar_theme attribute; applyColorTheme treats 0 as no theme.
     */
    private int getColorTheme()
    {
        return ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen in a fixed order: controls, list, saved state, then the playlist source.
     * Restored flags such as showingTrackInfo and playlistExpandable are therefore known before
     * any load starts. The playlist comes from one of three paths: a load already running in the
     * manager, a new manager load for expandable arrays, or a direct build from the resource
     * arrays.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590536_activity_title);

        // Set up playback controls
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is swapped for the music_controls layout, and with NO_ID the inflated view
            // keeps the id given in that layout.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View rootView = viewStub.inflate();
            if (rootView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up here and again lazily in updatePlayPauseButtons. Any button the
        // layout lacks just stays without a listener.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list's own size doesn't depend on adapter contents, so RecyclerView can skip
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameKey == -1)
        {
            appNameKey = AppNames.getDefaultNameKey(this);
        }

        // True when a track info fetch was running at save time. Like an open info dialog, it
        // drops the playlist max age from one day to 0.
        boolean fetchExtendedData = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restores the track info state saved in onSaveInstanceState. A restored pendingItem
            // makes the progress dialog start its fetch again.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                fetchExtendedData = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, before the service is bound.
            currentTitle = savedInstanceState.getString("StatusText");

            if (currentTitle != null)
            {
                setTrackTitle(currentTitle);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Decide what to add to the playlist
        Intent intent = getIntent();
        if (intent != null)
        {
            // Only AutoPlayTrack is kept from the intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // A load already running is not started again, and its result comes back through
        // PlaylistManagerReceiver. Expandability is computed here only on a fresh start, because
        // saved state already holds it.
        if (Audio590536_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio590536_track_types, R.array.Audio590536_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Progress is shown only while the manager is expanding.
            if (Audio590536_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio590536_track_types, R.array.Audio590536_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // One day is 24*60*60*1000 = 86,400,000 ms.
                long freshnessMilliseconds = (!showingTrackInfo && !fetchExtendedData) ? 24*60*60*1000 : 0;
                loadPlaylist(freshnessMilliseconds);
            }
            else
            {
                // The arrays aren't expandable, so the playlist is built here from the four
                // resource arrays. It gets the stored modes and the class name as id, and
                // refreshList binds it without any manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio590536/playlist_1028815_503402_590536";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withTracks(this,
                        R.array.Audio590536_track_files, R.array.Audio590536_track_titles, R.array.Audio590536_track_descriptions, R.array.Audio590536_track_types);
                trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is up.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to derive the colours from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Writes the first fully visible row, the playlist's playback state name and its current index
     * to this activity's preferences. When no row is fully visible, NO_POSITION is stored as 0.
     * commit writes synchronously, so the values are on disk before the caller goes on.
     * refreshList reads listIndex back to restore the scroll.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION)
            {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches with
     * this one. Most player controls act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 on, writing system sounds needs the WRITE_SETTINGS grant from the settings
     * screen. Earlier versions need no runtime step here.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A phone type of NONE means the device has no voice telephony. Without a TelephonyManager the
     * device is taken as voice capable. Ringtone actions require this.
     */
    private boolean isVoiceCapable()
    {
        boolean isVoiceCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            isVoiceCapable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isVoiceCapable;
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists, the request
     * is stored and onCreateOptionsMenu shows it later.
     */
    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and drops any stored request, so a later menu build doesn't show it.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds playlist to the list: the first call creates the adapter, and later calls swap its
     * playlist. It then restores the saved scroll row and, once the service is bound, runs a
     * pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590536));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int lastFirstVisibleItemIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(lastFirstVisibleItemIndex);
            }
        }

        // Autoplay needs both the playlist and the service, and without the service the flags stay
        // set for onServiceConnected. A track starts only when the service is stopped, or paused
        // on another playlist, so playback already under way is left running.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when the service state keeps it from playing.
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * All shuffle and repeat modes live in this one named file, so they persist across launches.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.SolroRex.sansinternet.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, with OFF as the default. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException. The playlist, service and OFF fallbacks run only
     * when repeatMode is still null after the read.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Brings the player bar in line with the service. When the service plays this playlist, the
     * seek bar gets the duration as its max, the position and times are set, a drag listener is
     * attached, and the poll starts if the service is playing. Otherwise the bar is disabled, both
     * times read "0:00" and the no_track title shows. The seek bar is looked up on each call
     * because onStop clears it.
     */
    private void refreshPlayerState()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no title is set, or
                    // the title reads no_track. playTrack and onStop clear trackTitleView to force
                    // this.
                    if (trackTitleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 shows "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second poll in progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

                return;
            }

            // With no service, or another playlist in it, the bar is reset and the list redrawn so
            // that row states clear.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            hideTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets a track as a system sound once WRITE_EXTERNAL_STORAGE is granted. The request code and
     * index are stored first, so the dialog, onRequestPermissionsResult and onActivityResult can
     * finish or drop the action. If permission is already granted, setAsSound runs at once. If the
     * system wants a rationale, a confirm dialog asks first; otherwise the system dialog is
     * requested straight away.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The stored code is reused as the request code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Audio590536.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // Declining or dismissing the dialog drops the pending
                                        // action.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any other
            // code does nothing.
            switch (requestCode)
            {
                case 1:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index and a non-live track,
     * plus voice capability for ringtones only, and toasts the first failure. When all pass, it
     * starts SetRingtoneService with the item, the playlist folder and the type. Example: on a
     * device without telephony, TYPE_RINGTONE toasts unable_to_set_ringtone_on_wifi while
     * TYPE_NOTIFICATION still goes ahead.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    if (!item.trackType.isLiveStream())
                    {
                        if (isVoiceCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String typeName = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getSoundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the playlist to the manager through its static setter before starting the SAVE action,
     * so the service finds it when the intent runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.SolroRex.sansinternet.Audio590536.PlaylistManager.action.SAVE", null,
                this, Audio590536_PlaylistManager.class);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio590536_playlist.json");
        Audio590536_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the manager's LOAD action on the playlist JSON with the given max age. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.SolroRex.sansinternet.Audio590536.PlaylistManager.action.LOAD", null,
                this, Audio590536_PlaylistManager.class);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio590536_playlist.json");
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four resource arrays inside the manager service. A trackless
     * playlist with the same key, policy, modes and id as onCreate's direct build is handed over
     * statically, and the array ids travel in the intent. The manager saves after expanding.
     * Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.SolroRex.sansinternet.Audio590536.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio590536_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio590536/playlist_1028815_503402_590536";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio590536_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590536_track_files);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590536_track_titles);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590536_track_descriptions);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590536_track_types);
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio590536_playlist.json");
        intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Makes index current locally. When the adapter has that item and the service is bound, it
     * gives the service this playlist and sends the play action with the index. Without the
     * service, only the local index changes. A missing binding is requested with the same intent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the next refreshPlayerState to find the view again and take the service's
            // now-playing text.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerState();
            }
        }
    }

    /**
     * The view is found on first use and cached, and a missing view leaves the call without
     * effect.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Empty or null text is ignored.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * currentTitle is set even when the view is missing, so the saved state still holds the text.
     */
    private void setTrackTitle(String text)
    {
        currentTitle = text;

        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Does nothing until setCurrentTime has found the time view.
     */
    private void hideTimeBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one track. Example: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)"; title and album "Alb" alone give "Song (Alb)". With no title, the uri is
     * used instead. A web link with a title also gets its uri appended. The result is wrapped in
     * the listening_to string, unless it is empty: the caller then names the app.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = trackTitle;
                // Example: title "Song" with only year "1999" gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = text + " (";
                    if (hasArtist)
                    {
                        text = text + artist;
                        if (hasAlbum)
                        {
                            text = text + ", " + album;
                        }
                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text = text + album;
                        if (hasYear)
                        {
                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text = text + year;
                    }
                    text = text + ")";
                }

                if (item.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else
            {
                String source = item.uri;
                if (source != null && source.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * A color of -1 derives activeColor from the toolbar theme, and a theme id of 0 then leaves
     * the previous activeColor. Any other color is taken as is; onToolbarSwatchReady passes its
     * text colour this way. inactiveColor comes from the theme and activeColor, or equals
     * activeColor when there is no theme. Player icons and texts get activeColor, and the shuffle
     * and repeat indicators get inactiveColor until their update methods tint them by mode.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            color = this.getColorTheme();
            if (color != 0)
            {
                color = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, color));
                this.activeColor = color;
            }
        }
        else
        {
            this.activeColor = color;
        }

        inactiveColor = this.activeColor;
        int theme = this.getColorTheme();
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), this.activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.activeColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.activeColor);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.activeColor);
    }

    /**
     * SHUFFLE tints the indicator with activeColor and keeps its drawable. Any other mode restores
     * the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * preferences, in that order. Turning shuffle on reshuffles the local list and redraws it.
     * Turning it off only changes the mode field, with no reordering here. The service's copy is
     * reshuffled on its own only when there is no local playlist or hasSameOrder reports that the
     * two orders differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu picks pass null, so only indicator clicks show a toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and any other unlisted mode show the plain repeat icon in inactiveColor. ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference. Unlike shuffle, no reordering is involved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Gives the name of a RingtoneManager type for toasts; any other type throws
     * IllegalArgumentException. Callers only pass the three types handled.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                nameId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                nameId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                nameId = R.string.alarm_sound;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * True for a non-null endpoint that differs from lastBadUrl.
     */
    private boolean isNewBadHtml(String endpoint)
    {
        return endpoint != null && !endpoint.equals(lastBadUrl);
    }

    /**
     * False when the cache service isn't bound or the track's url is null or empty.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Fills the dialog fields for a live stream. Stream info that isn't the shared empty instance
     * (compared by reference) adds the song title under the item title after a blank line. It also
     * builds a five-line stream text: status, listeners, peak, max and bitrate. Example: title
     * "Radio" and song "Tune" give "Radio", an empty line, then "Tune". Artist, album and year are
     * emptied so values from an earlier track don't show.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        String shoutcastText = "";
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            StringBuilder shoutcastBuilder = new StringBuilder();
            // Any non-zero status counts as online.
            String status = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

            shoutcastText = shoutcastBuilder.append(status).append(lineSeparator).
                    append(listeners).append(lineSeparator).
                    append(peakListeners).append(lineSeparator).
                    append(maxListeners).append(lineSeparator).
                    append(bitrate).
                    toString();
        }
        else
        {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from any thread. The fetch state ends at once, so a late cancel does nothing,
     * and the dialog swap is posted to the main thread. There the progress dialog is removed
     * before the info dialog shows.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        endTrackInfoFetch();

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_TASK_RUNNING);
                    setTrackInfo(item, shoutcastInfo);
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Points the service at a newly loaded or expanded playlist while keeping its place; callers
     * have already assigned the new list to playlist. A service on a different playlist is left
     * untouched. For the same playlist, the service's index is kept if its item is the current
     * one; otherwise the current item is searched for in the new list by item, then by uri.
     * Example: index 2, current item at 5 in the new list, gives 5. The playback state is then
     * copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.resetSharedState();
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        serviceIndex = -1;
                        if (serviceItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by which. Back or an outside touch
     * goes to onCancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending action, then offers the system write-settings screen for this package.
     * Accepting opens it with request code 50, and onActivityResult resumes from there. Declining
     * or cancelling drops the action.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.SolroRex.sansinternet"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen, a granted permission resumes the stored action
        // through the storage permission step; otherwise the action is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 come from setSoundWithPermission. An empty grantResults, as when the
     * request is interrupted, counts as denied. The track comes from pendingTrackIndex, and the
     * pending action is cleared on every path, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlayerState();
        retainingConfig = false;
    }

    /**
     * Returning from the stopped state rechecks an expandable playlist. EXPANDED status expands
     * again from resources, SAVED reloads the saved file with a one-day limit, and other statuses
     * leave the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio590536_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24*60*60*1000);		// One day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed to rebuild the track info dialogs and the menu progress after rotation.
     * The dialog's scroll offset is read from its view now, because that view doesn't survive
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", currentTitle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Connects this screen to its services and broadcasts. The player service is bound with its
     * START action unless a binding already exists or is pending, and the cache service is bound
     * on every start. Each receiver is registered only when its field is null. refreshPlayerState
     * then runs with whatever audioService holds, before the new connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.SolroRex.sansinternet.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a failed bind is not unbound in onStop.
        cacheBound = bindService(new Intent("com.SolroRex.sansinternet.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SolroRex.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.SolroRex.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.SolroRex.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio590536.AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.SolroRex.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio590536.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.SolroRex.sansinternet.Audio590536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.SolroRex.sansinternet.Audio590536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.SolroRex.sansinternet.Audio590536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.SolroRex.sansinternet.Audio590536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.SolroRex.sansinternet.Audio590536.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio590536.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerState();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding it. The sync task is cancelled before the cache service it reads is unbound.
     * Cached views are dropped so the next start looks them up again, and menu progress is hidden.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio590536_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending binding is undone too. Resetting bindRequested lets the next onStart bind again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A backgroundColor of -1 leaves the controls' background as it is; the text colour always
        // goes through applyColorTheme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio590536_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF : {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem item = repeatMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When enabled, share sits on the toolbar with its icon. The refresh item is kept only when
     * needRefreshAction holds, and progress requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Managed dialog ids: onCreateDialog builds each dialog, and onPrepareDialog fills it or
     * starts its work before every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TASK_RUNNING = 3;

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach it, and OK and cancel clear showingTrackInfo. Cancelling the progress dialog while
     * a task runs cancels the task, clears the item and removes the dialog.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog returnDialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                returnDialog = builder.setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }

            case DIALOG_TASK_RUNNING:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TASK_RUNNING);
                        }
                    }
                });
                returnDialog = progressDialog;
                break;
            }

            default:
            {
                returnDialog = super.onCreateDialog(id);
            }
        }
        return returnDialog;
    }

    /**
     * Runs before each show. For the info dialog it writes the stored fields and hides each
     * section's heading, line and text when that field is empty. For the progress dialog it starts
     * the fetch for pendingItem. Each show, including the one restored after rotation, therefore
     * starts a new task.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless the dialog is meant to be up and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String text;
                    // An empty title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text = trackInfoTitle;
                    }
                    else
                    {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_TASK_RUNNING:
            {
                // Captured as final for the callbacks below.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    // For a live stream, BadHtmlTask runs against the uri. If the uri equals
                    // lastBadUrl, empty info is shown straight away instead.
                    if (item.trackType.isLiveStream())
                    {
                        String endpoint = item.uri;
                        if (!isNewBadHtml(endpoint))
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }

                        pendingItem = item;

                        final AudioInfoResultListener resultListener = new AudioInfoResultListener() {
                            public void onAudioInfoResult(final ShoutcastInfo shoutcastInfo) {
                                // A page without stream info (null) is remembered in lastBadUrl
                                // by Audio590536ShoutcastInfoListener, so it is not fetched again.
                                if (shoutcastInfo == null) {
                                    new Audio590536ShoutcastInfoListener(Audio590536.this, item).onBadHtml(endpoint, BadHtmlTask.NO_DATA);
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, shoutcastInfo);
                                        }
                                    });
                                    // A failed fetch (empty info) is also told by a toast.
                                    if (shoutcastInfo == ShoutcastInfo.empty()) {
                                        handler.post(new Audio590536ShowTrackInfoError(Audio590536.this));
                                    }
                                }
                            }
                        };

                        // Kept in pendingTask so the progress dialog's cancel or onDestroy can
                        // stop it.
                        BadHtmlTask task = new BadHtmlTask(resultListener);
                        pendingTask = task;

                        task.execute(new String[]{endpoint});
                    }
                    else
                    {
                        pendingItem = item;

                        // Audio590536TrackInfoListener shows the artist, album and year read from the
                        // file.
                        final TrackInfoCallback resultListener = new Audio590536TrackInfoListener(this, item);

                        // Assets are opened relative to the playlist folder when the folder is
                        // non-empty. Example: folder "album1" and uri "a.mp3" open "album1/a.mp3".
                        // If opening fails, the pending state is cleared, empty info is shown and
                        // Audio590536ShowTrackInfoError toasts unable_to_get_track_info.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(resultListener);
                            pendingTask = task;

                            try
                            {
                                String assetName = item.uri;
                                // A playlist still loading after a rotation gives no folder.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetName = folder + "/" + assetName;
                                }

                                // openFd throws an IOException subclass for an asset stored
                                // compressed, and the catch below handles it.
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                    handler.post(new Audio590536ShowTrackInfoError(this));
                                }
                            }
                        }
                        else
                        {
                            // Tracks that aren't assets are read from their uri by StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(resultListener);
                            pendingTask = task;

                            String source = item.uri;
                            task.execute(new String[]{source});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, the progress dialog is removed on the next turn of
                    // the main loop.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(DIALOG_TASK_RUNNING);
                            }
                        });
                    }
                }
                break;
            }

            default:
            {
                // Do nothing
            }
        }
    }
    
    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id: 6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back. The
     * ringtone entry also needs a voice-capable device.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Create custom menu
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position,0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isVoiceCapable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the track index as the item id. Most branches that fail
     * their checks break out and still report the item as handled. Id -1 and unknown groups go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        int trackIndex = aItem.getItemId();
        Intent intent;

        if (trackIndex == -1)
        {
            return super.onContextItemSelected(aItem);
        }

        switch (aItem.getGroupId())
        {
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Without WRITE_SETTINGS the settings screen is offered first, and its return
                    // in onActivityResult continues with the storage permission.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, trackIndex);
                        return true;
                    }
                    else
                    {
                        requestWriteSettings(1, trackIndex);
                        return true;
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, trackIndex);
                        return true;
                    }
                    else
                    {
                        requestWriteSettings(2, trackIndex);
                        return true;
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, trackIndex);
                        return true;
                    }
                    else
                    {
                        requestWriteSettings(3, trackIndex);
                        return true;
                    }
                }
                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    intent = null;

                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // An empty description falls back to naming the app.
                            String text = describeTrack(item);
                            if (text.length() == 0)
                            {
                                String appName = AppNames.getName(this, this.appNameKey);
                                text = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 6:
            {
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        item.trackType.isLiveStream();
                        // Showing the progress dialog starts the fetch for pendingItem in
                        // onPrepareDialog.
                        pendingItem = item;
                        showDialog(DIALOG_TASK_RUNNING);
                    }
                }
                return true;
            }
            case 11:      //Cache and Play
            {
                if (this.playlist == null)
                {
                    break;
                }

                AudioItem item = this.playlist.getItem(trackIndex);
                if (item == null || !item.isDownloadable() || item.trackType.isLiveStream())
                {
                    break;
                }

                // A fresh request code keeps this PendingIntent from matching, and so reusing, one
                // made earlier for another track.
                int requestCode = IdGenerator.next();

                // Create intent to be launched when downloading is complete
                Intent playIntent = new Intent("com.SolroRex.sansinternet.audio.action.PLAY", null,
                        this, AudioService.class);
                playIntent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);

                if (this.playlist != null)
                {
                    playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_ID", this.playlist.id);
                }
                playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio590536_PlaylistManager.getActionPrefix());

                String title = item.title;
                if (title != null && !title.isEmpty())
                {
                    playIntent.putExtra("com.SolroRex.sansinternet.extra.TITLE", title);
                }

                Intent loadIntent = Audio590536_PlaylistManager.buildLoadIntent(this,"Audio590536_playlist.json");
                // The manager's load intent travels as a PendingIntent extra under its own fresh
                // request code.
                playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service downloads directly with the play intent. Otherwise the
                // DOWNLOAD action carries the same intent with AUTOPLAY set.
                if (this.audioCacheService != null)
                {
                    this.audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                }
                else
                {
                    intent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", item.uri);

                    intent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", true);
                    intent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY_INTENT", pendingIntent);

                    startService(intent);
                }

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

            case 12:        //Cache
            {
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream())
                    {
                        // Same split as cache-and-play, without any play intent.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        else
                        {
                            intent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", item.uri);

                            intent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", false);

                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }

            case 13:        //Refresh
            {
                if (this.playlist != null && this.audioCacheService != null)
                {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Cancels the download for the track's uri.
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }

            case 14:         //Play only
            case 15:
            {
                playTrack(trackIndex);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16:            //Pause
            {
                if (audioService != null && this.playlist != null)
                {
                    boolean differentPlaylist = !this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and stop act only when this playlist is in the service and the index
                    // is its current track.
                    if (!differentPlaylist && this.playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 17:            //Stop
            {
                if (audioService != null && this.playlist != null)
                {
                    boolean differentPlaylist = !this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!differentPlaylist && this.playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 18:            //Clear audio cache entry
            {
                if (audioService != null && this.playlist != null)
                {
                    boolean differentPlaylist = !this.playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean serviceRefreshed = false;
                    // The current track is rewound to 0 and its cache size zeroed. Any other track
                    // only gets its size zeroed, which needs the cache service. The list is then
                    // redrawn.
                    if (!differentPlaylist && this.playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);

                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setSize(this.playlist.getItemUri(trackIndex), 0);
                        }
                        serviceRefreshed = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setSize(this.playlist.getItemUri(trackIndex), 0);
                        serviceRefreshed = true;
                    }

                    if (serviceRefreshed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19:            //Delete (from cache)
            {
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        else
                        {
                            intent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", item.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }


            default:
            {
                return super.onContextItemSelected(aItem);
            }
        }

        return true;
    }

    /**
     * Shuffle entries leave handled false, so the base class also sees them. The repeat entries
     * count as handled only when there is a playlist.
     */
    public boolean onOptionsItemSelected(MenuItem aItem)
    {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (aItem.getItemId())
        {
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                // Always answers with the no_current_track toast.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll is saved first so refreshList can restore it when the expanded
                // playlist arrives.
                savePlayerState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share:
            {
                // The share text prefers the service's now-playing text plus its item's url, even
                // when the service plays another playlist. Without a service track it describes
                // the playlist's current item, and empty text falls back to the app name.
                String status = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        status = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl())
                    {
                        if (status.length() > 0)
                        {
                            status = status + " ";
                        }
                        status = status + item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    status = describeTrack(currentItem);
                }

                if (status.length() == 0)
                {
                    String appName = AppNames.getName(this, appNameKey);
                    status = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
            {
                // Stop goes to the service whatever playlist it holds.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(aItem);
    }
    
    @Override
    public void onClick(View v)
    {
        if (v == null) return;

        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            // Play gives the service this playlist and plays its current index, or 0 without a
            // playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }

        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (viewId == R.id.prev)
        {
            // With this playlist in the service, the service moves to the previous track.
            // Otherwise only the local current index moves, without playback, and the list
            // redraws.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }

        else if (viewId == R.id.next)
        {
            // Same as prev, with a MANUAL advance for the local move.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }

        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Updates the player bar from AudioService broadcasts and ignores all of them unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.SolroRex.sansinternet.broadcast.STATE_CHANGED".equals(broadcastAction))
            {
                // The state extra holds a PlaybackState constant name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.SolroRex.sansinternet.extra.STATE"));
                intent.getIntExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
                switch (newState)
                {
                    // Preparing already shows pause and resets the time, before the service
                    // reports Playing.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        break;
                    }

                    // Paused keeps the position shown and blinks it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideTimeBlink();

                        // A real title is blanked on stop, while no_track stays.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rows redraw after every state change so their state marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED".equals(broadcastAction))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.SolroRex.sansinternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            else if ("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
            {
                // Empty text shows no_track. Real text arriving while the service is stopped and a
                // title is showing blanks the title instead, matching the Stopped handling.
                String text = intent.getStringExtra("com.SolroRex.sansinternet.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }

            else if ("com.SolroRex.sansinternet.broadcast.TRACK_CHANGED".equals(broadcastAction))
            {
                // No action
            }

            else if ("com.SolroRex.sansinternet.broadcast.ERROR".equals(broadcastAction))
            {
                String errorMessage = intent.getStringExtra("com.SolroRex.sansinternet.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // An error message replaces the title text.
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Registered in onStart for SetRingtoneService's success and error broadcasts; neither branch
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();
            if ("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET".equals(broadcastAction))
            {
                // No action
            }
            else if ("com.SolroRex.sansinternet.SetRingtoneService.ERROR".equals(broadcastAction))
            {
                // No action
            }
        }
    }

    /**
     * Background pass over each track of the playlist that reconciles cache records with files on
     * disk and with playback state. If any record changed, the list is redrawn on the main thread.
     * activity must be set before execute. A cancel stops the loop between tracks and suppresses
     * the redraw.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio590536 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object aResult)
        {
            // Unboxes the result of doInBackground.
            boolean refreshAdapter = (Boolean)aResult;

            if (!isCancelled() && refreshAdapter && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean refreshAdapter = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // fileExists below is false whenever isWifi is false. So off Wi-Fi,
                // persistent entries lose persistence and downloaded ones go back to NONE.
                boolean isWifi = ConnectivityChecker.isWifi();
                boolean isConnected = ConnectivityChecker.isConnected();
                if (activity.audioService != null)
                {
                    // Computed once per pass. When another playlist plays, AudioItem.empty() is
                    // compared instead of the service's item.
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean isCurrentAudioItem = item.isSameTrack(currentAudioItem);
                            // Only tracks the cache service reports as downloaded are reconciled.
                            if (activity.audioCacheService.isDownloaded(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A retained entry whose file is gone loses retention.
                                if (cacheItem.retained)
                                {
                                    boolean fileExists = isWifi && activity.cacheFileExists(itemUri);
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setRetained(itemUri, false);
                                        refreshAdapter = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry that isn't retained becomes retained when
                                    // its file exists and goes back to NONE otherwise; either way
                                    // the list redraws.
                                    boolean fileExists = isWifi && activity.cacheFileExists(itemUri);
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setRetained(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshAdapter = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // QUEUED entries start downloading when isConnected holds and the
                                // track is downloadable and not a live stream.
                                if (isConnected && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Kick off queued downloads only on an unmetered connection
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on a track that isn't the one
                                    // playing from this playlist becomes STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrentAudioItem)
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        refreshAdapter = true;
                                    }
                                }
                            }

                            // The playing track's mark mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused.
                            if (isPlayingThisPlaylist && isCurrentAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshAdapter = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service, only the retention and file checks run, and
                    // queue and play marks are left alone.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.retained)
                                {
                                    boolean fileExists = isWifi && activity.cacheFileExists(itemUri);
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setRetained(itemUri, false);
                                        refreshAdapter = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = isWifi && activity.cacheFileExists(itemUri);
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setRetained(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService localService = activity.audioCacheService;
            }

            return new Boolean(refreshAdapter);
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's static
     * current playlist, keep the stored modes, sync the service, rebind the list and refresh the
     * indicators. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String broadcastAction = intent.getAction();
            if ("com.SolroRex.sansinternet.Audio590536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction))
            {
                // Decided before playlist is replaced. It is true when the service is bound and
                // has no playlist, or one matching the old local playlist; the service is then set
                // to the new list again after the sync.
                boolean resetPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    resetPlaylist = false;
                }

                // Modes are read before the swap, so the new list takes the stored modes rather
                // than whatever it carried.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio590536_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    if (resetPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The player bar and the blink are refreshed only after a load; after an
                    // expand, the progress is ended below instead.
                    refreshPlayerState();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }

            else if ("com.SolroRex.sansinternet.Audio590536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction))
            {
                expandPlaylist();
            }

            else if ("com.SolroRex.sansinternet.Audio590536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction))
            {
                boolean resetPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    resetPlaylist = false;
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio590536_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (resetPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            }

            else if ("com.SolroRex.sansinternet.Audio590536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction))
            {
                // No action
            }

            else if ("com.SolroRex.sansinternet.Audio590536.PlaylistManager.broadcast.ERROR".equals(broadcastAction))
            {
                String status = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra holds a PlaylistStatus constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            // Only an expand failure changes the screen, by ending the progress.
                            hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ends the pending lookup, so a cancel that comes after the result has arrived does nothing.
     */
    void endTrackInfoFetch()
    {
        // Only the references are dropped; a running task is not cancelled here.
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Readies the info view for new fields: the scroll offset is reset so new info starts at the
     * top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }
}
