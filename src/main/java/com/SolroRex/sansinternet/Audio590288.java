/*
 * Drives a music player screen: it lists tracks in a RecyclerView, binds to AudioService to play
 * them and to AudioCacheService to download and track cached copies, and listens for local
 * broadcasts from the audio service, the ringtone service and Audio590288_PlaylistManager. The
 * playlist is either built straight from resource arrays or loaded, expanded and saved as a JSON
 * file by the playlist manager, and each new copy is handed to the service so both sides work on
 * the same list. Most user actions become Intents sent with startService, while the controls learn
 * about playback from the bound service, a one-second polling loop and the receivers registered in
 * onStart and dropped in onStop. Shuffle and repeat modes live in a named SharedPreferences file
 * and the list scroll position in the activity's own preferences. Setting a track as a ringtone,
 * notification or alarm sound first secures the write-settings grant and then the external storage
 * permission.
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
 * Audio player activity for the track list
 */
public class Audio590288 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  //
  // Private fields and types
  //

  /** The main playlist */
  private Playlist playlist;

  /** The bound audio service */
  private AudioService audioService;

  /** Service connection */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    // Runs once the binding completes: it stores the service, redraws the controls, reconciles the
    // activity's playlist with the one the service holds, and starts any track that was requested
    // before the service was available.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose service reference yields an AudioService; a
      // binder of another kind makes the cast throw ClassCastException.
      audioService = (AudioService)((ServiceBinder)binder).service.get();
      serviceBound = true;

      // Redrawing first lets the seek bar and buttons reflect whatever the service was already
      // doing before any playlist handover below.
      refreshPlaybackUi();

      // A service paused on this activity's list makes the elapsed time blink, the same cue
      // AudioServiceReceiver gives on a Paused broadcast.
      if (audioService != null && isPlayingCurrent() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkController != null) {
          blinkController.start();
        }
      }

      // Service is active
      if (playlist != null && audioService != null) {
        // Three cases: the service has no tracks, so it receives ours; it holds the same playlist,
        // so we adopt its copy; or it plays some other list, which is left alone and only matters
        // for the auto-play check below.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // Copy the activity playlist to the Service
          audioService.setPlaylist(playlist);
          // startPosition 0 and setPlayOnLoad(false) hand the list over without starting playback;
          // playback starts through playTrack or the play button.
          audioService.startPosition = 0;
          audioService.setPlayOnLoad(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          // Activity has a valid playlist and it matches the Service's
          // so use the Service's copy

          // Replace our playlist with the Service's copy
          playlist = servicePlaylist;
          // After the assignment above both sides refer to one Playlist object, so index changes
          // made through the service appear in this list.
          audioService.startPosition = 0;
          audioService.setPlayOnLoad(false);

          // Let the adapter know about the new playlist
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          // The adapter is absent when the list hasn't been built yet; refreshList later creates
          // it with the adopted playlist.
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A track requested by the launch intent takes priority over a pending refresh. Both are
        // reset so that a reconnect doesn't start playback a second time. As in refreshList, the
        // track starts only if the service is stopped, or paused on a different playlist.
        if (autoPlayTrack >= 0) {
          // Auto-play
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            // A track already playing, or paused on this same list, is not interrupted by the
            // auto-play request.
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingRefresh = false;
        } else {
          if (pendingRefresh) {
            playTrack(0);
            pendingRefresh = false;
          }
        }
      }

      // Synch UI with current repeat and shuffle status
      updateShuffleIndicator(getShuffleMode());
      // The modes come from preferences, so the indicators show the saved choice even when the
      // service's own playlist was kept.
      updateRepeatIndicator(getRepeatMode());

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy sets
      // it to null.
      serviceBound = false;
    }
  };

  /** Local broadcast manager for the service receivers */
  private LocalBroadcastManager localBroadcastManager;

  /** Cache service binding and connection */
  private AudioCacheService cacheService;
  /**
   * cacheBound takes the result of bindService in onStart and is set again on connection; onStop
   * reads it to decide whether to unbind.
   */
  private boolean cacheBound;
  /**
   * Once the cache service is bound it is given its data file names and a CacheSyncTask is started
   * to reconcile each playlist item's cache state; onStop cancels that task.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadIfNotFound("Audio590288_cache.dat");
      // A new task is made on every connection because an AsyncTask instance can execute only
      // once; owner is set before execute because doInBackground reads the playlist and both
      // services through it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.owner = Audio590288.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheServiceBinding = null;
    }
  };
  private AudioCacheListener cacheServiceBinding;

  /** We're currently binding to the service */
  private boolean serviceBinding = false;

  /** App name index used for sharing */
  int appNameKey = -1;

  /** GUI controls */
  private SeekBar progressBar;
  /**
   * These views are looked up lazily by the setters that use them; onStop clears trackTitleView
   * and progressBar, and the next use looks them up again.
   */
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /** Playlist/track list */
  protected RecyclerView recyclerView;

  /** Layout manager */
  protected LinearLayoutManager layoutManager;

  /** Pending request code for permission request */
  private int pendingRequestCode = -1;
  /** Pending track index for permission request */
  private int pendingTrackIndex = -1;

  /** Synch with the AudioService */
  private AudioServiceReceiver serviceReceiver;

  /** Synch with the SetRingtoneService */
  private SetRingtoneReceiver ringtoneReceiver;

  /** Synch with the PlaylistManagerService */
  private PlaylistManagerReceiver playlistReceiver;

  /** Status string */
  private String statusText;

  /** Player type to use */
  private PlayerType playerType = PlayerType.STREAM;

  /** Status toast */
  private Toast toast = null;

  /** Color for the icons */
  private int iconColor = 0xDFFFFFFF;
  /**
   * iconColor tints the play, pause, prev and next buttons, the time texts and active indicators,
   * while iconTintColor is the inactive indicator shade; both start as this ARGB value until
   * applyThemeColors replaces them.
   */
  private int iconTintColor = 0xDFFFFFFF;

  /** Bound to the service */
  private boolean serviceBound = false;

  /** Ringtone usage enabled? */
  private boolean ringtoneEnabled = true;

  /** Notification usage enabled? */
  private boolean notificationEnabled = true;

  /** Alarm usage enabled? */
  private boolean alarmEnabled = true;

  /** Share feature enabled? */
  private boolean shareEnabled = true;

  /** Share action item enabled? */
  private boolean shareActionEnabled = true;
  /**
   * Refresh menu item, kept only when the menu is built with needRefreshAction; updateRefreshItem
   * and hideRefreshItem expand and collapse its action view to show expanding progress.
   */
  private MenuItem refreshItem;

  /** Cache sync task */
  private CacheSyncTask cacheSyncTask;

  /** Used for blinking the play time */
  private boolean blinking = false;

  /** Blink controller */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    // Each run flips the elapsed-time view between visible and invisible; the flag records which
    // state the next run applies, and stopBlinking forces the view visible again.
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
        blinking = !blinking;
      }
    }
  });

  /** Progress loop */
  private final Handler mainHandler = new Handler();

  /**
   * Polls the service once per second while it plays: each run copies the position into the seek
   * bar and elapsed-time text and reschedules itself only if isPlaying still holds, so the loop
   * ends on pause or stop, and also once onStop clears progressBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null)
        return;

      if (progressBar != null) {
        int position = audioService.getCurrentPosition();
        // A position of -1 means the service reports none, and the text then reads 0:00.
        if (position != -1) {
          progressBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          progressBar.setProgress(position);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          progressBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /** Track info */
  int trackInfoScrollY;
  /**
   * Track info dialog fields: showTrackInfo fills them, onSaveInstanceState stores them and
   * onCreate reads them back so the dialog survives a configuration change; onPrepareDialog hides
   * each section whose field is empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog (id 3) is up; cleared when the
   * fetch ends, fails, is cancelled or the activity is destroyed.
   */
  AudioItem pendingInfoItem;
  /**
   * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * URL whose info fetch last reported bad HTML; isDifferentHtml returns false for that same URL,
   * so the next request for it skips the fetch. Declared volatile so a write from another thread
   * becomes visible to readers.
   */
  volatile String lastBadUrl;
  /**
   * True while the track info dialog (id 2) should be shown; its OK button and its cancel handler
   * set it false.
   */
  boolean showingTrackInfo;
  private View trackInfoView;

  /** Playlist status */
  private boolean playlistExpandable;
  /**
   * needRefreshAction keeps the refresh menu item, startProgressWhenReady asks onCreateOptionsMenu
   * to expand that item once it exists, and pendingRefresh makes refreshList start track 0 once
   * the service is bound; playlistExpandable means the list comes from the playlist manager, not
   * straight from resources.
   */
  private boolean needRefreshAction;
  private boolean startProgressWhenReady;
  private boolean pendingRefresh;

  /** Config is being retained */
  private boolean retainingConfig;

  /** Auto-play track index */
  private int autoPlayTrack = -1;

  /** Current display rotation */
  private int displayRotation = -1;

  /** Toolbar color */
  private int toolbarColor;

  //
  // Public methods
  //

  /**
   * Parent reachability tracking
   */
  private static AndromoActivity.ParentChecker reachabilityHelper = new AndromoActivity.ParentChecker();

  /**
   * Item clicked in the track list
   * @param position Position clicked
   */
  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0)
      return;

    playTrack(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Context menu snippet in the track list
   * @param menu Menu to add to
   * @param position Position of the item
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Rows are added with the track position as item id and a group id naming the action, and
    // onContextItemSelected reads both back; an invalid position leaves the menu empty.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the item exists; the sound and share rows are added even
        // for a null item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled) {
        // The ringtone row needs a telephony radio, so it is left out on devices whose phone type
        // is none.
        boolean isPhone = isCellularPhone();
        if (isPhone) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
      }

      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio590288_activity_title);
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

  @Override
  protected boolean isParentReachable() {
    // Return our reachability to our parent
    return reachabilityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the one requestWriteSettings passes when it opens the system
    // write-settings screen; the result code is ignored and the grant is checked again with
    // canWriteSettings.
    switch (requestCode) {
      case 50:
        // Settings granted?
        if (canWriteSettings()) {
          // Yes! Complete pending action
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            // The stored action and track continue with the storage permission step in
            // setSoundWithPermission.
            setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          // Nope
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null)
      return;

    // And button pressed
    int id = view.getId();
    // Play first hands this activity's playlist to the service and then sends the play action with
    // the playlist's current index, or 0 without a playlist, so the service plays this list even
    // if it held another.
    if (id == R.id.play) {
      // Play pressed
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventKey();
        getActivityTitleForAnalytics();
      }

    } else if (id == R.id.pause) {
      // Pause pressed
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }

    } else if (id == R.id.stop) {
      // Stop pressed
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }

    } else if (id == R.id.prev) {
      // Previous pressed
      if (isPlayingCurrent()) {
        // The service gets the prev action only while it plays this list; otherwise only the local
        // current index moves and the list is redrawn, and nothing starts playing. Next below
        // follows the same rule.
        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(prevIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

    } else if (id == R.id.next) {
      // Next pressed
      if (isPlayingCurrent()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceTrigger.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

    } else if (id == R.id.indicator_shuffle) {
      // Shuffle indicator pressed
      Playlist.ShuffleMode mode = getShuffleMode();
      // A toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off.
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }

    } else if (id == R.id.indicator_repeat) {
      // Repeat indicator pressed
      Playlist.RepeatMode mode = getRepeatMode();
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
      switch (mode) {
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Get item info
    int itemId = item.getItemId();
    // An item id of -1 carries no track position, so the base class handles the selection.
    if (itemId == -1)
      return super.onContextItemSelected(item);

    Intent downloadIntent;
    Intent deleteCacheIntent;
    Intent stopIntent;
    Intent pauseIntent;

    // Split apart different groups
    int group = item.getGroupId();
    // Group ids must match those added in onCreateContextMenu: 1 ringtone, 2 notification, 3
    // alarm, 4 share, 6 track info. The item id carries the track position.
    switch (group) {
      case 1:
        // Ringtone
        if (ringtoneEnabled) {
          // Does the app have permission to set the ringtone?
          boolean permission = canWriteSettings();
          // Without the write-settings grant the action and track are stored and the user is sent
          // to the system screen, and onActivityResult resumes the action; with it, the storage
          // permission step follows at once. Groups 2 and 3 work the same way.
          if (permission) {
            // Set the ringtone
            setSoundWithPermission(1, itemId);
          } else {
            // Request permission to set the ringtone
            requestWriteSettings(1, itemId);
          }
        }
        break;

      case 2:
        // Notification sound
        if (notificationEnabled) {
          // Does the app have permission to set the notification sound?
          boolean permission = canWriteSettings();
          if (permission) {
            // Set the notification sound
            setSoundWithPermission(2, itemId);
          } else {
            // Request permission to set the notification sound
            requestWriteSettings(2, itemId);
          }
        }
        break;

      case 3:
        // Alarm sound
        if (alarmEnabled) {
          // Does the app have permission to set the alarm sound?
          boolean permission = canWriteSettings();
          if (permission) {
            // Set the alarm sound
            setSoundWithPermission(3, itemId);
          } else {
            // Request permission to set the alarm sound
            requestWriteSettings(3, itemId);
          }
        }
        break;

      case 4:
        // Share track
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
              // describeItem returns an empty string for an item with neither title nor uri, and
              // the share text then names the app instead.
              String info = describeItem(selectedItem);
              if (info.length() == 0) {
                info = getString(R.string.listening_to, AppNames.getName(this,
                    appNameKey));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, info);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
        }
        break;

      case 6:
        // Get track info
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            selectedItem.trackType.isLiveStream();
            // The item is stored before showDialog(3) because onPrepareDialog for that progress
            // dialog reads pendingInfoItem to start the fetch.
            pendingInfoItem = selectedItem;
            showDialog(3);
          }
        }
        break;

      case 11:
        // Play and cache
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isDownloadable() &&
              !selectedItem.trackType.isLiveStream()) {
            // Track type allows media cache

            // Prepare play intent for end of caching
            int requestCode = IdGenerator.next();
            // The play intent for itemId in this playlist is wrapped in a PendingIntent and given
            // to the cache download to fire when caching ends; the playlist id, the manager's
            // action prefix and any non-empty title travel as extras.
            Playlist pendingPlaylist = playlist;
            String cacheTitle = selectedItem.title;

            Intent playIntent = new Intent("com.SolroRex.sansinternet.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
            if (pendingPlaylist != null) {
              playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_ID", pendingPlaylist.id);
            }

            playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
                Audio590288_PlaylistManager.getActionPrefix());
            if (cacheTitle != null && !cacheTitle.isEmpty()) {
              playIntent.putExtra("com.SolroRex.sansinternet.extra.TITLE", cacheTitle);
            }
            // A second PendingIntent asks the playlist manager to load the saved JSON file. Each
            // PendingIntent gets its own request code from IdGenerator, since PendingIntents with
            // equal intents and the same request code are matched to one another by the platform.
            Intent updateIntent = Audio590288_PlaylistManager.createLoadIntent(this,
                "Audio590288_playlist.json");
            playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), updateIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingIntent != null) {
              // With the cache service bound the download goes straight to it; otherwise a
              // DOWNLOAD intent starts the service with the URI, the autoplay flag and the same
              // PendingIntent.
              if (cacheService != null) {
                cacheService.startDownload(selectedItem.uri, false, true,
                    pendingIntent);
              } else {
                downloadIntent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI",
                    selectedItem.uri);
                downloadIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }

            getEventKey();
            getActivityTitleForAnalytics();

            return true;
          }
        }
        break;

      case 12:
        // Download to cache
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null && selectedItem.isDownloadable() &&
              !selectedItem.trackType.isLiveStream()) {
            // Track type allows media cache

            if (cacheService != null) {
              cacheService.downloadFile(selectedItem.uri);
            } else {
              downloadIntent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI",
                  selectedItem.uri);
              downloadIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }

            return true;
          }
        }
        break;

      case 13:
        // Cancel download
        if (playlist != null && cacheService != null) {
          // Cancelling acts only through the bound cache service; this group has no intent
          // fallback.
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            cacheService.cancelDownload(selectedItem.uri);
            return true;
          }
        }
        break;

      // Groups 14 and 15 both play the chosen track.
      case 14:
      case 15:
        // Play
        playTrack(itemId);
        getEventKey();
        getActivityTitleForAnalytics();
        return true;

      case 16:
        // Pause
        if (audioService != null && playlist != null) {
          // Pause acts only when the service plays the same list and the chosen row is its current
          // track.
          boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
          if (same && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return true;
          }
        }
        break;

      case 17:
        // Stop
        if (audioService != null && playlist != null) {
          // Stop follows the same rule as pause: the service must play this list and the chosen
          // row must be its current track.
          boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
          if (same && playlist.isCurrentIndex(itemId)) {
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return true;
          }
        }
        break;

      case 18:
        // Forget
        if (audioService != null && playlist != null) {
          // For the current track of the service's list the playback position is reset to 0 and,
          // when the cache service is bound, a cache size of 0 is recorded for its URI; for any
          // other row only the size is recorded, and only with the cache service bound.
          boolean stop = false;
          boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
          if (same && playlist.isCurrentIndex(itemId)) {
            // Stop the service
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              // Stop and forget
              cacheService.setSize(playlist.getItemUri(itemId), 0);
            }
            stop = true;
          } else if (cacheService != null) {
            // Forget only
            cacheService.setSize(playlist.getItemUri(itemId), 0);
            stop = true;
          }

          // The list is redrawn so the rows show the changed cache state.
          if (stop) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;

      case 19:
        // Forget from cache
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(itemId);
          if (selectedItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(selectedItem.uri);
            } else {
              deleteCacheIntent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteCacheIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI",
                  selectedItem.uri);
              startService(deleteCacheIntent);
            }
            return true;
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    // A handled group that didn't return earlier still reports the selection as consumed.
    return true;
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // The broadcast manager must exist before onStart registers the receivers.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio590288_activity_title);

    // Inflate music control layout, if available
    ViewStub stub = findViewById(R.id.music_controls);
    // The control bar is inflated from a stub; a layout without the stub has no controls, and the
    // null checks below then skip their listeners.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID, the inflated view keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Cache button views and add listeners
    if (playButton == null) {
      // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
      // the other buttons only need this activity as click listener.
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

    ImageButton button = findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Create the recycler view
    recyclerView = findViewById(R.id.recycler);
    // The layout must contain R.id.recycler: it is used without a null check here and in several
    // other methods.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get the app name index
    if (appNameKey == -1) {
      // Resolved once and used to name the app in share text when a track yields no description.
      appNameKey = AppNames.getDefaultNameKey(this);
    }

    // Get bundled data
    boolean fetchNow = false;
    // A saved bundle restores the track info dialog state and the refresh flags after a
    // configuration change; a pending info item also sets fetchNow, which changes the age limit
    // passed to loadPlaylist below.
    if (bundle != null) {
      fetchNow = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = fetchNow;
      // Each key read here must match the one onSaveInstanceState writes.
      lastBadUrl = bundle.getString("LastBad7Html");
      pendingInfoItem = bundle.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null) {
        fetchNow = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }

    // Specific track to start playing?
    Intent activityIntent = getIntent();
    if (activityIntent != null) {
      // AutoPlayTrack names a track to start once both the playlist and the service are ready, -1
      // meaning none; onServiceConnected or refreshList consumes it and resets it to -1.
      autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
      activityIntent.getBooleanExtra("fromNotification", false);
    }

    // Load or build the playlist
    pendingRefresh = false;
    // While the playlist manager is already loading, nothing is built here;
    // PlaylistManagerReceiver adopts the result when the manager broadcasts it.
    if (!Audio590288_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio590288_track_types, R.array.Audio590288_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 milliseconds is 24 hours; 0 is passed instead when a track info dialog or a
        // pending fetch is being restored.
        long maxAge = (!showingTrackInfo && !fetchNow) ? 86400000 : 0;
        loadPlaylist(maxAge);

      } else {
        // Build the playlist now
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // A fixed track list is built straight from the file, title, description and type arrays
        // with the saved shuffle and repeat modes, so no manager round trip is needed.
        expander.key = "Audio590288/playlist_1028815_503402_590288";
        Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
            R.array.Audio590288_track_files, R.array.Audio590288_track_titles,
            R.array.Audio590288_track_descriptions, R.array.Audio590288_track_types);
        resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.playlistId = getClass().getName();
        playlist = resourceExpander.build();

        // Update the display
        refreshList();
      }

    } else {
      // Only a fresh start recomputes these flags; after a configuration change the bundle values
      // restored above are kept.
      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio590288_track_types, R.array.Audio590288_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Show progress if the playlist is being expanded
      if (Audio590288_PlaylistManager.isExpanding(this)) {
        // refreshItem is still null in a new instance, so updateRefreshItem only sets
        // startProgressWhenReady here and onCreateOptionsMenu shows the progress later.
        updateRefreshItem();
      }
    }

    // Volume key changes music stream volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Add ad
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdHelper.showContentAd(this, adLayout);

    // Get current display rotation
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Apply theme colors
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Dialog 2 shows track info and is filled in onPrepareDialog from the trackInfo fields;
      // dialog 3 is the indeterminate progress shown while a fetch runs.
      case 2: // Track info
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
            null);
        dialog = new AlertDialog.Builder(this).setCancelable(true)
            .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case 3: // Getting track info
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the fetch with interruption allowed, drops the
        // pending item and removes the dialog so it is rebuilt next time; nothing happens when no
        // task is stored.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingInfoItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;

      default:
        return super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Without refresh support the item is removed; otherwise a progress request made before the
    // menu existed is applied now through startProgressWhenReady.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdHelper.showContentAd(this, adLayout);
  }

  @Override
  protected void onDestroy() {
    // Cancel tasks
    if (trackInfoTask != null) {
      // The running info task is cancelled with interruption allowed and both fetch references are
      // dropped before the base class finishes.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    // Tasks are using us, clear out the references
    pendingInfoItem = null;

    // No reference
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean result = true;
    switch (item.getItemId()) {
      // Scroll position and playback state are saved before the playlist manager is asked to
      // rebuild the list.
      case R.id.refresh:
        // Update the playlist
        savePlaybackState();

        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.stop:
        // Stop pressed
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      // Share text prefers the service's now-playing text and current URI; without a loaded track
      // it describes the playlist's current item, and with neither it names the app.
      case R.id.share:
        // Share current state
        String info = "";
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          // The no_track placeholder is never shared as a title.
          if (nowPlaying != null && nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track))) {
            info = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUrl()) {
            if (info.length() > 0) {
              info += " ";
            }
            info += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          info = describeItem(playlist.getCurrentItem());
        }
        if (info.length() == 0) {
          info = getString(R.string.listening_to, AppNames.getName(this, appNameKey));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, info);
        startActivity(intent);
        break;

      case R.id.shuffle_mode_on:
        // Playlist shuffle on
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        // Returning false passes these items on to the base class as well.
        result = false;
        break;

      case R.id.shuffle_mode_off:
        // Playlist shuffle off
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;

      case R.id.repeat_mode_off:
        // Playlist repeat off
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          result = false;
        }
        break;

      case R.id.repeat_mode_single:
        // Playlist repeat single track
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          result = false;
        }
        break;

      case R.id.repeat_mode_all:
        // Playlist repeat all tracks
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          result = false;
        }
        break;

      default:
        result = false;
        break;
    }

    // Any item not consumed here is offered to the base class, whose answer becomes the result.
    if (!result) {
      if (super.onOptionsItemSelected(item)) {
        result = true;
      }
    }
    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saved on every pause, so refreshList can scroll back to the same row when the screen is
    // rebuilt.
    savePlaybackState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 is refilled each time it is shown; each optional section (artist, album, year,
    // station stats, description) shows its heading, line view and text only when its field is
    // non-empty and hides all three otherwise.
    if (id == 2) {
      // Prepare the track info dialog
      if (!showingTrackInfo || trackInfoView == null)
        return;

      TextView textView;
      TextView titleText = trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        // An empty or null title falls back to a placeholder string.
        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
            trackInfoTitle : getString(R.string.track_has_no_title));
      }

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = trackInfoView.findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      textView = trackInfoView.findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      textView = trackInfoView.findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoYear);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = trackInfoView.findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      textView = trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (textView != null) {
          textView.setText(trackInfoDescription);
          textView.setVisibility(View.VISIBLE);
          final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Scrolling is posted so it runs after the new text has been laid out; the offset is
            // the one saved in onSaveInstanceState, or 0 after resetTrackInfoScroll.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (textView != null) {
          textView.setVisibility(View.GONE);
        }
      }

    } else if (id == 3) {
      // Fetch the track info
      final AudioItem selectedItem = pendingInfoItem;
      // Preparing the progress dialog is what starts the fetch; with nothing pending the dialog is
      // removed on a later pass of the main handler, not while it is still being prepared.
      if (selectedItem == null) {
        // Nothing to fetch
        if (mainHandler != null) {
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
        return;
      }

      // Live streams are queried through BadHtmlTask unless that URL last failed; other items use
      // AssetInfoTask on a file descriptor for bundled assets and StreamInfoTask otherwise, and
      // each task is stored in trackInfoTask so it can be cancelled.
      if (selectedItem.trackType.isLiveStream()) {
        // Get the live stream's info
        if (isDifferentHtml(selectedItem.uri)) {
          pendingInfoItem = selectedItem;
          final BadHtmlListener listener = new BadHtmlListener() {
            @Override
            public void onInfoReady(ShoutcastInfo info) {
              showTrackInfo(selectedItem, info);
            }

            @Override
            public void onBadHtml(String url) {
              // Recording the URL makes the next request for this stream skip straight to an info
              // dialog without stream data.
              lastBadUrl = url;
              showTrackInfo(selectedItem, ShoutcastInfo.empty());
            }
          };
          BadHtmlTask task = new BadHtmlTask(listener);
          trackInfoTask = task;
          task.execute(selectedItem.uri);
        } else {
          showTrackInfo(selectedItem, ShoutcastInfo.empty());
        }
      } else {
        // Get the file's info
        pendingInfoItem = selectedItem;
        // Results for file items go to this listener, built with this activity and the chosen
        // item.
        final TrackInfoCallback listener = new Audio590288TrackInfoListener(this, selectedItem);
        if (selectedItem.isAsset()) {
          // File from assets
          AssetInfoTask task = new AssetInfoTask(listener);
          trackInfoTask = task;
          try {
            String targetFile = selectedItem.uri;
            // Asset paths are relative to the playlist folder when one is set, e.g. folder "music"
            // and uri "a.mp3" give "music/a.mp3". A playlist still loading after a rotation has none.
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              folder += "/";
              targetFile = folder + targetFile;
            }
            // openFd throws for a missing asset and for one stored compressed. Either way, the
            // "unable to get track info" toast is shown.
            AssetFileDescriptor assetDescriptor = getAssets().openFd(targetFile);
            task.execute(assetDescriptor);
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingInfoItem = null;
            if (mainHandler != null) {
              // Posting the error runs it after onPrepareDialog has returned.
              mainHandler.post(new Audio590288ShowTrackInfoError(this));
            }
          }
        } else {
          // Remote file
          StreamInfoTask task = new StreamInfoTask(listener);
          trackInfoTask = task;
          task.execute(selectedItem.uri);
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Synch with current playlist modes
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    // Checks the submenu entry for the saved shuffle mode; SEQUENTIAL maps to shuffle_mode_off and
    // every other mode to shuffle_mode_on.
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // repeat_mode_off is the starting choice and stays for OFF.
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            break;

          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }

        item = subMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    boolean granted;
    // Codes 1, 2 and 3 are the sound types setSoundWithPermission passes as request codes, and a
    // grant applies the sound to the stored track; an empty grantResults, which the platform
    // returns for an interrupted request, sets nothing.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0) {
          granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

          if (granted) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
        }
        break;

      case 2:
        if (grantResults.length > 0) {
          granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

          if (granted) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
        }
        break;

      case 3:
        if (grantResults.length > 0) {
          granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

          if (granted) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          }
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending action is cleared whatever the outcome, including for codes handled by the base
    // class.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only an expandable playlist is refreshed on return: an EXPANDED status expands it again, a
    // SAVED one reloads the file with the same 24-hour age limit as onCreate.
    if (playlistExpandable) {
      AdHelper.resume();

      // Playlist is expandable
      PlaylistStatus status = Audio590288_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Expand the playlist
        expandPlaylist();

      } else if (status == PlaylistStatus.SAVED) {
        // Check for a playlist expired
        final long maxAge = 86400000;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept for a configuration change; onPause clears the flag
    // again.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    // The item is stored as a Parcelable so onCreate can restore it and the progress dialog can
    // restart its fetch.
    if (pendingInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadUrl);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog shows; otherwise no
    // offset is written and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);

    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Get the preferred player type to use with this activity
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to the service
    if (!serviceBound && !serviceBinding) {
      // serviceBinding marks a bind in progress, so a second onStart before onServiceConnected
      // doesn't bind again.
      serviceBinding = true;
      Intent intent = new Intent("com.SolroRex.sansinternet.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Bind to the cache service
    cacheBound = bindService(new Intent("com.SolroRex.sansinternet.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

    // Register with the AudioService
    if (serviceReceiver == null) {
      // Each receiver is registered only when its field is null and onStop unregisters and clears
      // it, so one start and stop pair registers it once.
      IntentFilter filter = new IntentFilter("com.SolroRex.sansinternet.broadcast.STATE_CHANGED");
      filter.addAction("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED");
      filter.addAction("com.SolroRex.sansinternet.broadcast.TRACK_CHANGED");
      filter.addAction("com.SolroRex.sansinternet.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        localBroadcastManager.registerReceiver(serviceReceiver, filter);
      }
    }

    // Register with the SetRingtoneService
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.SolroRex.sansinternet.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Register with the PlaylistManager service
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.SolroRex.sansinternet.Audio590288.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.SolroRex.sansinternet.Audio590288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.SolroRex.sansinternet.Audio590288.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.SolroRex.sansinternet.Audio590288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.SolroRex.sansinternet.Audio590288.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Redraws with whatever service reference is present; on a first start onServiceConnected
    // redraws again once the service arrives.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is written back through the manager unless it is already saving.
    if (playlistExpandable && !Audio590288_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // Cancel running tasks
    if (cacheSyncTask != null) {
      // Cancel the task
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from the service
    if (serviceBound || serviceBinding) {
      // An established or pending binding is undone; both flags are reset so onStart can bind again.
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Unbind from the cache service
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    // Unregister from the AudioService
    if (serviceReceiver != null) {
      localBroadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }

    // Unregister from the SetRingtoneService
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Unregister from the PlaylistManager
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // No GUI
    trackTitleView = null;
    // Clearing these views makes setTrackTitle and refreshPlaybackUi look them up again, and a
    // null progressBar stops the progress loop at its next run.
    progressBar = null;

    // Collapses the refresh progress and clears any deferred request to show it.
    hideRefreshItem();
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int iconColor) {
    // A bgColor of -1 means no background color; icon colors are applied either way.
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(iconColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Create our view
    setContentView(R.layout.audio_main);
  }

  //
  // Private methods
  //

  private String describeItem(AudioItem item) {
    // Builds share text from the title plus a parenthesised list of album, artist and year,
    // whichever are present, then the uri if hasUrl holds; an item without a title uses its uri
    // alone. For example title Song, album LP, artist Band and no year give Song (LP, Band).
    String itemInfo = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else {
            title += year;
          }
          title += ")";
        }
        itemInfo = title;

        // The space keeps the title part and the uri apart in the shared text.
        if (item.hasUrl()) {
          if (itemInfo.length() > 0) {
            itemInfo += " ";
          }
          itemInfo += item.uri;
        }
      } else {
        String fromUri = item.uri;
        if (fromUri != null && fromUri.length() > 0) {
          itemInfo = item.uri;
        }
      }
    }

    // The result is wrapped in the listening_to string; an empty itemInfo stays empty, so the
    // caller names the app.
    String info = itemInfo.length() > 0 ? getString(R.string.listening_to, itemInfo) : "";
    return info;
  }

  /**
   * Second permission step for ringtone, notification and alarm: with WRITE_EXTERNAL_STORAGE
   * granted the sound is set at once and the pending values cleared; otherwise the values stay
   * stored for onRequestPermissionsResult, and requestCode 1, 2 or 3 becomes the permission
   * request code.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    boolean permission = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    if (permission) {
      // Set the sound
      switch (pendingRequestCode) {
        case 1:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          // Unknown request code
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    } else {
      // Nope, app lacks permission to set the sound
      boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // When a rationale is due, a confirm dialog explains it first; OK requests the permission
      // again, while Cancel or dismissing the dialog clears the pending action.
      if (showRationale) {
        // Tell the user why we need the permission
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request the permission again
                ActivityCompat.requestPermissions(Audio590288.this,
                    new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            };
        showConfirmDialog(message, listener, cancelListener);

      } else {
        // Directly request the permission
        ActivityCompat.requestPermissions(this,
            new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
      }
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON file with the given maxAge in milliseconds;
   * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that
   * follow.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.SolroRex.sansinternet.Audio590288.PlaylistManager.action.LOAD",
        null, this, Audio590288_PlaylistManager.class);
    intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio590288_playlist.json");
    intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.SolroRex.sansinternet.Audio590288.PlaylistManager.action.SAVE",
        null, this, Audio590288_PlaylistManager.class);
    intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME",
        "Audio590288_playlist.json");
    // The playlist is handed over through a static setter before the service starts, so the SAVE
    // intent carries only the file name.
    Audio590288_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylist() {
    // Refresh the list
    Intent intent = new Intent("com.SolroRex.sansinternet.Audio590288.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio590288_PlaylistManager.class);
    // A playlist built from the expander without track arrays, with the saved modes, is set as
    // current before the EXPAND request; the resource ids in the intent name the arrays the
    // manager reads.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio590288/playlist_1028815_503402_590288";
    expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    Playlist newPlaylist = expander.build();
    Audio590288_PlaylistManager.setCurrentPlaylist(newPlaylist);
    intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio590288_track_files);
    intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio590288_track_titles);
    intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio590288_track_descriptions);
    intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio590288_track_types);
    intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio590288_playlist.json");
    // SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file name.
    intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    // Shows refresh progress now, or defers it until the menu exists.
    updateRefreshItem();
  }

  private void hideRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Expanding needs the menu item; until onCreateOptionsMenu creates it, startProgressWhenReady
   * remembers the request.
   */
  private void updateRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Redraws the control bar from the service. If it plays this activity's list, the seek bar gets
   * the duration as maximum and the current position, the title and times are filled, the seek
   * listener is attached and the progress loop starts while playing; otherwise everything resets
   * to a disabled 0:00 state with the no_track title. Returns early when the layout has no seek
   * bar.
   */
  private void refreshPlaybackUi() {
    progressBar = findViewById(R.id.seekbar);
    if (progressBar == null)
      return;

    if (audioService != null && isPlayingCurrent()) {
      progressBar.setEnabled(true);
      if (audioService.hasTrack()) {
        progressBar.setMax(audioService.getDuration());
        // After playTrack clears trackTitleView the title is replaced with the now-playing text;
        // otherwise an existing status such as an error message is kept unless it is the no_track
        // placeholder.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        } else {
          if (statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          } else {
            // Keep the existing text
          }
        }
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          progressBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          progressBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        } else {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying()) {
          progressBar.postDelayed(progressUpdater, 1000);
        }

      } else {
        progressBar.setProgress(0);
      }

      // Synch with the service's seeking
      progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags seek, and only while the service plays this list; the time text
          // follows the thumb either way.
          if (fromUser && audioService != null) {
            if (isPlayingCurrent()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          // No operation
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // No operation
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());

    } else {
      progressBar.setEnabled(false);
      progressBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();

      // Update the track list
      RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
      if (recyclerAdapter != null) {
        recyclerAdapter.notifyDataSetChanged();
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause shows only while the service plays this activity's list, even when isPlaying is true
    // for another list.
    boolean playing = isPlaying && isPlayingCurrent();

    // Hide/show appropriate play/pause button
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Ends the fetch bookkeeping and then, on the main handler, replaces the progress dialog with
   * the info dialog. Stream info adds the song title under the item title plus station status,
   * listener counts and bitrate lines; artist, album and year are blanked and the description
   * comes from the item.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    endTrackInfoFetch();

    // Show track info
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String title = "";
          String stationStats = "";

          // info is compared by reference with ShoutcastInfo.empty(), so only the object that
          // method returns counts as no stream data.
          if (info != null && info != ShoutcastInfo.empty()) {
            // Remote stream
            String newline = System.getProperty("line.separator");
            title = info.getSongTitle().length() > 0 ? item.title + newline + newline +
                info.getSongTitle() : item.title;
            stationStats = getString(info.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);
            stationStats += newline +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            stationStats += newline +
                getString(R.string.metadata_peak_listeners, info.peakListeners);
            stationStats += newline +
                getString(R.string.metadata_max_listeners, info.maxListeners);
            stationStats += newline +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            title = item.title;
          }

          trackInfoTitle = title;
          trackInfoShoutcast = stationStats;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          resetTrackInfoScroll();
          showingTrackInfo = true;

          showDialog(2);
          isDifferentHtml(item.uri);
        }
      });
    }
  }

  /**
   * Creates or updates the adapter, scrolls to the saved first row, and then consumes a pending
   * auto-play track or pending refresh once a service is bound; a track already playing, or paused
   * on this same list, isn't interrupted.
   */
  private void refreshList() {
    if (recyclerView == null)
      return;

    // Update the UI
    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter recyclerAdapter = new PlaylistAdapter(this,
          this, this, playlist, R.layout.audio_list_row_audio590288);
      recyclerView.setAdapter(recyclerAdapter);
    } else {
      PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (recyclerAdapter != null) {
        recyclerAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // listIndex is written by savePlaybackState; the default 0 scrolls to the top.
      int listItemIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listItemIndex);
      }
    }

    // Maybe start the service playing
    if (playlist != null && audioService != null) {
      boolean samePlaylist = false;
      if (autoPlayTrack >= 0) {
        Playlist servicePlaylist = audioService.getPlaylist();
        samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (pendingRefresh) {
        Playlist servicePlaylist = audioService.getPlaylist();
        samePlaylist = playlist.isSamePlaylist(servicePlaylist);
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        // With nothing to start it returns before clearing pendingRefresh.
        return;
      }
      pendingRefresh = false;
    }
  }

  /**
   * Makes position current in the local list and, when the adapter has an item there and a service
   * is held, hands the playlist to the service and starts that index with a play intent; without a
   * service nothing is sent.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = recyclerAdapter != null ?
        recyclerAdapter.getItem(position) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setPlayOnLoad(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", position);
      startService(playIntent);
      // Clearing the view makes refreshPlaybackUi replace the title with the service's now-playing
      // text.
      trackTitleView = null;

      // If the binding was lost, the play intent itself is used to bind again and
      // onServiceConnected then redraws.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }

  }

  /**
   * Hand a newly loaded playlist to the service, keeping the service's current track.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Keeps the service's current track when the service holds the same playlist: the service's
    // own index is used if it still points at the track being played, otherwise the track is
    // searched in the new list by item and then by uri. The new list also takes the service's
    // playback state and replaces the service's copy; a service holding some other playlist is
    // left untouched.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.resetSharedState();
        // Don't update when they're the very same object
        if (!servicePlaylist.isIdenticalTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Try to resolve the currently playing track in the service's
          // playlist to the new playlist/track
          int serviceIndex = servicePlaylist.getCurrentIndex();
          // For example, if the played track sits at index 2 in the service's list but that slot
          // now holds another track, the search in the new list finds it wherever it lies, say
          // index 4.
          if (serviceIndex == -1 || !AudioItem.areSameTrack(
              servicePlaylist.getItem(serviceIndex),
              audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              serviceIndex = newPlaylist.indexOf(audioItem);
              if (serviceIndex == -1) {
                serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              serviceIndex = -1;
            }
          }
          // An unresolved index of -1 leaves the new list's current index as loaded.
          if (newPlaylist.isValidIndex(serviceIndex)) {
            newPlaylist.setCurrentIndex(serviceIndex);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Update the service's copy
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private SharedPreferences getPrefs() {
    // This named file holds the shuffle and repeat modes; the list position uses the activity's
    // own getPreferences file instead.
    return getSharedPreferences("com.SolroRex.sansinternet.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Reads the saved mode name, defaulting to SEQUENTIAL; a stored name that is no ShuffleMode
   * constant makes valueOf throw IllegalArgumentException. The playlist, service and SEQUENTIAL
   * fallbacks apply only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String type = prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(type);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same scheme as getShuffleMode, with OFF as default and fallback.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String type = prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(type);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one listener, which tells them apart by its which argument.
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener);
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * True for any non-null URL except the one whose last fetch reported bad HTML.
   */
  private boolean isDifferentHtml(String url) {
    return url != null && !url.equals(lastBadUrl);
  }

  private void setTrackTitle(String title) {
    // statusText mirrors the shown title so it can be saved and restored, and so other code can
    // tell the no_track placeholder from real text.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void stopBlinking() {
    // The time is left visible after stopping, since the blink may have stopped on its invisible
    // phase.
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Applies a shuffle mode to the local list and the service's list, updates the indicator and
   * saves the mode name; a null or empty toast shows nothing. Choosing SEQUENTIAL only changes the
   * mode fields and reorders nothing here.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        // Shuffle the service's copy too unless it matches ours
        servicePlaylist.shuffle();
      }
    }

    // Update GUI
    updateShuffleIndicator(mode);

    // Save the data for later
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the mode is on disk before the method returns.
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and uses the active iconColor; SEQUENTIAL and any other
   * mode use the shuffle icon with the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The mode goes to the service, the local list, the indicator and preferences, in that order; a
   * null or empty toast shows nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    // Update GUI
    updateRepeatIndicator(mode);

    // Save the data for later
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and differ
   * in tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Is the current playlist playing via the AudioService service?
   *
   * @return True if current playlist is playing, false if not
   */
  private boolean isPlayingCurrent() {
    // False when either the service or the playlist is missing.
    boolean result = false;
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      result = playlist.isSamePlaylist(servicePlaylist);
    }
    return result;
  }

  /**
   * Send a toast to the user
   *
   * @param message Message to toast, ignored if empty/null
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        // One Toast is reused, so a new message replaces the shown one instead of queuing another.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Save the progress in the current playlist.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row is stored; -1, returned when no row is fully visible, is saved
      // as 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            // The playback state is saved by enum name together with the current index.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Can we set Ringtones, notifications, and so on?
   */
  private boolean canWriteSettings() {
    // From API 23 changing system sounds needs the user-granted write-settings access, checked
    // with Settings.System.canWrite; older releases need no such grant.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Request permission to set the Ringtone, notification sound, etc.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    // The action and track are stored before the dialog so onActivityResult can resume them;
    // declining or cancelling the dialog clears them.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the settings page for this app, and request code 50 is matched
            // in onActivityResult.
            intent.setData(Uri.parse("package:com.SolroRex.sansinternet"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
    showConfirmDialog(message, listener, cancelListener);
  }

  /**
   * A newIconColor of -1 asks for the toolbar theme's active color; if the theme attribute
   * resolves to 0, iconColor keeps its previous value.
   */
  private void applyThemeColors(int newIconColor) {
    // Text and icon colors
    if (newIconColor == -1) {
      int defaultTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (defaultTheme != 0) {
        newIconColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, defaultTheme));
        iconColor = newIconColor;
      }
    } else {
      iconColor = newIconColor;
    }

    // Indicator tint
    iconTintColor = iconColor;
    // The inactive tint is derived from the active color through the toolbar theme, or equals
    // iconColor when there is no theme.
    int defaultTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (defaultTheme != 0) {
      int iconTheme = ThemeUtils.resolveTheme(this, defaultTheme);
      iconTintColor = ThemeUtils.getInactiveColor(iconTheme, iconColor);
    }

    // Apply colors (icons)
    ImageView imageView = findViewById(R.id.play);
    // Playback buttons and time texts use iconColor; the two indicators get the inactive tint
    // here, and updateShuffleIndicator and updateRepeatIndicator retint them for their modes.
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }

    textView = findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }

    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    // Indicators (icons)
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
    }

    textView = findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(iconColor);
    }
  }

  private static String getEventKey() {
    // Returns audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Set as ringtone, notification sound, alarm sound, etc.
   *
   * @param trackPosition Position to adjust the sound for
   * @param type          Which sound to set, e.g., RingtoneManager.TYPE_RINGTONE,
   *                      RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM.
   */
  private void setRingtone(int trackPosition, int type) {
    // Starts SetRingtoneService with the item, the playlist folder and the sound type after
    // checking, in order, that external storage is mounted, a playlist exists, the index is valid,
    // the track isn't a live stream and, for TYPE_RINGTONE, that the device is a phone; each
    // failed check shows its own toast.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We depend on external storage
      if (playlist != null) {
        boolean validPosition = playlist.isValidIndex(trackPosition);
        AudioItem selectedItem = validPosition ? playlist.getItem(trackPosition) : null;
        if (selectedItem != null) {
          // Do *not* do this for live streaming media
          if (!selectedItem.trackType.isLiveStream()) {
            // Ringtones need a phone
            boolean isPhone = isCellularPhone();
            if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            } else {
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_ITEM", selectedItem);
              setRingtoneIntent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtoneIntent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
              startService(setRingtoneIntent);
            }
          } else {
            String sound = getTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, sound),
                Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // External storage isn't available
      String sound = getTypeLabel(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, sound),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Is the device a phone?
   */
  private boolean isCellularPhone() {
    // Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as not a
    // phone.
    boolean isPhone = true;
    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
      int phoneType = tm.getPhoneType();
      if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
        isPhone = false;
      }
    }

    return isPhone;
  }

  /**
   * Gets the name of the type of ringtone we're setting
   */
  private String getTypeLabel(int type) {
    String label;
    // Only the three RingtoneManager types have labels and any other value throws
    // IllegalArgumentException; every call here passes one of the three.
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

  //
  // Embedded classes
  //

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Reacts to the playlist manager: LOADED and EXPANDED adopt the manager's current playlist
     * with the saved modes and sync it to the service, NOT_LOADED starts an expansion instead, and
     * an ERROR carrying ERROR_EXPANDING stops the refresh progress.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.SolroRex.sansinternet.Audio590288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Does the service use our playlist?
        boolean serviceUsesOurs = false;
        // serviceUsesOurs is decided before playlist is replaced, because afterwards the
        // comparison would run against the new list.
        if (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          serviceUsesOurs = true;
        }

        // Get the loaded playlist and update the repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist nextPlaylist = Audio590288_PlaylistManager.getCurrentPlaylist();
        if (nextPlaylist != null) {
          playlist = nextPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is written back at once through savePlaylist.
          savePlaylist();
          // When the service had no list or ours, it receives the new one even if
          // syncServicePlaylist returned early.
          if (serviceUsesOurs) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();

          if (audioService != null && isPlayingCurrent() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            // Blink the play time while paused
            if (blinkController != null) {
              blinkController.start();
            }
          }
        }
      } else if ("com.SolroRex.sansinternet.Audio590288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
          action)) {
        // Start expanding
        expandPlaylist();

      } else if ("com.SolroRex.sansinternet.Audio590288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
          action)) {
        // Does the service use our playlist?
        boolean serviceUsesOurs = false;
        if (audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          serviceUsesOurs = true;
        }

        // Get the loaded playlist and update the repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist nextPlaylist = Audio590288_PlaylistManager.getCurrentPlaylist();
        if (nextPlaylist != null) {
          playlist = nextPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (serviceUsesOurs) {
            // Copy the playlist to the Service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Expansion is over, so the progress item is collapsed even when no playlist was
        // available.
        hideRefreshItem();
      } else if ("com.SolroRex.sansinternet.Audio590288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // No operation
      } else if ("com.SolroRex.sansinternet.Audio590288.PlaylistManager.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS");
        if (message != null) {
          // valueOf throws IllegalArgumentException for a status name that is no PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(message);
          switch (status) {
            case ERROR_SAVING:
              // No operation
              break;

            case ERROR_LOADING:
              // No operation
              break;

            case ERROR_EXPANDING:
              hideRefreshItem();
              break;

            default:
              // Don't care
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // No operation
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handle broadcasts from the SetRingtoneService
      String action = intent.getAction();
      if ("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Ringtone successfully set
      } else if ("com.SolroRex.sansinternet.SetRingtoneService.ERROR".equals(action)) {
        // Ringtone error
      }
    }
  }

  /**
   * Updates the controls from AudioService broadcasts, but only while the service plays this
   * activity's playlist; broadcasts about any other list are dropped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handle broadcasts from the AudioService
      String action = intent.getAction();
      if (!isPlayingCurrent())
        return;

      if ("com.SolroRex.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
        // State change
        String stateName = intent.getStringExtra("com.SolroRex.sansinternet.extra.STATE");
        intent.getIntExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
        // A missing STATE extra makes valueOf throw NullPointerException, and an unknown name
        // IllegalArgumentException.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          case Stopped:
            if (progressBar == null) {
              progressBar = findViewById(R.id.seekbar);
            }
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // Stopping clears a real title but leaves the no_track placeholder in place.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            // Preparing already shows the pause button, since playback is about to begin.
            updatePlayPauseButtons(true);
            stopBlinking();

            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            // Blink the play time while paused
            if (blinkController != null) {
              blinkController.start();
            }
            break;

          default:
            // Don't care, don't update controls etc.
            break;
        }

        // Rows are redrawn on every state change so they reflect the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
        // Progress adjustment
        if (progressBar != null) {
          int seekTo = intent.getIntExtra("com.SolroRex.sansinternet.extra.SEEK_POSITION", 0);
          progressBar.setProgress(seekTo);
          setCurrentTime(TimeFormatter.format(seekTo));
        }

      } else if ("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Title change
        String title = intent.getStringExtra("com.SolroRex.sansinternet.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no_track placeholder.
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else {
          // Clear the text when stopped, unless it shows the "no_track" text
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        setTrackTitle(title);

      } else if ("com.SolroRex.sansinternet.broadcast.TRACK_CHANGED".equals(action)) {
        // No operation
      } else if ("com.SolroRex.sansinternet.broadcast.ERROR".equals(action)) {
        // Error
        String message = intent.getStringExtra("com.SolroRex.sansinternet.extra.ERROR_MESSAGE");
        // Errors replace the title text, so statusText then holds the message, which
        // refreshPlaybackUi keeps.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * An asynchronous task to perform cache syncing in the background
   * without tying up the UI thread.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Activity whose playlist and services the task reads; set before execute.
     */
    Audio590288 owner;

    @Override
    protected void onCancelled() {
      // Nothing to do
    }

    /**
     * Walks every playlist item off the UI thread and reconciles its cache entry with files on
     * disk and with playback; the result is true when any entry changed, so onPostExecute redraws
     * the list. The loop stops early once the task is cancelled.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
      // Iterate over the playlist and sync download status of playlist items
      boolean result = false;
      if (owner.playlist != null && owner.cacheService != null) {
        boolean isWifi = ConnectivityChecker.isWifi();
        boolean isConnected = ConnectivityChecker.isConnected();

        if (owner.audioService != null) {
          // Service available, also sync playback states
          boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // The real current item is used only when the service plays this list; otherwise each
          // item is compared with AudioItem.empty().
          AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() :
              AudioItem.empty();
          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null)
              continue;

            // Sync download status for this sound?
            String fromUri = item.uri;
            boolean isItemCurrent = item.isSameTrack(currentItem);
            boolean hasCacheData = owner.cacheService.isDownloaded(fromUri);
            if (hasCacheData) {
              CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
              // A saved entry stays saved only if isWifi holds and its file still exists under a
              // non-empty name. Otherwise the saved flag is cleared.
              if (cacheItem.retained) {
                // Check if the file still exists, might've been deleted by user
                boolean mediaExists = isWifi && owner.cacheService != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    (new File(owner.cacheService.getCachedPath(
                        fromUri))).exists();
                if (!mediaExists) {
                  owner.cacheService.setRetained(fromUri, false);
                  result = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Make sure the downloaded file still exists
                // it might've been deleted by the user
                boolean mediaExists = isWifi && owner.cacheService != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    (new File(owner.cacheService.getCachedPath(
                        fromUri))).exists();
                // A DOWNLOADED file that still exists is marked retained and a missing one goes
                // back to NONE; either way result is set.
                if (mediaExists) {
                  // Media still exists
                  owner.cacheService.setRetained(fromUri, true);
                } else {
                  // Can't find media, pretend it was never downloaded
                  owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                }

                result = true;
              }

              CacheItem.CacheState cacheState = cacheItem.state;
              // A QUEUED entry is requested again while connected, limited to downloadable tracks
              // that aren't live streams.
              if (isConnected && cacheState == CacheItem.CacheState.QUEUED) {
                // Still queued for downloading
                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                  // Track type allows media cache
                  owner.cacheService.downloadFile(item.uri);
                }
              } else if (cacheState == CacheItem.CacheState.PLAYING ||
                  cacheState == CacheItem.CacheState.STREAMING) {
                // Caching marked as playing or streaming is stopped for any item the service is no
                // longer playing from this list.
                if (!isCurrent || !isItemCurrent) {
                  // No longer playing current item, stop caching it
                  owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
            }

            // The current item's state follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused; in any other state it is skipped without touching result.
            if (isCurrent && isItemCurrent) {
              // Update current item cache state
              if (owner.audioService.isPlaying()) {
                if (owner.audioService.isStreaming()) {
                  owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                } else {
                  owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                }
              } else if (owner.audioService.isPaused()) {
                owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
              } else {
                continue;
              }

              result = true;
            }
          }

        } else {
          // No service, only sync downloads
          int count = owner.playlist.size();
          // Without the audio service only the retained and downloaded checks run.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null)
              continue;

            // Sync download status for this sound?
            String fromUri = item.uri;
            boolean hasCacheData = owner.cacheService.isDownloaded(fromUri);
            if (hasCacheData) {
              CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);
              if (cacheItem.retained) {
                // Make sure the downloaded file still exists
                // it might've been deleted by the user
                boolean mediaExists = isWifi && owner.cacheService != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    (new File(owner.cacheService.getCachedPath(
                        fromUri))).exists();
                if (!mediaExists) {
                  // No media at all
                  owner.cacheService.setRetained(fromUri, false);
                  result = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Make sure the downloaded file still exists
                // it might've been deleted by the user
                boolean mediaExists = isWifi && owner.cacheService != null &&
                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                    (new File(owner.cacheService.getCachedPath(
                        fromUri))).exists();
                if (mediaExists) {
                  // Media still exists
                  owner.cacheService.setRetained(fromUri, true);
                } else {
                  // No media found
                  owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                }

                result = true;
              }
            }
          }
        }
      } else if (owner.playlist != null) {
        // No cache service
      }

      return result;
    }

    //
    // Event handlers
    //

    @Override
    protected void onPostExecute(Boolean result) {
      // Redraws only when the task ran to completion and changed something.
      if (!isCancelled() && result) {
        if (owner.recyclerView != null) {
          RecyclerView.Adapter recyclerAdapter = owner.recyclerView.getAdapter();
          if (recyclerAdapter != null) {
            recyclerAdapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * The pending track info fetch has ended.
   */
  void endTrackInfoFetch() {
    // Clears the task and item once a fetch finishes, so the cancel handler and
    // onSaveInstanceState no longer refer to them.
    trackInfoTask = null;
    pendingInfoItem = null;
  }

  /**
   * Ready the track info view for new fields.
   */
  void resetTrackInfoScroll() {
    // New info starts scrolled to the top.
    trackInfoScrollY = 0;
  }
}
