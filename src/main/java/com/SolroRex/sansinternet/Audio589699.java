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
import android.widget.AdapterView;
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
 * Serves as its own click listener for the player buttons and as both adapter listeners.
 * refreshPlaylistAdapter passes this activity to PlaylistAdapter, so row taps arrive in
 * onItemClick and long presses arrive in onCreateContextMenu.
 */
public class Audio589699 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * IDs for the managed dialogs. showDialog creates them through onCreateDialog and fills them in
   * onPrepareDialog. The "getting info" dialog (3) starts the fetch and the "track info" dialog
   * (2) shows its result.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen. onActivityResult matches it to resume a
   * pending sound request, so it must differ from the context menu group IDs, which double as
   * permission request codes.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
  /**
   * Context menu group IDs. onCreateContextMenu stores the action in the group ID and the row
   * position in the item ID. The three sound IDs are also used as the value of pendingRequestCode
   * and as permission request codes, so onRequestPermissionsResult can switch on them directly.
   */
  private static final int RINGTONE_CONTEXT_MENU_ID = 1;
  private static final int NOTIFICATION_SOUND_CONTEXT_MENU_ID = 2;
  private static final int ALARM_SOUND_CONTEXT_MENU_ID = 3;
  private static final int SHARE_CONTEXT_MENU_ID = 4;
  private static final int MUSIC_INFO_CONTEXT_MENU_ID = 6;
  /**
   * Sentinel for "no track", compared against playlist indices, the AutoPlayTrack extra and
   * pendingTrackIndex.
   */
  private static final int NO_SONG_SELECTED = -1;
  /**
   * Key given to every PlaylistExpander this screen builds, both for the fixed playlist in
   * onCreate and in expandPlaylist, so both paths describe the same playlist.
   */
  private static final String PLAYLIST_KEY = "Audio589699/playlist_1028815_503402_589699";

  /**
   * Static and therefore shared by every instance. isParentReachable asks it whether the
   * "material" parent can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private LocalBroadcastManager localBroadcastManager;

  private static boolean sEnabled = true;

  /**
   * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in the
   * bundle and restored in onCreate, and it is compared with the no_track string to decide whether
   * the title may be replaced or blanked.
   */
  private String statusText;

  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Audio589699_activity_title); }
  @Override
  protected boolean getHandleCustomWindowColor() { return false; }
  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }
  @Override
  protected boolean isToolbarEnabled() { return true; }
  @Override
  protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
  @Override
  protected boolean isDetailActivity() { return false; }
  @Override
  public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when the
   * playlist is expandable and saved across recreation, because the menu is rebuilt after the flag
   * is restored.
   */
  private boolean needRefreshAction;

  // widgets/views
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Tint for the enabled player controls. applyThemeColors overwrites it from the palette or the
   * toolbar theme, and the shuffle and repeat icons switch to it when their mode is on.
   */
  private int activeColor = 0xDFFFFFFF;
  /**
   * Tint for the shuffle and repeat icons when their mode is off. applyThemeColors derives it from
   * the theme and activeColor.
   */
  private int inactiveColor = 0xDFFFFFFF;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and again whenever the item is removed.
   * While it is null, startRefreshAnimation can only record the request in startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation requested before the menu existed. onCreateOptionsMenu starts the
   * animation and clears the flag; the value is saved in the bundle so a spinner requested during
   * recreation is not lost.
   */
  private boolean startProgressWhenReady;

  // track info (metadata)
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose metadata is being fetched. A non-null value means a fetch is pending: it is
   * saved as a Parcelable so onPrepareDialog can restart the fetch after recreation, and it is
   * cleared on success, failure and cancel.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata task. It is kept so that cancelling the progress dialog, or destroying
   * the activity, can call cancel(true) on it.
   */
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  /**
   * Vertical scroll offset of the info dialog's description. It is captured in
   * onSaveInstanceState, restored in onCreate and applied in a posted runnable once the view is
   * laid out.
   */
  int trackInfoScrollY;

  /**
   * URL compared by isNewHtml to skip a repeat Shoutcast fetch. It is kept across recreation under
   * the bundle key "LastBad7Html"; volatile guarantees that a write from another thread is seen by
   * the UI thread.
   */
  volatile String lastBadUrl;

  boolean playlistExpandable;
  /**
   * playbackPending asks the next playlist refresh or service connection to start track 0;
   * configChanging is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean playbackPending, configChanging;

  // service
  private boolean serviceBound = false, serviceBindPending = false, cacheBound;
  /**
   * serviceBindPending is set when bindService is called and before onServiceConnected arrives, so
   * onStart and playTrack do not bind twice; onStop unbinds when either flag is set. cacheBound
   * takes the return value of bindService.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private int displayRotation = -1;

  /**
   * Feature switches. The first four decide which items onCreateContextMenu adds and which actions
   * onContextItemSelected performs; shareActionEnabled decides whether the toolbar share item
   * stays in the menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;

  private Toast toast = null;
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so its runnables run on the thread that built the activity. Task
   * callbacks post dialog changes and toasts through it.
   */
  private final Handler handler = new Handler();
  private Playlist playlist;
  private AudioCacheListener cacheState;
  /**
   * The cache reconciliation task started on each cache service connection. onStop cancels it and
   * drops the reference.
   */
  private CacheRefreshTask cacheTask;
  private int toolbarColor;

  // Pending permission request (sound type) and the track it applies to.
  private int pendingRequestCode = -1;
  /**
   * -1 in either field means nothing is pending. Every completion path (permission result, dialog
   * cancel, negative button, refused settings) resets both fields.
   */
  private int pendingTrackIndex = -1;

  /**
   * Lower-cases a fixed class label and appends a suffix, so it always returns "audio_event". Its
   * callers discard the result.
   */
  private static String getEventName() { String className = "Audio"; return className.toLowerCase() + "_event"; }

  /**
   * Refreshed from PodcastPreferences in onStart; the service intents built here still pass player
   * type 0.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Key passed to AppNames.getName to name the app in share text when no track label can be built.
   * onCreate fills it from AppNames.getDefaultNameKey.
   */
  int appNameKey = -1;

  // Extras for auto play after expanding and loading playlists.
  private int autoPlayTrack = -1;

  /**
   * Adapter callback for a click on a playlist item.
   */
  @Override
  public void onItemClick(int position)
  {
    // Positions below zero (RecyclerView uses -1 for "no position") are ignored, so playTrack
    // never receives them.
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Adapter callback to build the context menu of a playlist item.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Nothing is added for a missing playlist or an out-of-range row, so the menu stays empty for
    // that long press.
    if (playlist == null || !playlist.isValidIndex(position))
    {
      return;
    }
    // With no item, the menu gets a generic header and no track info entry, but the sound and
    // share entries are still offered for the position.
    AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      // Each entry carries its action as the group ID and the row position as the item ID, and
      // onContextItemSelected decodes them the same way. Group order here matters only for
      // display.
      menu.add(MUSIC_INFO_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // Ringtone is offered only when the device has a phone radio; notification and alarm sounds do
    // not require one.
    if (ringtoneEnabled && hasPhoneRadio())
    {
      menu.add(RINGTONE_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationSoundEnabled)
    {
        menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmSoundEnabled)
    {
        menu.add(ALARM_SOUND_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled)
    {
        menu.add(SHARE_CONTEXT_MENU_ID, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Builds the "listening to" text for a track. With no title it falls back to the URL alone. With
   * a title it adds the non-empty album, artist and year in parentheses, then the URL. Example:
   * title "T", artist "B", year "Y", URL "u" gives "T (B, Y) u". A null item, or one with neither
   * title nor URL, gives an empty string, and the caller then names the app.
   */
  private String formatTrackLabel(AudioItem item)
  {
    String result = "";
    if (item != null)
    {
      String title = item.title;
      // With no title, only the URL is used, and only when it is non-empty; album, artist and year
      // are ignored in this branch.
      if (title == null || title.length() <= 0)
      {
        String url = item.uri;
        if (url != null && url.length() > 0)
        {
          result = item.uri;
        }
      }
      else
      {
        result = title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear)
        {
          result = result + " (";
          // Album takes the first slot, then artist, then year, each later part preceded by a
          // comma. For example, album "A" and year "Y" with no artist give "T (A, Y)".
          if (hasAlbum)
          {
            result = result + album;
            if (hasArtist)
            {
              result = result + ", " + artist;
            }
            if (hasYear)
            {
              result = result + ", " + year;
            }
          }
          else if (hasArtist)
          {
            result = result + artist;
            if (hasYear)
            {
              result = result + ", " + year;
            }
          }
          else if (hasYear)
          {
            result = result + year;
          }
          result = result + ")";
        }
        // hasUrl decides whether the URL is appended after the title part, separated by one space.
        if (item.hasUrl())
        {
          if (result.length() > 0)
          {
            result = result + " ";
          }
          result = result + item.uri;
        }
      }
    }
    // An empty label stays empty instead of being wrapped, so callers can test for length zero and
    // substitute the app name.
    result = result.length() > 0 ? this.getString(R.string.listening_to, result) : "";
    return result;
  }

  /**
   * Records the sound type and track, then checks WRITE_EXTERNAL_STORAGE. When the permission is
   * missing, it asks for it, with a rationale dialog first if the platform advises one. When it is
   * granted, it maps the type to a RingtoneManager constant and calls setAsSound at once. The
   * sound type doubles as the request code, so onRequestPermissionsResult can rebuild the type and
   * read the track from pendingTrackIndex.
   */
  private void setSoundWithPermission(int soundType, int index)
  {
    pendingRequestCode = soundType;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Permission is not granted
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // Show an explanation first; the permission is requested once the user confirms.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The positive button sends the request with the recorded type as its code;
                    // the negative button and any other button drop the pending request so it
                    // cannot be replayed later.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio589699.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                    }
                }
            };
        // Dismissing the rationale with back or a tap outside is treated like the negative button.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
      }
      else
      {
        // No rationale needed: the request goes out directly, and the result arrives in
        // onRequestPermissionsResult under the same code.
        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                soundType);
      }
    }
    else
    {
      // Permission has already been granted
      int type = RingtoneManager.TYPE_RINGTONE;
      // pendingRequestCode was just set to soundType. Each of the three sound IDs selects its
      // RingtoneManager type; any other value calls nothing.
      switch (pendingRequestCode)
      {
          case RINGTONE_CONTEXT_MENU_ID:
                  type = RingtoneManager.TYPE_RINGTONE;
                  setAsSound(index, type);
                  break;
          case NOTIFICATION_SOUND_CONTEXT_MENU_ID:
                  type = RingtoneManager.TYPE_NOTIFICATION;
                  setAsSound(index, type);
                  break;
          case ALARM_SOUND_CONTEXT_MENU_ID:
                  type = RingtoneManager.TYPE_ALARM;
                  setAsSound(index, type);
                  break;
      }
      // The request was handled synchronously, so both pending fields are cleared here.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Handles the selection of a context menu item.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent intent;
    // The item ID holds the row position and the group ID holds the action, as set in
    // onCreateContextMenu.
    int position = item.getItemId();
    AudioItem adapterItem;
    // INVALID_POSITION (-1) means the item was not built by this screen's context menu, so it goes
    // to the base class.
    if (position == AdapterView.INVALID_POSITION)
    {
      return super.onContextItemSelected(item);
    }

    int contextMenuId = item.getGroupId();
    int index = position;
    switch (contextMenuId)
    {
      case RINGTONE_CONTEXT_MENU_ID:
        // The three sound actions share one flow. When system settings can be written, they go
        // straight to setSoundWithPermission; otherwise requestWriteSettings opens the settings
        // screen, and onActivityResult resumes with the same type and index.
        if (ringtoneEnabled)
        {
          // Check if system write permission has been granted.
          boolean hasPermission = canWriteSettings();
          if (hasPermission)
          {
            setSoundWithPermission(contextMenuId, index);
          }
          else
          {
            requestWriteSettings(contextMenuId, index);
          }
        }
        break;
      case NOTIFICATION_SOUND_CONTEXT_MENU_ID:
        if (notificationSoundEnabled)
        {
          // Check if system write permission has been granted.
          boolean hasPermission = canWriteSettings();
          if (hasPermission)
          {
            setSoundWithPermission(contextMenuId, index);
          }
          else
          {
            requestWriteSettings(contextMenuId, index);
          }
        }
        break;
      case ALARM_SOUND_CONTEXT_MENU_ID:
        if (alarmSoundEnabled)
        {
          // Check if system write permission has been granted.
          boolean hasPermission = canWriteSettings();
          if (hasPermission)
          {
            setSoundWithPermission(contextMenuId, index);
          }
          else
          {
            requestWriteSettings(contextMenuId, index);
          }
        }
        break;
      case SHARE_CONTEXT_MENU_ID:
        // No share intent is sent unless the selected item exists. A missing playlist or item only
        // shows a toast.
        intent = null;
        if (shareEnabled)
        {
          String subject = "";
          AudioItem currentItem = null;
          boolean haveCurrentItem = false;
          if (playlist != null)
          {
            currentItem = playlist.getItem(index);
            haveCurrentItem = currentItem != null;
            if (haveCurrentItem)
            {
              subject = formatTrackLabel(currentItem);
            }
            else
            {
              Toast
                .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
            }
          }
          else
          {
            Toast
            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
          }
          // Only reached with an item that has neither title nor URL, because formatTrackLabel
          // returns a non-empty label otherwise; the app name is used instead.
          if (subject.length() == 0)
          {
            subject = this.getString(R.string.listening_to, AppNames.getName(this, appNameKey));
          }
          if (haveCurrentItem)
          {
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
          }
        }
        if (intent != null)
        {
          startActivity(intent);
        }
        break;
      case MUSIC_INFO_CONTEXT_MENU_ID:
        if (playlist != null)
        {
          adapterItem = playlist.getItem(index);
          if (adapterItem != null)
          {
            adapterItem.trackType.isLiveStream();
            // Only records the item. showDialog first builds the progress dialog in
            // onCreateDialog, then onPrepareDialog reads trackInfoItem and starts the right fetch.
            trackInfoItem = adapterItem;
            this.showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      // Downloads the track and asks for it to play when done. A fresh PendingIntent to the
      // player's PLAY action is handed over, either by a direct call on the bound cache service or
      // as extras in a DOWNLOAD intent when the service is not bound.
      case 11:
        if (playlist != null)
        {
          adapterItem = playlist.getItem(index);
          if (adapterItem != null && adapterItem.isDownloadable() && !adapterItem.trackType.isLiveStream())
          {
            PendingIntent resultIntent = makeAutoPlayPendingIntent(index);
            if (resultIntent != null)
            {
              if (cacheService != null)
              {
                cacheService.startDownload(adapterItem.uri, false, true, resultIntent);
              }
              else
              {
                // Unbound path: the same URI, autoplay flag and PendingIntent travel as extras to
                // a started service.
                intent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", adapterItem.uri);
                intent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", true);
                intent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY_INTENT", resultIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download without autoplay; live streams and items that are not downloadable are skipped,
      // as in the autoplay case.
      case 12:
        if (playlist != null)
        {
          adapterItem = playlist.getItem(index);
          if (adapterItem != null && adapterItem.isDownloadable() && !adapterItem.trackType.isLiveStream())
          {
            if (cacheService != null)
            {
              cacheService.downloadFile(adapterItem.uri);
            }
            else
            {
              intent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", adapterItem.uri);
              intent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      // Cancelling needs the bound service; there is no started-service path for it.
      case 13:
        if (playlist != null && cacheService != null)
        {
          adapterItem = playlist.getItem(index);
          if (adapterItem != null)
          {
            cacheService.cancelDownload(adapterItem.uri);
          }
        }
        break;
      // Resets the track. When it is the service's current track on this playlist, playback is
      // rewound to 0 without autoplay and the cached size is zeroed; for any other track only the
      // cached size is zeroed, and only when the cache service is bound. The list is redrawn only
      // when one of these changes happened.
      case 18:
        if (audioService != null && playlist != null)
        {
          boolean applied = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            // If we are deleting the current item, switch back to beginning.
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            audioService.seekTo(0);
            if (cacheService != null)
            {
              cacheService.setSize(playlist.getItemUri(index), 0);
            }
            applied = true;
          }
          else if (cacheService != null)
          {
            cacheService.setSize(playlist.getItemUri(index), 0);
            applied = true;
          }
          if (applied)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file, through the bound service if available, otherwise through a
      // DELETE intent to a started service.
      case 19:
        if (playlist != null)
        {
          adapterItem = playlist.getItem(index);
          if (adapterItem != null)
          {
            if (cacheService != null)
            {
              cacheService.deleteCachedFile(adapterItem.uri);
            }
            else
            {
              intent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", adapterItem.uri);
              startService(intent);
            }
          }
        }
        break;
      // Both actions play the chosen row, as a row tap does.
      case 14:
      case 15:
      {
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
      }
      break;
      // Pause and stop act only when the row is the current track of the playlist the service is
      // playing; for other rows nothing happens.
      case 16:
        if (audioService != null && playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null)
        {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      // Unknown groups go to the base class; every handled case falls through to return true.
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * ServiceConnection to interact with the service once it is connected, and disconnect it when no longer needed
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
        // The binder carries the service instance; the null checks below allow for get() yielding
        // null, in which case only the flags and UI reset run.
        ServiceBinder serviceBinder = (ServiceBinder)binder;
        audioService = (AudioService)serviceBinder.service.get();
        serviceBound = true;
        // Runs before the playlist sync below, so on first connection with a different service
        // playlist the screen shows the no-track state.
        updateNowPlayingUi();
        if (audioService != null)
        {
          // A service already paused on this playlist restarts the blinking time label, as the
          // Paused broadcast does.
          if (isPlayingPlaylist())
          {
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Paused)
            {
              if (blinker != null)
              {
                blinker.start();
              }
            }
          }
        }
        // Three cases: a service with no playlist, or an empty one, receives this activity's
        // playlist; a service on the same playlist has its playlist adopted by the activity and
        // the adapter; a service on another non-empty playlist is left alone.
        if (playlist != null && audioService != null)
        {
          Playlist audioPlaylist = audioService.getPlaylist();
          if (audioPlaylist == null || audioPlaylist.size() == 0)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
          }
          else if (playlist.isSamePlaylist(audioPlaylist))
          {
            playlist = audioPlaylist;
            audioService.startPosition = 0;
            audioService.setPlayOnLoad(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(audioPlaylist);
            }
          }
          // An explicit auto-play track takes precedence over a pending "play from the start".
          // Both are cleared so each fires only once per request. As in refreshList, the track
          // starts only while the service is stopped, or paused on another playlist.
          if (autoPlayTrack >= 0)
          {
            if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
            {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playbackPending = false;
          }
          else if (playbackPending)
          {
            playTrack(0);
            playbackPending = false;
          }
        }
      // Icons are refreshed from the stored preferences once the service is known.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        // Only the flag changes; audioService keeps its last value until onDestroy clears it.
        serviceBound = false;
    }
  };

  /**
   * ServiceConnection to interact with the cache service once it is connected.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
          // The cache service is configured with its file names before CacheRefreshTask starts,
          // because the task reads cache state for every playlist item. A new task is started on
          // each connection.
          ServiceBinder serviceBinder = (ServiceBinder)binder;
          cacheService = (AudioCacheService)serviceBinder.service.get();
          cacheBound = true;
          cacheService.setCurrentFile("audio_cache.dat");
          cacheService.loadIfNotFound("Audio589699_cache.dat");
          cacheTask = new CacheRefreshTask();
          cacheTask.activity = Audio589699.this;
          cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
          // The service reference itself is kept; only the bound flag and cacheState are reset.
          cacheBound = false;
          cacheState = null;
      }
  };
  /**
   * Play the track when clicked.
   * @param index The playlist index of the resource to play.
   */
  private void playTrack(int index)
  {
    // The current index moves first, even if nothing is started below, so the adapter highlights
    // the chosen row.
    if (playlist != null)
    {
        playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // The item is read through the adapter. Without an adapter, an item or a connected service, no
    // play request is sent.
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    if (item != null && audioService != null)
    {
        // The service gets this playlist and starts from position 0 without play-on-load; the PLAY
        // intent with the track index then starts playback.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setPlayOnLoad(false);
        String intentAction = audioService.getPlayAction();
        Intent intent = new Intent(intentAction, null, this, audioService.getClass());
        intent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", index);
        startService(intent);
        // Look up the title view again on the next update.
        titleView = null;
        // If the service is not bound, for example after a disconnect, the activity binds with the
        // same intent and marks the bind pending; otherwise the UI is refreshed now.
        if (!serviceBound)
        {
            serviceBindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateNowPlayingUi();
        }
    }
  }

  /**
   * Builds the PendingIntent that the cache service fires to start playback of a downloaded track.
   * It targets the player's PLAY action with the index, player type 0, playlist ID, the manager's
   * preferences name, the title, and a nested PendingIntent that loads the saved playlist file.
   * IdGenerator.next() gives each PendingIntent its own request code, because Android treats
   * intents that match in action, data, component and request code as one PendingIntent.
   */
  private PendingIntent makeAutoPlayPendingIntent(int trackIndex)
  {
    Intent intent;
    int requestCode;
    String title;
    Playlist currentList = playlist;
    PendingIntent intentToReturn = null;
    requestCode = IdGenerator.next();
    // Reads the title before any null check, so callers must pass an index with an existing item;
    // case 11 checks the item first.
    title = currentList.getItem(trackIndex).title;
    intent = new Intent("com.SolroRex.sansinternet.audio.action.PLAY", null, this, AudioService.class);
    intent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
    if (currentList != null)
    {
      intent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_ID", currentList.id);
    }
    intent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio589699_PlaylistManager.getPreferencesName());
    // The title extra is added only when the title is non-empty.
    if (title != null && !title.isEmpty())
    {
      intent.putExtra("com.SolroRex.sansinternet.extra.TITLE", title);
    }
    // The load request for "Audio589699_playlist.json" is wrapped in its own PendingIntent and
    // sent as an extra of the play intent.
    Intent playlistLoadIntent = Audio589699_PlaylistManager.createLoadIntent(this, "Audio589699_playlist.json");
    PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
    intent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
    intentToReturn = PendingIntent.getService(this, requestCode, intent, 0);
    return intentToReturn;
  }
  /**
   * Returns the private preferences shared by the audio activities, which
   * hold the shuffle and repeat modes.
   */
  private SharedPreferences getAppPreferences()
  {
    SharedPreferences prefs = getSharedPreferences("com.SolroRex.sansinternet.AudioActivity", MODE_PRIVATE);
    return prefs;
  }

  private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";
  /**
   * A value stored in preferences always wins: a missing key gives OFF, and a stored name is
   * converted with valueOf, which returns a constant or throws. The playlist, service and OFF
   * fallbacks are therefore reached only when getAppPreferences returns null. For example, a
   * stored "ONE_TRACK" gives ONE_TRACK whatever playlist.repeatMode holds.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      String repeatModeStr = prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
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

  private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";
  /**
   * Same precedence as getRepeatMode: the name stored under "PLAYLIST_MODE" (default SEQUENTIAL)
   * wins, and the playlist and service are consulted only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      String shuffleModeStr = prefs.getString(PLAYLIST_MODE_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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

  // Preferences key names
  private static final String LIST_INDEX_PREF_KEY = "listIndex";
  private static final String PLAYER_STATE_PREF_KEY = "playerState";
  private static final String CURRENT_TRACK_PREF_KEY = "currentTrack";

  /**
   * Saves the list position and the playback state in the activity
   * preferences so that they can be restored later.
   */
  private void savePlaybackState()
  {
    // Stores the first fully visible row, or 0 when none is fully visible (for example an empty
    // list). The value goes to the activity-private preferences from getPreferences, separate from
    // the shared mode preferences, and refreshPlaylistAdapter scrolls back to it.
    int position = RecyclerView.NO_POSITION;
    if (layoutManager != null)
    {
      position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION)
      {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null)
        {
          ed.putInt(LIST_INDEX_PREF_KEY, position);
          if (playlist != null)
          {
            // Playback state and current index are written only when a playlist exists; commit
            // writes synchronously before onPause or the refresh continues.
            ed.putString(PLAYER_STATE_PREF_KEY, playlist.playbackState.name());
            ed.putInt(CURRENT_TRACK_PREF_KEY, playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * Check if the currently-running AudioService is playing a playlist
   * object that is the same playlist that this activity is currently
   * displaying. This does not imply that the service is playing a resource
   * within the current playlist.
   * @return A boolean value indicating whether the service is currently playing
   *         the same playlist that this activity is currently displaying.
   */
  private boolean isPlayingPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before Android M, apps holding the write-settings permission from their manifest could always
   * write, so true is returned; from M on, Settings.System.canWrite reports the user's grant.
   */
  private boolean canWriteSettings()
  {
      boolean result = true;
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
          result = Settings.System.canWrite(this);
      }
      return result;
  }

  /**
   * Return a boolean value indicating whether this device has a phone
   * radio or not.
   */
  private boolean hasPhoneRadio()
  {
    // Defaults to true when no TelephonyManager is returned; PHONE_TYPE_NONE, as on Wi-Fi-only
    // tablets, yields false.
    boolean hasPhone = true;
    TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null)
    {
        hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasPhone;
  }

  /**
   * This method is called by the Android framework when the activity is to
   * be initially created. The application should perform initial activity
   * setup tasks in this method.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio589699_activity_title);

    ViewStub mediaControlsStub = findViewById(R.id.music_controls);
    if (mediaControlsStub != null)
    {
        // setInflatedId(NO_ID) keeps the id the layout gives its root, and the stub is hidden if
        // inflation returns nothing.
        mediaControlsStub.setLayoutResource(R.layout.music_controls);
        mediaControlsStub.setInflatedId(View.NO_ID);
        View mediaControlsView = mediaControlsStub.inflate();
        if (mediaControlsView == null)
        {
            mediaControlsStub.setVisibility(View.GONE);
        }
    }
    // The buttons are looked up once and share this activity as listener; onClick dispatches on
    // the view ID.
    if (playButton == null)
    {
        playButton = findViewById(R.id.play);
    }
    if (playButton != null)
    {
        playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
        pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
        pauseButton.setOnClickListener(this);
    }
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
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
        shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
        repeatButton.setOnClickListener(this);
    }

    // playTrack, the receivers and the mode setters dereference recyclerView without a null check,
    // so the layout must contain R.id.recycler.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // Pass context to LinearLayoutManager constructor.
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // appNameKey starts at -1 and takes the app default only once per instance.
    if (appNameKey == -1)
    {
        appNameKey = AppNames.getDefaultNameKey(this);
    }
    boolean refresh = false;
    // refresh becomes true when the info dialog was showing or a fetch was pending; either case
    // makes the load below pass a zero age.
    if (savedInstanceState != null)
    {
      refresh = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = refresh;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored item means a fetch was in progress; onPrepareDialog starts it again when the
      // managed progress dialog is restored.
      if (trackInfoItem != null)
      {
        refresh = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The saved status text goes straight to the title so the screen does not flash the no-track
      // text before the service connects.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // Extras for auto play after expanding and loading playlists.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", NO_SONG_SELECTED);
      intent.getBooleanExtra("fromNotification", false);
    }
    playbackPending = false;
    // When the playlist manager is idle, an expandable playlist is loaded from its saved file, and
    // a fixed one is built from the resource arrays and shown at once.
    if (!Audio589699_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio589699_track_types, R.array.Audio589699_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        long maxAgeMilliSecs = !showingTrackInfo && !refresh ? 86400000L : 0L; // auto update once a day
        loadPlaylist(maxAgeMilliSecs);
      }
      else
      {
        // Uses the same key, policy, stored modes and ID (the class name) as expandPlaylist, so
        // the fixed and expanded paths produce matching playlists.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        Playlist.PlaylistExpander trackExpander = expander.withTracks(this,
                                    R.array.Audio589699_track_files,
                                    R.array.Audio589699_track_titles,
                                    R.array.Audio589699_track_descriptions,
                                    R.array.Audio589699_track_types);
        trackExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.playlistId = getClass().getName();
        playlist = trackExpander.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // On a fresh start while the playlist manager is busy, detect expandability here.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio589699_track_types, R.array.Audio589699_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Starts the spinner if an expansion is running; without a menu yet, the request is kept in
      // startProgressWhenReady.
      if (Audio589699_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }
    // Take over volume control
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up the ad container.
    AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      // Records the display rotation at creation.
      displayRotation = display.getRotation();
    }
    // -1 asks applyThemeColors to resolve colors from the toolbar theme; onToolbarSwatchReady may
    // later pass a palette color.
    applyThemeColors(-1);
  }

  /**
   * This method is called by the Android framework to create dialogs for use
   * with the Activity.showDialog() method. Dialog objects should be instantiated
   * in this method. The showDialog() method shows a modal dialog using the
   * supplied dialog ID.
   *
   * @param id Unique ID for the dialog box that should be shown.
   * @return A dialog object that will be displayed to the user.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      // Indeterminate progress shown while metadata loads. Cancelling it stops the task, forgets
      // the item so it is not restored, and removes the dialog so the next showDialog builds a new
      // one.
      case DIALOG_GETTING_TRACK_INFO:
        {
          // Set up the dialog
          ProgressDialog progressDialog = new ProgressDialog(this);
          String message = this.getString(R.string.getting_track_info);
          progressDialog.setMessage(message);
          progressDialog.setIndeterminate(true);
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
          {
              @Override
              public void onCancel(DialogInterface dlg)
              {
                  if (trackInfoTask != null)
                  {
                      trackInfoTask.cancel(true);
                      trackInfoTask = null;
                      trackInfoItem = null;
                      // Now that the task has been canceled, remove
                      // the dialog from the screen...
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
              }
          };
          progressDialog.setOnCancelListener(cancelListener);
          dialog = progressDialog;
        }
        break;
      // The inflated view is kept in trackInfoView so that onPrepareDialog can fill its fields and
      // onSaveInstanceState can read its scroll offset. OK and cancel both clear showingTrackInfo.
      case DIALOG_TRACK_INFO:
        {
          LayoutInflater factory = LayoutInflater.from(this);
          trackInfoView = factory.inflate(R.layout.audio_track_info, null);
          DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dlg, int which)
              {
                  showingTrackInfo = false;
              }
          };
          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dlg)
              {
                  showingTrackInfo = false;
              }
          };
          dialog = new android.support.v7.app.AlertDialog.Builder(this)
              .setCancelable(true)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, okListener)
              .setOnCancelListener(cancelListener)
              .create();
        }
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Called by the standard menu infrastructure, this implementation initializes
   * the activity options menu that is displayed in the options menu panel.
   *
   * @param menu The options menu in which you place your items.
   * @return You must return true for the menu to be displayed; if you return
   *         false it will not be shown.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is enabled, the share item is always shown as an action with its icon;
    // otherwise it is removed from the menu.
    if (shareActionEnabled)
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
    // The refresh item stays only for expandable playlists; a spinner requested before the menu
    // existed starts now.
    if (needRefreshAction)
    {
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (startProgressWhenReady)
        {
            startRefreshAnimation();
        }
    }
    else
    {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * This method is called once the menu is selected.
   *
   * @param item The menu item that was selected. This value cannot be null.
   * @return Return false to allow normal menu processing to proceed, true to
   *         consume it here.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result = true;
    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;
    int id = item.getItemId();
    switch (id)
    {
      // Share text is built in order of preference: the service's now-playing text (unless it is
      // the no_track text), followed by the current item's URL; otherwise the playlist's current
      // item label; otherwise the app name. For example, now-playing "Song" and URI "u" give the
      // listening_to text for "Song" followed by " u".
      case R.id.share:
        String subject = "";
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            subject = this.getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUrl())
          {
            if (subject.length() > 0)
            {
              subject = subject + " ";
            }
            subject = subject + currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != NO_SONG_SELECTED)
        {
          AudioItem currentItem = playlist.getCurrentItem();
          subject = formatTrackLabel(currentItem);
        }
        if (subject.length() == 0)
        {
          subject = this.getString(R.string.listening_to, AppNames.getName(this, appNameKey));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
        startActivity(intent);
        break;
      // The list position is saved first so the rebuilt list scrolls back to it after expansion.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // The mode is applied here, but returning false also lets the base class see the item.
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlaylistMode(shuffleMode, null);
        result = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlaylistMode(shuffleMode, null);
        result = false;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // Repeat modes need a playlist; without one the item goes to the base class.
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          result = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          result = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        }
        else
        {
          result = false;
        }
        break;
      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      default:
        result = false;
        break;
    }
    if (!result)
    {
        return super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The result code of the settings screen is not used; permission is checked again. If it was
    // granted and a request is pending, that request resumes, which may still ask for storage
    // permission; otherwise the pending request is dropped.
    if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
    {
        boolean hasPermission = canWriteSettings();
        if (hasPermission)
        {
            if (pendingRequestCode != -1)
            {
                if (pendingTrackIndex != NO_SONG_SELECTED)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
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
   * This method is called when the current activity is discarded
   * and control is returned to the activity that started this one,
   * usually by the user pressing the BACK Button.
   */
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Called by the Android framework when the activity is finished and being
   * destroyed.
   */
  @Override
  protected void onDestroy()
  {
    // Stops any running metadata task and drops the item so no callback fills a dialog for a
    // destroyed activity.
    if (trackInfoTask != null)
    {
        trackInfoTask.cancel(true);
        trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Prepare the menu before it shows by checking the current shuffle and
   * repeat modes.
   *
   * @param menu The options menu in which you place your items.
   * @return You must return true for the menu to be displayed;
   *         if you return false it will not be shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Handle the shuffle mode menu item
    MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (modeMenuItem != null)
    {
      SubMenu modeSubmenu = modeMenuItem.getSubMenu();
      if (modeSubmenu != null)
      {
        // Checks the radio item that matches the stored mode; SEQUENTIAL maps to "off" and any
        // other shuffle mode to "on".
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = modeSubmenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    // Handle the repeat mode menu item
    modeMenuItem = menu.findItem(R.id.repeat_mode);
    if (modeMenuItem != null)
    {
      SubMenu modeSubmenu = modeMenuItem.getSubMenu();
      if (modeSubmenu != null)
      {
        // Starts from "off", so any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off
        // item.
        int id = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        MenuItem item = modeSubmenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      // Each optional field (artist, album, year, stream status, description) has a heading, a
      // divider line and a text view that are shown or hidden together, depending on whether the
      // stored string is non-empty. An empty title shows the track_has_no_title text instead.
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView titleText = trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
          {
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null)
            {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null)
            {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null)
            {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null)
            {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The offset is the one restored from the bundle, or 0 after showTrackInfo reset it
              // for a new track.
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Restore the saved scroll position once the view is laid out.
                scrollView.post(new Runnable()
                {
                  @Override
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
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null)
            {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      // The fetch starts each time the progress dialog is prepared. Live streams get Shoutcast
      // info, assets and other URLs get tag info, and with no pending item the dialog is removed.
      case DIALOG_GETTING_TRACK_INFO:
        if (trackInfoItem != null)
        {

          final AudioItem item = trackInfoItem;
          if (item.trackType.isLiveStream())
          {
            // If this is the same URL that previously caused a bad html exception,
            // don't try to get the ShoutcastInfo again.
            if (!isNewHtml(item.uri))
            {
              // A URL equal to lastBadUrl, or a null URL, skips the network request and shows the
              // dialog with empty stream info.
              final ShoutcastInfo shoutCastInfo = ShoutcastInfo.empty();
              showTrackInfo(item, shoutCastInfo);
            }
            else
            {
              trackInfoItem = item;
              ShoutcastInfoHandler shoutCastInfoHandler = new ShoutcastInfoHandler()
              {
                  // Info is shown even when an error came back. A NoStreamInfoException is also
                  // passed to the listener's onBadHtml with NO_DATA, and a non-empty error message
                  // appears as a toast posted to the handler.
                  @Override
                  public void onShoutcastInfo(final ShoutcastInfo info, Throwable error)
                  {
                      showTrackInfo(item, info);
                      if (error != null)
                      {
                          if (error instanceof BadHtmlTask.NoStreamInfoException)
                          {
                              new Audio589699ShoutcastInfoListener(Audio589699.this, item).onBadHtml(item.uri, BadHtmlTask.NO_DATA);
                          }
                          final String message = error.getMessage();
                          if (message != null && message.length() > 0)
                          {
                              if (handler != null)
                              {
                                 handler.post(
                                     new Runnable()
                                     {
                                        @Override
                                        public void run()
                                        {
                                            showToast(message);
                                        }
                                     });
                              }
                          }
                      }
                  }
              };
              // The task is stored before it runs so that cancelling the dialog can stop it.
              BadHtmlTask shoutcastTask = new BadHtmlTask(shoutCastInfoHandler);
              trackInfoTask = shoutcastTask;
              // Start execution of task
              shoutcastTask.execute(new String[] {item.uri});
            }
          }
          else
          {
            trackInfoItem = item;
            AudioInfoHandler audioInfoHandler = new AudioInfoHandler()
            {
                @Override
                public void onAudioInfo(String artist, String album, String title, String year, Throwable error)
                {
                    // On success, artist, album and year replace the item's values, while the
                    // title is replaced only by a non-empty one; the listener then receives the
                    // new values.
                    if (error == null)
                    {
                        item.artist = artist;
                        item.album = album;
                        if (title != null && title.length() > 0)
                        {
                            item.title = title;
                        }
                        item.year = year;
                        new Audio589699TrackInfoListener(Audio589699.this, item).onTrackInfo(new TrackInfo(artist, album, year));
                    }
                    else
                    {
                        // On failure the fetch state is cleared, the progress dialog is removed
                        // and a toast tells of it; no info dialog appears.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio589699ShowTrackInfoError(Audio589699.this));
                        }
                    }
                }
            };
            // This is an asset
            if (item.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(audioInfoHandler);
              trackInfoTask = assetTask;
              try
              {
                String assetName = item.uri;
                // Asset tracks are stored relative to the playlist folder, for example folder "f"
                // and URL "a.mp3" open "f/a.mp3". A null or empty folder, or a playlist still
                // loading after a rotation, leaves the name as it is.
                String assetRoot = playlist != null ? playlist.folder : null;
                if (assetRoot != null && !"".equals(assetRoot))
                  assetName = assetRoot + "/" + assetName;
                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
              }
              catch (IOException error)
              {
                // A missing asset ends the fetch the same way as a failed tag read: the fields are
                // cleared and the error is shown from the handler.
                error.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null)
                {
                  handler.post(new Audio589699ShowTrackInfoError(Audio589699.this));
                }
              }
            }
            else
            {
              // This is a non-stream url, so it must be a file.
              StreamInfoTask streamTask = new StreamInfoTask(audioInfoHandler);
              trackInfoTask = streamTask;
              streamTask.execute(new String[] {item.uri});
            }
          }
        }
        else if (handler != null)
        {
          // Posted so the removal happens after the current onPrepareDialog call has returned.
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
        break;
    }
  }

  private boolean isNewHtml(String url)
  {
    // Returns true only for a non-null URL that differs from lastBadUrl. For example, with
    // lastBadUrl "u", "u" gives false and "v" gives true.
    return url != null && !url.equals(lastBadUrl);
  }

  @SuppressWarnings("SameParameterValue")
  private void requestWriteSettings(int requestCode, int index)
  {
      // Records the request, then asks the user to confirm. The positive button opens the system
      // write-settings screen for this package with request code 50, so the answer returns through
      // onActivityResult; the negative button and cancel drop the request.
      pendingRequestCode = requestCode;
      pendingTrackIndex = index;
      DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
      {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
              switch (which)
              {
                  case DialogInterface.BUTTON_POSITIVE:
                      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      intent.setData(Uri.parse("package:com.SolroRex.sansinternet"));
                      startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                      break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                      pendingRequestCode = -1;
                      pendingTrackIndex = -1;
              }
          }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
          @Override
          public void onCancel(DialogInterface dialog)
          {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
          }
      };
      showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back and taps outside the dialog.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener)
  {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message)
          .setPositiveButton(android.R.string.ok, okClickListener)
          .setNegativeButton(android.R.string.cancel, okClickListener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
  }

  @SuppressWarnings("SameParameterValue")
  private void setAsSound(int index, int type)
  {
    // Checks, in order: external storage is mounted, a playlist exists, the index holds an item,
    // the item is not a live stream, and a ringtone requires a phone radio (the other types do
    // not). Only then does SetRingtoneService receive the item, the playlist folder and the type,
    // and its result arrives as a broadcast to SetRingtoneReceiver.
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        return;

    }
    if (playlist != null)
    {
      AudioItem item = null;
      if (playlist.isValidIndex(index))
      {
          item = playlist.getItem(index);
      }
      if (item != null)
      {
        if (item.trackType.isLiveStream())
        {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if ((hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE))
        {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast
          .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
          .show();
      }
    }
    else
    {
      Toast
        .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
        .show();
    }
  }

  /**
   * Receives results of permission requests.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
      // The request code is the sound type ID, and the track comes from pendingTrackIndex.
      // Cancelled requests deliver empty result arrays, so the length check stops them.
      switch (requestCode)
      {
          case RINGTONE_CONTEXT_MENU_ID:
          {
              // If request is cancelled, the result arrays are empty.
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
              {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
              }
          }
          break;
          case NOTIFICATION_SOUND_CONTEXT_MENU_ID:
          {
              // If request is cancelled, the result arrays are empty.
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
              {
                  setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
              }
          }
          break;
          case ALARM_SOUND_CONTEXT_MENU_ID:
          {
              // If request is cancelled, the result arrays are empty.
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
              {
                  setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
              }
          }
          break;
          default:
          {
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          }
      }
      // Both pending fields are cleared after every result, including requests passed on to the
      // base class.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
  }

  /**
   * Maps a RingtoneManager type to its display string, for example TYPE_ALARM to the alarm_sound
   * string. Any other type throws, so only these three types may reach the toasts in setAsSound.
   */
  private String getSoundTypeName(int type)
  {
      int id = 0;
      switch (type)
      {
          case RingtoneManager.TYPE_RINGTONE:
          {
              id = R.string.ringtone;
          }
          break;
          case RingtoneManager.TYPE_NOTIFICATION:
          {
              id = R.string.notification_sound;
          }
          break;
          case RingtoneManager.TYPE_ALARM:
          {
              id = R.string.alarm_sound;
          }
          break;
          default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(id);
  }

  /**
   * Shows the content banner once the delayed ad load happens.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * This method is called by the Android framework when the activity is paused.
   * The playback state is saved here.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the list position and playback state each time the activity leaves the foreground.
    savePlaybackState();
    configChanging = false;
  }

  /**
   * This method is called by the Android framework when the activity restarts.
   * An expandable playlist is expanded or reloaded here.
   */
  @Override
  protected void onRestart()
  {
        super.onRestart();
        // Only expandable playlists are refreshed: EXPANDED triggers a new expansion, SAVED
        // reloads with the daily age limit, and any other status leaves the playlist as it is.
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio589699_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMilliSecs = 86400000L; // auto update once a day after launch
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

  /**
   * This method restores a previously saved instance of the application.
   */
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  /**
   * This method is called by the Android framework when the activity resumes.
   */
  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * This method saves a non-configuration instance of the application.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // mark.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * This method saves the states of the current instance of the application.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // The keys must match the ones onCreate reads. The scroll offset is taken from the open dialog
    // only while it is showing; otherwise no key is written and onCreate restores 0.
    if (trackInfoItem != null)
    {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadUrl);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
        View view = trackInfoView.findViewById(R.id.scrollview);
        if (view != null)
        {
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

  /**
   * Called by the Android framework when the activity is visible to the user.
   * Binds the player service and registers the broadcast receivers.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // Binding starts only if no binding exists or is pending, which keeps repeated onStart calls
    // from binding twice.
    playerType = PodcastPreferences.getPlayerType(this);
    // Bind to the player service
    if (!serviceBound && !serviceBindPending)
    {
      serviceBindPending = true;
      Intent intent = new Intent("com.SolroRex.sansinternet.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on each start; cacheBound records whether bindService succeeded,
    // and onStop unbinds only when it did.
    cacheBound = bindService(new Intent("com.SolroRex.sansinternet.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    // Each receiver is registered only while its field is null; onStop unregisters it and nulls
    // the field, so every start registers exactly one of each.
    if (audioReceiver == null)
    {
        IntentFilter filter = new IntentFilter("com.SolroRex.sansinternet.broadcast.STATE_CHANGED");
        filter.addAction("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED");
        filter.addAction("com.SolroRex.sansinternet.broadcast.TRACK_CHANGED");
        filter.addAction("com.SolroRex.sansinternet.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        if (audioReceiver != null)
            localBroadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null)
    {
        IntentFilter filter = new IntentFilter("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.SolroRex.sansinternet.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ringtoneReceiver = new SetRingtoneReceiver();
        if (ringtoneReceiver != null)
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null)
    {
        IntentFilter filter = new IntentFilter("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null)
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }
    // Runs before the service connects, so it shows the no-track state until onServiceConnected
    // refreshes it.
    updateNowPlayingUi();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    // Supplies the layout that the base class installs.
    setContentView(R.layout.audio_main);
  }

  /**
   * This method is called by the Android framework when the activity is no
   * longer visible to the user. Unbinds the service and unregisters the
   * broadcast receivers.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    // Save the playlist unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio589699_PlaylistManager.isSavingOrExpanding(this))
    {
        savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // A pending bind is unbound too, because bindService was already called for it.
    if (serviceBound || serviceBindPending)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindPending = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }
    // The cached views are dropped so the next update looks them up again.
    titleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * BroadcastReceiver implementation which receives broadcast Intents that
   * are broadcast by the AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is playing the same playlist this screen shows.
      if (!isPlayingPlaylist())
      {
        return;
      }
      if ("com.SolroRex.sansinternet.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.SolroRex.sansinternet.extra.STATE");
        intent.getIntExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or names no constant.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state)
        {
          // Stopped resets the seek bar and time, shows the play button, stops blinking, and
          // blanks the title unless it already shows the no-track text.
          case Stopped:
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
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          // Preparing shows the service's now-playing text and the pause button, with the seek bar
          // and time reset.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
            {
                seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Playing:
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          // Paused shows the play button and starts the time label blinking; Playing and Stopped
          // stop it again.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null)
            {
                blinker.start();
            }
            break;
          default:
            break;
        }
        // The list is redrawn after every state change so row indicators follow the playback
        // state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
      }
      else if ("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED".equals(action))
      {
        // Positions are applied only when a seek bar has been found; updateNowPlayingUi or the
        // Stopped case looks it up.
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.SolroRex.sansinternet.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String lapsed = TimeFormatter.format(position);
          setCurrentTime(lapsed);
        }
      }
      else if ("com.SolroRex.sansinternet.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.SolroRex.sansinternet.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no-track text. When the service is stopped and the title shows
        // something else, the text is blanked so stale track text does not remain.
        if (text == null || text.length() == 0)
        {
            text = getString(R.string.no_track);
        }
        else if (audioService != null)
        {
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Stopped)
            {
                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
            }
        }
        setTrackTitle(text);
      }
      else if ("com.SolroRex.sansinternet.broadcast.ERROR".equals(action))
      {
        // Error messages replace the track title.
        String errorText = intent.getStringExtra("com.SolroRex.sansinternet.extra.ERROR_MESSAGE");
        if (errorText != null)
        {
            setTrackTitle(errorText);
        }
      }
    }
  }

  /**
   * BroadcastReceiver implementation which receives broadcast Intents that
   * are broadcast by the AudioCacheService.
   */
  @SuppressWarnings("unused")
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * BroadcastReceiver implementation which receives broadcast Intents that
   * are broadcast by the SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.SolroRex.sansinternet.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
  }

  /**
   * BroadcastReceiver implementation which receives broadcast Intents that
   * are broadcast by the Audio589699_PlaylistManager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
      @Override
      public void onReceive(Context context, Intent intent)
      {
          String action = intent.getAction();
          boolean isPlaying;
          Playlist.RepeatMode savedRepeatMode;
          Playlist.ShuffleMode savedShuffleMode;
          Playlist currentPlaylist;
          // A loaded playlist replaces the current one with the stored modes applied, is synced to
          // the service, shown, given updated icons and saved back. The service gets it again when
          // it had no playlist or the same one, and a paused service restarts the blinking label.
          if ("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
          {
              isPlaying = false;
              if (audioService != null)
              {
                  Playlist svcPlaylist = audioService.getPlaylist();
                  if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist))
                  {
                      isPlaying = true;
                  }
              }
              savedRepeatMode = getRepeatMode();
              savedShuffleMode = getShuffleMode();
              currentPlaylist = Audio589699_PlaylistManager.getCurrentPlaylist();
              if (currentPlaylist != null)
              {
                  playlist = currentPlaylist;
                  playlist.repeatMode = savedRepeatMode;
                  playlist.shuffleMode = savedShuffleMode;
                  syncServicePlaylist(playlist);
                  refreshPlaylistAdapter();
                  updateShuffleIconAndRepeatIcon();
                  savePlaylist();
                  if (isPlaying)
                  {
                      audioService.setPlaylist(playlist);
                      audioService.startPosition = 0;
                  }
                  updateNowPlayingUi();
                  if (audioService != null)
                  {
                      if (isPlayingPlaylist())
                      {
                          AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                          if (playbackState == AudioService.PlaybackState.Paused)
                          {
                              if (blinker != null)
                              {
                                  blinker.start();
                              }
                          }
                      }
                  }
              }
          }
          else if ("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
          {
              // When no saved playlist could be loaded, the playlist is expanded from its sources
              // instead.
              expandPlaylist();
          }
          else if ("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
          {
              // Handled like a load, minus the save and the now-playing refresh (the expand
              // request already asks the manager to save), and the spinner stops.
              isPlaying = false;
              if (audioService != null)
              {
                  Playlist svcPlaylist = audioService.getPlaylist();
                  if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist))
                  {
                      isPlaying = true;
                  }
              }
              savedRepeatMode = getRepeatMode();
              savedShuffleMode = getShuffleMode();
              currentPlaylist = Audio589699_PlaylistManager.getCurrentPlaylist();
              if (currentPlaylist != null)
              {
                  playlist = currentPlaylist;
                  playlist.repeatMode = savedRepeatMode;
                  playlist.shuffleMode = savedShuffleMode;
                  syncServicePlaylist(playlist);
                  refreshPlaylistAdapter();
                  updateShuffleIconAndRepeatIcon();
                  if (isPlaying)
                  {
                      audioService.setPlaylist(playlist);
                      audioService.startPosition = 0;
                  }
              }
              stopRefreshAnimation();
          }
          else if ("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          {
          }
          else if ("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.ERROR".equals(action))
          {
              // valueOf throws on an unknown status name. Only an expansion error stops the
              // spinner; the other errors change nothing here.
              String statusName = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS");
              if (statusName != null)
              {
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status)
                {
                  case ERROR_LOADING:
                    break;
                  case ERROR_EXPANDING:
                    stopRefreshAnimation();
                    break;
                  case ERROR_SAVING:
                    break;
                  default:
                    break;
                }
              }
          }
      }
  }

  /**
   * Hands the given playlist to the player service, keeping the current
   * track and playback state of the service's playlist when it is the same one.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
      if (audioService != null && newPlaylist != null)
      {
          Playlist svcPlaylist = audioService.getPlaylist();
          if (svcPlaylist != null)
          {
              // Shared playlist state is reset before the comparisons below.
              Playlist.resetSharedState();
              // Callers pass the playlist field itself, so this compares the service's playlist
              // with the new one.
              if (!svcPlaylist.isIdenticalTo(playlist))
              {
                  // A service playing a different playlist is left untouched; setPlaylist is
                  // skipped entirely.
                  if (!svcPlaylist.isSamePlaylist(newPlaylist))
                  {
                      return;
                  }
                  // The current index is recovered when the service's index does not point at the
                  // track it is playing. It is found by item first and then by URI, for example
                  // index 3 when the new list holds the playing URI "b" there. No track maps to
                  // -1.
                  int currentIndex = svcPlaylist.getCurrentIndex();
                  if (currentIndex == NO_SONG_SELECTED || !AudioItem.areSameTrack(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                  {
                      AudioItem item = audioService.getCurrentItem();
                      if (item != null)
                      {
                          currentIndex = newPlaylist.indexOf(item);
                          if (currentIndex == NO_SONG_SELECTED)
                          {
                              currentIndex = newPlaylist.indexOfUri(item.uri);
                          }
                      }
                      else
                      {
                          currentIndex = NO_SONG_SELECTED;
                      }
                  }
                  // Only a valid index is applied, so a track missing from the new list leaves its
                  // current index unchanged.
                  if (newPlaylist.isValidIndex(currentIndex))
                  {
                      newPlaylist.setCurrentIndex(currentIndex);
                  }
              }
              // The service's playback state is copied whenever the service already has a
              // playlist, identical or not.
              newPlaylist.playbackState = audioService.getPlaybackState();
          }
          audioService.setPlaylist(newPlaylist);
          audioService.startPosition = 0;
      }
  }

  /**
   * Returns whether the cached file of the given track URL exists.
   */
  private boolean cachedFileExists(String fileName)
  {
      // The name passed in is the track URL; the cache service maps it to a file path, and empty
      // or null names report false.
      return cacheService != null && fileName != null && fileName.length() > 0
          && new File(cacheService.getCachedPath(fileName)).exists();
  }

    /**
     * AsyncTask that brings the cache state of the playlist items up to date
     * off the UI thread.
     */
    final class CacheRefreshTask extends AsyncTask
    {

        Audio589699 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // In case cancel() is called just as this AsyncTask completes.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] objects)
        {
          Playlist currentPlaylist = activity.playlist;
          boolean changed = false;
          int size;
          // The task needs a playlist and the cache service; connectivity is sampled once for the
          // whole pass.
          if (currentPlaylist != null && activity.cacheService != null)
          {
            boolean isWifi = ConnectivityChecker.isWifi();
            boolean isOnline = ConnectivityChecker.isConnected();
            if (activity.audioService != null)
            {
              boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
              // The service's current track counts only when it is playing this playlist;
              // otherwise AudioItem.empty() is used for the comparisons.
              AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
              size = activity.playlist.size();
              for (int i = 0; i < size && !isCancelled(); i++)
              {
                AudioItem audioItem = activity.playlist.getItem(i);
                if (audioItem != null)
                {
                  String url = audioItem.uri;
                  boolean isCurrentTrack = audioItem.isSameTrack(current);
                  // Make sure that the cache is current
                  if (activity.cacheService.isDownloaded(url))
                  {
                    CacheItem item = activity.cacheService.getCacheItem(url);
                    if (item.retained)
                    {
                      if (!(isWifi && activity.cachedFileExists(url)))
                      {
                        activity.cacheService.setRetained(url, false);
                        changed = true;
                      }
                    }
                    else if (item.state == CacheItem.CacheState.DOWNLOADED)
                    {
                      if (isWifi && activity.cachedFileExists(url))
                      {
                        activity.cacheService.setRetained(url, true);
                      }
                      else
                      {
                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                      }
                      changed = true;
                    }
                    // item.state is read from the CacheItem fetched above. A QUEUED item starts
                    // downloading when online, and a PLAYING or STREAMING item that is not the
                    // service's current track becomes STOPPED.
                    CacheItem.CacheState state = item.state;
                    if (isOnline && state == CacheItem.CacheState.QUEUED)
                    {
                      if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                      {
                          activity.cacheService.downloadFile(audioItem.uri);
                      }
                    }
                    else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        && (!samePlaylist || !isCurrentTrack))
                    {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                  // Make sure that the track state is current
                  if (samePlaylist && isCurrentTrack)
                  {
                    if (activity.audioService.isPlaying())
                    {
                      if (activity.audioService.isStreaming())
                      {
                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                      }
                      else
                      {
                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                      }
                      changed = true;
                    }
                    else if (activity.audioService.isPaused())
                    {
                      activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                      changed = true;
                    }
                  }
                }
              }
            }
            else
            {
              // Without the player service, only retention and the DOWNLOADED state are
              // reconciled, with the same Wi-Fi and file rules; the continue statements skip items
              // that need no change, so they are not counted.
              size = activity.playlist.size();
              for (int i = 0; i < size && !isCancelled(); i++)
              {
                AudioItem audioItem = activity.playlist.getItem(i);
                if (audioItem != null)
                {
                  String url = audioItem.uri;
                  if (activity.cacheService.isDownloaded(url))
                  {
                    CacheItem item = activity.cacheService.getCacheItem(url);
                    if (item.retained)
                    {
                      if (isWifi && activity.cachedFileExists(url))
                      {
                        continue;
                      }
                      activity.cacheService.setRetained(url, false);
                    }
                    else
                    {
                      if (item.state != CacheItem.CacheState.DOWNLOADED)
                      {
                        continue;
                      }
                      if (isWifi && activity.cachedFileExists(url))
                      {
                        activity.cacheService.setRetained(url, true);
                      }
                      else
                      {
                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                      }
                    }
                    changed = true;
                  }
                }
              }
            }
          }
          else if (activity.playlist != null)
          {
              AudioCacheService svc = activity.cacheService;
          }
          return new Boolean(changed);
        }
    }

  private void expandPlaylist()
  {
      // The manager's current playlist is seeded from an expander with this screen's key, modes
      // and ID. The EXPAND request then names the resource arrays and the playlist file and asks
      // for a save afterwards. The outcome arrives as PLAYLIST_EXPANDED or ERROR, which stop the
      // spinner started here.
      Intent playlistExpandIntent = new Intent("com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio589699_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = PLAYLIST_KEY;
      expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.playlistId = getClass().getName();
      Audio589699_PlaylistManager.setCurrentPlaylist(expander.build());
      playlistExpandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio589699_track_files);
      playlistExpandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio589699_track_titles);
      playlistExpandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio589699_track_descriptions);
      playlistExpandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio589699_track_types);
      playlistExpandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio589699_playlist.json");
      playlistExpandIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(playlistExpandIntent);
      startRefreshAnimation();
  }

  private void refreshPlaylistAdapter()
  {
    // The adapter is created once with this activity as context and both listeners; later calls
    // only swap its playlist.
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_audio589699));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
          adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // Scrolls back to the row stored by savePlaybackState, or to row 0 when nothing was stored.
      int listIndex = prefs.getInt(LIST_INDEX_PREF_KEY, 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null)
    {
        // An explicit auto-play track takes precedence over a pending start from track 0. Nothing
        // here runs until both a playlist and a service exist, so a pending request waits for
        // onServiceConnected.
        if (autoPlayTrack >= 0)
        {
          boolean serviceIsPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // Auto-play starts only while the service is stopped, or paused on another playlist.
          // autoPlayTrack is cleared even when nothing is started.
          if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingSamePlaylist))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        }
        else if (playbackPending)
        {
          boolean serviceIsPlayingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !serviceIsPlayingSamePlaylist))
          {
            playTrack(0);
          }
        }
        else
        {
          // No request is pending, so the flags below are left alone.
          return;
        }
        playbackPending = false;
    }
  }

  private void savePlaylist()
  {
    // The manager's current playlist is set before the SAVE request starts, so the request saves
    // this playlist; the file name matches the load and expand requests.
    Intent playlistSaveIntent = new Intent("com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.SAVE", null, this, Audio589699_PlaylistManager.class);
    playlistSaveIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio589699_playlist.json");
    Audio589699_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistSaveIntent);
  }

  private void loadPlaylist(long maxAgeMilliSecs)
  {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age travels as
    // an extra in milliseconds.
    Intent loadIntent = new Intent("com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.LOAD", null, this, Audio589699_PlaylistManager.class);
    loadIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio589699_playlist.json");
    loadIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(loadIntent);
  }

  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    // Clears the pending fetch first, so a recreation after this point does not restart it.
    endTrackInfoFetch();
    if (handler != null)
    {
      // The dialog work is posted to the handler: the progress dialog is removed, the fields are
      // filled, and the info dialog is shown.
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String lineSeparator = System.getProperty("line.separator");
          if (info != null && info != ShoutcastInfo.empty())
          {
            // With a song title from the stream, the title becomes the track title, two line
            // separators and the song, for example "R", a blank line, then "S".
            if (info.getSongTitle().length() > 0)
            {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }
            // Status line (online when status is non-zero), then listener counts, peak, maximum
            // and bitrate, one per line.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are emptied so onPrepareDialog hides those rows; the
          // description comes from the item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          resetTrackInfoScroll();
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  protected void onToolbarSwatchReady(int paletteToolbarColor, int primaryDarkColor)
  {
      // -1 means no palette color, in which case only the theme-derived colors are applied.
      if (paletteToolbarColor != -1)
      {
          toolbarColor= paletteToolbarColor;
          LinearLayout mediaControls = findViewById(R.id.music_controls);
          if (mediaControls != null)
          {
              mediaControls.setBackgroundColor(toolbarColor);
          }
      }
      applyThemeColors(primaryDarkColor);
  }

  private void applyThemeColors(int primaryDarkColor)
  {
      // With -1, activeColor comes from the toolbar theme when that attribute resolves; otherwise
      // it keeps its previous value.
      if (primaryDarkColor == -1)
      {
          int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
          if (theme != 0)
          {
              primaryDarkColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, theme));
              activeColor = primaryDarkColor;
          }
      }
      else
      {
          activeColor = primaryDarkColor;
      }
    // inactiveColor equals activeColor unless the theme provides a derived inactive color.
    inactiveColor = activeColor;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), activeColor);
    }
      // Play, pause, previous and next and the time and title texts get the active color; shuffle
      // and repeat start inactive until their icons are updated.
      ImageView imageView = findViewById(R.id.play);
      if (imageView != null)
      {
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.pause);
      if (imageView != null)
      {
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = findViewById(R.id.track_title);
      if (textView != null)
      {
          textView.setTextColor(activeColor);
      }
      textView = findViewById(R.id.time_current);
      if (textView != null)
      {
          textView.setTextColor(activeColor);
      }
      imageView = findViewById(R.id.prev);
      if (imageView != null)
      {
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.next);
      if (imageView != null)
      {
          imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      textView = findViewById(R.id.time_total);
      if (textView != null)
      {
          textView.setTextColor(activeColor);
      }
  }

  /**
   * This method is called by the Android framework when a view is
   * clicked. The method checks the ID of the view that was firing the
   * click event and responds accordingly.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }
    int id = view.getId();
    Intent intent;
    if (id == R.id.play)
    {
      // Play hands this playlist to the service and starts the current index, or 0 when there is
      // no playlist.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays this playlist, previous and next go to the service; otherwise only
      // the local selection moves and the list is redrawn.
      if (this.isPlayingPlaylist())
      {
          intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (this.isPlayingPlaylist())
      {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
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

  private void startRefreshAnimation()
  {
    // With a menu item, the action view expands at once; otherwise the request is kept so
    // onCreateOptionsMenu can start it.
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Cleared in both cases so a stopped spinner is not restarted when the menu is rebuilt.
    startProgressWhenReady = false;
  }

  /**
   * Set up the state of the user interface when the service connects, or the
   * status of the service changes.
   */
  private void updateNowPlayingUi()
  {
      // The seek bar is looked up again on every call, because onStop drops the reference.
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null)
      {
          // Controls are live only while the service plays this playlist; otherwise the bottom
          // branch resets everything to the no-track state.
          if (audioService != null && isPlayingPlaylist())
          {
              seekBar.setEnabled(true);
              if (audioService.hasTrack())
              {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is known,
                    // or the status is the no-track text, so text set by broadcasts stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                  int currentPosition = audioService.getCurrentPosition();
                  String lapsed;
                  // A position or duration of -1 shows "0:00".
                  if (currentPosition != -1)
                  {
                      seekBar.setProgress(currentPosition);
                      lapsed = TimeFormatter.format(currentPosition);
                  }
                  else
                  {
                      seekBar.setProgress(0);
                      lapsed = "0:00";
                  }
                  setCurrentTime(lapsed);
                  currentPosition = audioService.getDuration();
                  if (currentPosition != -1)
                  {
                      lapsed = TimeFormatter.format(currentPosition);
                  }
                  else
                  {
                      lapsed = "0:00";
                  }
                  setTotalTime(lapsed);
                  if (audioService.isPlaying())
                  {
                      // The first progress tick is scheduled one second out; progressUpdater then
                      // reschedules itself while playback continues.
                      seekBar.postDelayed(progressUpdater, 1000);
                  }
              }
              else
              {
                  seekBar.setProgress(0);
              }
              // The listener is replaced on each call. A drag seeks only while the service plays
              // this playlist, but the time label follows the drag either way.
              seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
              {
                  @Override
                  public void onProgressChanged(SeekBar bar, int position, boolean fromUser)
                  {
                      if (fromUser)
                      {
                          if (audioService != null)
                          {
                              if (isPlayingPlaylist())
                              {
                                  audioService.seekTo(position);
                              }
                              String lapsed = TimeFormatter.format(position);
                              setCurrentTime(lapsed);
                          }
                      }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar bar)
                  { }

                  @Override
                  public void onStopTrackingTouch(SeekBar bar)
                  { }
              });
              boolean isPlaying = audioService.isPlaying();
              updatePlayPauseButtons(isPlaying);
          }
          else
          {
              seekBar.setEnabled(false);
              seekBar.setProgress(0);
              updatePlayPauseButtons(false);
              setCurrentTime("0:00");
              setTotalTime("0:00");
              setTrackTitle(getString(R.string.no_track));
              stopBlinking();
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                  adapter.notifyDataSetChanged();
              }
          }
      }
  }

  private void updatePlayPauseButtons(boolean isPlaying)
  {
      // A playing service counts only when it plays this playlist. Exactly one of play and pause
      // is visible.
      isPlaying = isPlaying && isPlayingPlaylist();
      if (playButton == null)
      {
          playButton = findViewById(R.id.play);
      }
      if (playButton != null)
      {
          if (isPlaying)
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
          if (isPlaying)
          {
              pauseButton.setVisibility(View.VISIBLE);
          }
          else
          {
              pauseButton.setVisibility(View.GONE);
          }
      }
  }

  private void stopBlinking()
  {
      // Stopping needs the time view, and the view is left visible rather than in whatever phase
      // the blink was in.
      if (blinker != null && currentTimeView != null)
      {
          blinker.stop();
          currentTimeView.setVisibility(View.VISIBLE);
      }
  }

  private void setTrackTitle(String title)
  {
      // statusText is updated even if no title view exists, so it still reaches the saved instance
      // state.
      statusText = title;
      if (titleView == null)
      {
          titleView = findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
          titleView.setText(title);
      }
  }

  /**
   * Shows the elapsed time of the current track.
   */
  private void setCurrentTime(String lapsed)
  {
    // The view is looked up on first use and cached.
    if (currentTimeView == null)
    {
        currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
        currentTimeView.setText(lapsed);
    }
  }

  private void setTotalTime(String lapsed)
  {
    if (totalTimeView == null)
    {
        totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
        totalTimeView.setText(lapsed);
    }
  }

  /**
   * This method updates the icons that display the state of shuffle
   * and repeat modes for the player.
   */
  private void updateShuffleIconAndRepeatIcon()
  {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
  }

  /**
   * This method updates the icons that track the state of shuffle modes.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
      // Shuffle on keeps the current drawable and uses the active tint; every other mode resets
      // the drawable and uses the inactive tint.
      ImageButton indicator = findViewById(R.id.indicator_shuffle);
      if (indicator != null)
      {
          switch (mode)
          {
              case SEQUENTIAL:
                  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                  break;
              case SHUFFLE:
                  indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                  break;
              default:
                  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          }
      }
  }

  /**
   * This method updates the icons that track the state of repeat modes.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
      ImageView indicator = findViewById(R.id.indicator_repeat);
      if (indicator != null)
      {
          // ONE_TRACK uses its own drawable; ALL_TRACKS and OFF share the repeat drawable and
          // differ only in tint.
          switch (mode)
          {
              case ALL_TRACKS:
                  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                  indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                  break;
              case ONE_TRACK:
                  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                  indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                  break;
              case OFF:
              default:
                  indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          }
      }
  }

  /**
   * This method display a message to the user using an Android Toast.
   */
  private void showToast(String msg)
  {
    // Empty or null messages are ignored; a single Toast is reused and its text replaced on each
    // call.
    if (msg != null && msg.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
  {
      Playlist servicePlaylist = null;
      // SHUFFLE reshuffles this playlist and redraws the list; SEQUENTIAL only sets the mode and
      // does not reorder here.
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
      if (audioService != null)
      {
          servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null)
      {
          servicePlaylist.shuffleMode = shuffleMode;
          if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
          {
              // The service's playlist is shuffled only when this activity has no playlist or the
              // two orders differ.
              boolean needsShuffle = playlist == null || !servicePlaylist.hasSameOrder(playlist);
              if (needsShuffle)
              {
                  servicePlaylist.shuffle();
              }
          }
      }
      updateShuffleIcon(shuffleMode);
      // The mode is stored under "PLAYLIST_MODE", where getShuffleMode reads it first.
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null)
          {
              editor.putString(PLAYLIST_MODE_PREF_KEY, shuffleMode.name());
              editor.commit();
          }
      }
      if (msg != null && msg.length() > 0)
      {
          showToast(msg);
      }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
  {
      // The mode goes to the service, the local playlist, the icon and the preferences read by
      // getRepeatMode.
      if (audioService != null)
      {
          audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
          playlist.repeatMode = repeatMode;
      }
      updateRepeatIcon(repeatMode);
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null)
          {
              editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
              editor.commit();
          }
      }
      if (msg != null && msg.length() > 0)
      {
          showToast(msg);
      }
  }

  /**
   * Blinks the time indicator on the music player screen.
   */
  private BlinkTimer blinker = new BlinkTimer(
      new Runnable()
      {
          @Override
          public void run()
          {
              if (currentTimeView != null)
              {
                  // Each tick shows the label when blinkVisible is set and hides it otherwise,
                  // then flips the flag.
                  currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                  blinkVisible = ! blinkVisible;
              }
          }
      }
  );

  /**
   * This method updates the progress bar that tracks the progress of
   * playback for the current track.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run()
    {
      // The progress loop reschedules itself every 1000 ms only while the service reports playing,
      // so it ends by itself when playback stops or the seek bar is dropped.
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int currentPosition = audioService.getCurrentPosition();
          String lapsed;
          // A position of -1 is passed to the seek bar as it is, while the label shows "0:00".
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            lapsed = TimeFormatter.format(currentPosition);
            setCurrentTime(lapsed);
          }
          else
          {
            seekBar.setProgress(currentPosition);
            lapsed = "0:00";
            setCurrentTime(lapsed);
          }
          // reprogram the seek bar update timer every second
          if (audioService.isPlaying())
          {
              seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Ends the pending fetch before the info dialog is filled.
   */
  void endTrackInfoFetch()
  {
    // Clearing both fields means onSaveInstanceState no longer stores the item and cancel has no
    // task to stop.
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /**
   * Readies the info view for new fields.
   */
  void resetTrackInfoScroll()
  {
    // A new track's description starts at the top.
    trackInfoScrollY = 0;
  }
}
