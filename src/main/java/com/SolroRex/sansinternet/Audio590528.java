/*
 * Runs one playlist screen: it shows a Playlist in a RecyclerView and passes the player bar, seek
 * bar and row menus on to AudioService through intents or direct calls. onCreate either builds the
 * list from resource arrays or asks Audio590528_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver adopts the result from the manager's static current-playlist slot.
 * onStart binds AudioService and AudioCacheService and registers three local receivers, and onStop
 * undoes all of it. Shuffle and repeat modes live in shared preferences and are copied onto each
 * adopted playlist. Track info is fetched behind dialog 3 and shown in dialog 2.
 */
package com.SolroRex.sansinternet;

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

/**
 * Playlist screen for one audio playlist. It binds to AudioService for playback and
 * AudioCacheService for downloads, and it loads or expands the playlist through
 * Audio590528_PlaylistManager. It keeps the player bar, seek bar and list rows in step with
 * broadcasts from those services. The activity and the service may each hold a Playlist; most
 * paths compare them with isSamePlaylist before the service's copy is replaced or controlled from here.
 */
public class Audio590528 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One instance serves every screen of this class; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Swatch colour from onToolbarSwatchReady, painted as the music controls background. A swatch
     * of -1 is ignored and leaves this field unchanged.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. updatePlayerUi and the service receiver compare it with
     * the no_track string to decide whether to overwrite the title. It is saved as StatusText, so
     * a recreated screen shows the same text before the service reconnects.
     */
    private String statusText;
    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy, so it can still
     * point to the service after onStop has unbound. Most paths test it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Takes the return value of bindService in onStart, so it is true as soon as a bind has been
     * requested, before the connection callback runs. onStop unbinds whenever it is set.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Brings cache states into line with the playlist. A new task is made each time the cache
     * service connects, and onStop cancels it.
     */
    private Audio590528.CacheSyncTask refreshTask;
    /**
     * Content view of track-info dialog 2. onCreateDialog inflates it once; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info ScrollView. It is saved in the bundle and reapplied once
     * the dialog has laid out its description.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. showTrackInfo or the track-info listener fills them, and they go
     * into the saved bundle, so a managed dialog restored after rotation can be prepared again
     * with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is saved as
     * GettingTrackInfo, and onPrepareDialog(3) reads it to start the fetch, or restart it after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task. It is cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Url of the last live stream whose BadHtmlTask finished. isNewErrorPage is false for that
     * url, so asking again for the same stream's info skips the task. volatile makes a write from
     * any thread visible to the main thread.
     */
    volatile String lastBadPageUrl;
    /**
     * True when the track arrays hold entries that the playlist manager must expand. Only then is
     * the playlist loaded from its file, reloaded or re-expanded in onRestart, and saved in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for a start at row 0 once both a playlist and a service exist. refreshPlaylistView or
     * onServiceConnected consumes it, whichever finds both first.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null before the options menu exists, and also when
     * needRefreshAction removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the refresh item existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It follows playlistExpandable when that
     * is computed.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; its OK button and cancel clear it. When it is restored as true,
     * onCreate loads the playlist with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. Once onServiceConnected finds the same playlist in the service,
     * this field and the service hold one object, so an index move or reorder made through either
     * is seen by both.
     */
    private Playlist playlist;
    private AudioCacheListener audioCacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Key for AppNames, used in share text when no track text exists. It stays -1 until onCreate
     * fetches the default key.
     */
    int appNameKey = -1;
    /**
     * Type from the context menu (1 ringtone, 2 notification, 3 alarm) and the row waiting for a
     * permission answer; -1 in both means nothing is pending. They survive the trip through the
     * settings page and the permission dialog, and every exit path resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * defaultColor tints active controls and accentColor inactive ones. applyToolbarTheme sets
     * both from the toolbar theme.
     */
    private int defaultColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * audioServiceBinding is set when bindService is called and audioServiceBound when the
     * connection arrives. onStart checks both, so no second bind goes out while one is pending,
     * and onStop unbinds if either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Switches for the row context menu. Each one gates both the menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share item as an always-shown toolbar action; when false, onCreateOptionsMenu
     * removes the item.
     */
    private boolean showShareAction = true;
    /**
     * Phase of the current-time blink, flipped on every tick of blinkTask.
     */
    private boolean blinkVisible = false;
    /**
     * Made while the activity is constructed, so posted work runs on that thread's looper, the
     * main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row from the launching intent's AutoPlayTrack extra, or -1. It is used once, by whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, then serves any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            audioServiceBound = true;
            // The bar is refreshed before the playlists are reconciled, so it reflects whichever
            // playlist the service already holds.
            updatePlayerUi();
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startStatusBlink();
            }

            // Three cases follow. If the service has a non-empty copy of this playlist, the
            // activity adopts it. If the service has none, or an empty one, this playlist is
            // handed over. A different non-empty playlist in the service is left alone.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps its current index and shuffled
                        // order. The adapter is switched to it so the rows match what plays.
                        playlist = servicePlaylist;
                        // startPosition 0 and no play-on-load keep the service from resuming or
                        // starting anything just because a playlist was set.
                        audioService.startPosition = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayOnLoad(false);
                }

                // Auto-play waits for the connection because playTrackAt needs audioService. A
                // specific row from the intent wins over a pending start at row 0. As in
                // refreshList, the row starts only if the service is stopped, or paused on another
                // playlist.
                if(autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this reads stopped, or paused and not same.
                    // Example: paused on this same playlist gives false || (true && false), so
                    // nothing starts.
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Both flags clear even when nothing started, so a later reconnect does not
                    // repeat the request.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored modes, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio590528_cache.dat");
            // Cache states are reconciled only now, because CacheSyncTask reads
            // activity.audioCacheService and does nothing useful without it.
            refreshTask = new CacheSyncTask();
            refreshTask.activity = Audio590528.this;
            refreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheListener = null;
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", album "LP", artist empty, year
     * "1999" and uri "u" with hasUri() true give "Song (LP, 1999) u" inside the listening_to
     * string. An item without a title uses only its uri. A null item, or one with neither title nor
     * uri, yields an empty string, and the caller names the app.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";
        if(item != null) {
            trackText = item.title;
            if(trackText != null && trackText.length() > 0) {
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;
                // A part counts only when it is non-null and non-empty.
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                // Inside the parentheses the first present part is written bare and each later one
                // gets a ", " prefix, so no stray comma appears. Example: album empty, artist "A"
                // and year "1999" give " (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += albumText;
                        if (hasArtist){
                            trackText += ", " + artistText;
                        }
                        if (hasYear){
                            trackText += ", " + yearText;
                        }
                    } else if (hasArtist) {
                        trackText += artistText;
                        if (hasYear){
                            trackText += ", " + yearText;
                        }
                    } else if (hasYear) {
                        trackText += yearText;
                    }

                    trackText += ")";
                }

                // On this branch trackText already holds the non-empty title, so a separating
                // space always goes before the uri.
                if (item.hasUrl()) {
                    if (trackText.length() > 0){
                        trackText += " ";
                    }

                    trackText += item.uri;
                }
            } else {
                // With no title only the uri is used, and it is used whenever it is non-empty,
                // with no hasUrl test.
                trackText = "";
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        // An empty result stays empty rather than becoming a bare listening_to sentence, so the
        // caller can name the app instead.
        return trackText.length() > 0 ? this.getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Last step before setting a sound: it stores the request, then makes sure
     * WRITE_EXTERNAL_STORAGE is held. ringtoneType is the menu group 1, 2 or 3 and also serves as
     * the permission request code, which onRequestPermissionsResult maps back to a sound type.
     */
    private void requestStoragePermissionAndSetRingtone(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the app's confirmation comes first, and the
            // system request follows only after OK.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        // Any other button also abandons the request.
                        switch(whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, because the dialog
                                // answers later.
                                ActivityCompat.requestPermissions(Audio590528.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                        }
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale is needed, so the request goes out at once.
                // onRequestPermissionsResult consumes the pending fields.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu type 3 is passed on as 4, the value getRingtoneTypeName names alarm_sound; 1
            // and 2 pass through unchanged.
            switch(ringtoneType) {
                case 1:
                    this.setRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtoneOrSound(trackIndex, 4);
            }

            // The permission was already held, so the request ends here and the pending fields are
            // cleared.
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. The answer comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000 ms
     * (24 h) or 0 as the maximum age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.SolroRex.sansinternet.Audio590528.PlaylistManager.action.LOAD", null, this, Audio590528_PlaylistManager.class);
        serviceIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio590528_playlist.json");
        serviceIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    /**
     * Fills the trackInfo fields and shows dialog 2. The work runs in a Runnable on handler, so a
     * task callback can call this while the dialog calls still happen on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        this.endTrackInfoFetch();
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes progress dialog 3, shown while the info was fetched.
                    removeDialog(3);
                    String shoutcastText;
                    // ShoutcastInfo.empty() is compared by reference, so only that shared object
                    // counts as having no stream data.
                    if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        if(shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and stream song "Tune" give "Radio", two
                            // line breaks, then "Tune".
                            trackInfoTitle = item.title + lineBreak + lineBreak + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The first line reads online when status is non-zero, else offline. Then
                        // come current and unique listeners, peak, maximum and bitrate, each on
                        // its own line.
                        shoutcastText = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}) + lineBreak + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}) + lineBreak + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}) + lineBreak + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // This path has no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll is reset before showDialog, so onPrepareDialog scrolls the new
                    // info to the top.
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorPage(item.uri);
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, stores it as
     * PLAYLIST_MODE and shows message as a toast when one is given. Switching to SEQUENTIAL only
     * sets the mode; nothing is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The rows are redrawn because the shuffle reordered the list the adapter shows.
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when hasSameOrder says it differs from the
            // activity's. When both fields hold one object, the shuffle above has already
            // reordered it.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // Stored in the named AudioActivity preferences, where getShuffleMode reads it; commit
        // writes at once.
        SharedPreferences preferences = this.getPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SHUFFLE is tinted defaultColor. SEQUENTIAL and any other mode get the shuffle icon in
     * accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(mode) {
                case SHUFFLE:
                    button.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * The repeat mode goes to the service through its setter and onto the activity's playlist,
     * then into REPEAT_MODE in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * ALL_TRACKS and ONE_TRACK show in defaultColor, ONE_TRACK with the repeat-one icon; OFF and
     * any other mode use accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
            }

        }
    }

    /**
     * False while the cache service is unbound or for an empty url. Otherwise the cache service
     * maps the track's url to its cached file, which must exist on disk.
     */
    private boolean isCachedFile(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * True for any url other than the last one BadHtmlTask finished; a null url is never new.
     */
    private boolean isNewErrorPage(String uri) {
        return uri != null && !uri.equals(this.lastBadPageUrl);
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton: BUTTON_POSITIVE for
     * OK, BUTTON_NEGATIVE for Cancel. The cancel listener covers a dismissal by the back key or a
     * touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, positiveButtonListener).setNegativeButton(android.R.string.cancel, positiveButtonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when state is true and the service
     * holds this playlist. Each view is looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean state) {
        boolean playing = state && this.isPlayingCurrentPlaylist();
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Formats a millisecond position for the time labels. Callers show 0:00 themselves for -1.
     */
    private static String formatTime(int msec) {
        return TimeFormatter.format(msec);
    }

    /**
     * Shows a confirmation, and on OK opens the system MANAGE_WRITE_SETTINGS page for this package
     * with request code 50. The pending type and row stay stored, so onActivityResult can go on to
     * the storage step.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                Intent intent;
                switch(whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.SolroRex.sansinternet"));
                        startActivityForResult(intent, 50);
                        return;
                }

                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Gives the service a newly loaded or expanded playlist while keeping its place. Callers have
     * already put loadedPlaylist into this.playlist, so the isIdenticalTo test compares against
     * the new list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if(this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.resetSharedState();
                if(!servicePlaylist.isIdenticalTo(this.playlist)) {
                    // A service holding another playlist keeps it, and the return leaves the
                    // service untouched.
                    if(!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service's own index counts only if that row still holds the service's
                    // current item; otherwise the item is looked up in the loaded list, first as
                    // an item and then by uri. Example: if the service's row 3 no longer holds its
                    // current item and the loaded list has it at row 5, indexOf gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the loaded list, leaves the loaded current
                    // index as it was.
                    if(loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded copy takes over the service's playback state.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached both after reconciling and when the service had no playlist at all.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text rather than stacking another
     * toast.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Resolves the control colours and applies them. A toolbarColor of -1 means the active colour
     * of the theme's toolbar_theme; without that attribute defaultColor keeps its current value.
     * accentColor equals defaultColor unless the theme gives an inactive variant.
     */
    private void applyToolbarTheme(int toolbarColor) {
        int toolbarSwatch;
        if(toolbarColor == -1) {
            toolbarSwatch = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarSwatch != 0) {
                toolbarColor = ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, toolbarSwatch));
                this.defaultColor = toolbarColor;
            }
        } else {
            this.defaultColor = toolbarColor;
        }

        this.accentColor = this.defaultColor;
        toolbarSwatch = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarSwatch != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarSwatch), this.defaultColor);
        }

        ImageView imageView = this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.defaultColor);
        }

        textView = this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.defaultColor);
        }

        imageView = this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in accentColor here; their indicator methods switch to
        // defaultColor for active modes.
        imageView = this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.defaultColor);
        }

    }

    /**
     * Checks the preconditions in order and then hands the work to SetRingtoneService. External
     * storage must be mounted, a playlist loaded and trackIndex valid; the item must not be a live
     * stream, and type 1 also needs phone service. Each failure shows a long toast instead.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if("mounted".equals(state)) {
            if(this.playlist != null) {
                AudioItem selectedItem = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }

                if(selectedItem != null) {
                    if(selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String totalTimeText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }

    }

    /**
     * Starts playback of one row. It moves the activity playlist's cursor, hands the playlist to
     * the service and sends the PLAY action with TRACK_INDEX. Nothing is sent when the adapter has
     * no item at that row or no service is connected, though the cursor has already moved.
     */
    private void playTrackAt(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if(adapter != null) {
            selectedItem = adapter.getItem(trackIndex);
        }

        if(selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setPlayOnLoad(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", trackIndex);
            this.startService(serviceIntent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If the service is not bound yet, bind with the same intent; the connection callback
            // then updates the UI.
            if(!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }

    }

    private void setCurrentTimeText(String currentTimeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }

    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps 1, 2 and 4 to their display names; any other value throws IllegalArgumentException, so
     * callers must pass the converted type, not menu group 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int titleId;
        switch(ringtoneType) {
            case 1:
                titleId = R.string.ringtone;
                break;
            case 2:
                titleId = R.string.notification_sound;
                break;
            case 4:
                titleId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(titleId);
    }

    /**
     * The text is stored before the view is touched, so statusText holds it even when the view
     * isn't found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays and asks the manager to expand it and
     * save the result. The seed playlist goes through the static setCurrentPlaylist slot, while
     * the intent carries only resource ids and the file name. The result arrives as
     * PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.SolroRex.sansinternet.Audio590528.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio590528_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio590528/playlist_1028815_503402_590528";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        // The stored modes go with the seed so the expanded list carries them.
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.playlistId = this.getClass().getName();
        Audio590528_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590528_track_files);
        serviceIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590528_track_titles);
        serviceIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590528_track_descriptions);
        serviceIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590528_track_types);
        serviceIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio590528_playlist.json");
        serviceIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.showRefreshProgress();
    }

    /**
     * Points the adapter at this.playlist, creating the adapter on the first call, scrolls to the
     * saved listIndex and serves a pending auto-play when a service is connected. With no service
     * yet, the request waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio590528));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // This is the activity's own preferences file, written by savePlaybackState, not the named
        // file that holds the modes.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            // A row from the intent wins over autoPlayPending, and it is cleared whether or not it
            // started.
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if(!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the activity's own file; it holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPreferences() {
        return this.getSharedPreferences("com.SolroRex.sansinternet.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. RepeatMode.valueOf either returns a constant or
     * throws, so the playlist and service fallbacks below are reached only when getPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPreferences();
        Playlist.RepeatMode mode;
        if(preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.repeatMode;
            }

            if(this.audioService != null) {
                return this.audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getPreferences();
        Playlist.ShuffleMode mode;
        if(preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Records the first fully visible row as listIndex (0 when none is fully visible), plus the
     * playlist's playback state name and current index. refreshPlaylistView scrolls back to
     * listIndex.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds this activity's playlist (isSamePlaylist).
     * Callers rely on it to imply that audioService is non-null.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the platform has no runtime check for writing system settings, so writing
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        // PHONE_TYPE_NONE is what a device without a phone radio reports; for it the ringtone menu
        // entry is hidden, and setRingtoneOrSound refuses type 1.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise the request is kept in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Also drops any kept request, so a later menu creation does not start the spinner.
     */
    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player bar from the service. When the service holds this playlist, the bar is
     * enabled and set from duration and position, -1 showing as 0:00, and updates once a second
     * start while it plays. Otherwise the bar is disabled and reset to no_track. The seek bar is
     * looked up on every call because onStop clears it.
     */
    private void updatePlayerUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when the view hasn't
                    // been looked up, no text is stored, or the text is no_track, so a title set
                    // by a broadcast stays.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = formatTime(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? formatTime(duration) : "0:00");
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh. Only user drags seek, and
                // only while the service still holds this playlist; the time label follows the
                // thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopStatusBlink();
            // The rows are redrawn to match the reset bar.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands this.playlist to the manager through its static slot and asks it to write the JSON
     * file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.SolroRex.sansinternet.Audio590528.PlaylistManager.action.SAVE", null, this, Audio590528_PlaylistManager.class);
        serviceIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", "Audio590528_playlist.json");
        Audio590528_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    private void startStatusBlink() {
        if(this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    private void stopStatusBlink() {
        if(this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            // The view is made visible again because the blink may have stopped in its hidden
            // phase.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Tapping a row starts it at once; negative positions are ignored.
        if(position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id carries the action and the item id the row, so onContextItemSelected can
        // read both from the MenuItem. Track info (group 6) is offered only for a row that has an
        // item.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio590528_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings page. If writing is now allowed,
        // the stored request goes on to the storage-permission step; otherwise it is dropped.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermissionAndSetRingtone(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Player bar buttons. Pause, play and stop go to the service as intents. Next and prev do
        // the same while the service holds this playlist; otherwise they move only the activity
        // playlist's cursor and redraw the rows.
        if(v != null) {
            switch(v.getId()) {
                case R.id.pause:
                    if(this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case R.id.play:
                    if(this.audioService != null) {
                        // Play first hands this playlist to the service, replacing whatever it
                        // held, then plays the current row, or row 0 without a playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playIntent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                        playIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.stop:
                    if(this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case R.id.next:
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(nextIntent);
                    } else if(this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.prev:
                    if(this.isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        this.startService(prevIntent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
                    // from the stored mode.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored
                    // mode.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row and the group id the action, as set in onCreateContextMenu.
        // Handled groups return true; an id of -1 or an unknown group goes to super.
        int position = item.getItemId();
        if(position != -1) {
            RecyclerView.Adapter adapter;
            switch(item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                // Groups 1 to 3 first need permission to write settings; without it the settings
                // detour runs, and onActivityResult later goes on to the storage-permission step.
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionAndSetRingtone(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionAndSetRingtone(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermissionAndSetRingtone(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if(shareItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(shareItem);
                                // When the item gives no text, the share line names the app.
                                if(nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.appNameKey)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(position);
                        if(infoItem != null) {
                            infoItem.trackType.isLiveStream();
                            this.pendingTrackItem = infoItem;
                            // showDialog(3) shows the progress dialog, and onPrepareDialog(3)
                            // starts the fetch for pendingTrackItem.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        boolean started = false;
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Download and then auto-play, only for downloadable items that aren't
                        // live streams. A PLAY PendingIntent goes to the cache service with the
                        // download request; it carries the row, the playlist id, the manager
                        // prefix and a PendingIntent that reloads the saved playlist.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the system does not match it to an earlier one with an equal intent
                            // and reuse that one.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent playServiceIntent = new Intent("com.SolroRex.sansinternet.audio.action.PLAY", null, this, AudioService.class);
                            playServiceIntent.putExtra("com.SolroRex.sansinternet.extra.TRACK_INDEX", position);
                            playServiceIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
                            if(playlist != null) {
                                playServiceIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_ID", playlist.id);
                            }

                            playServiceIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_MANAGER_PREFIX", Audio590528_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playServiceIntent.putExtra("com.SolroRex.sansinternet.extra.TITLE", title);
                            }

                            Intent loadServiceIntent = Audio590528_PlaylistManager.createLoadIntent(this, "Audio590528_playlist.json");
                            playServiceIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadServiceIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                            if(autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheServiceIntent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", audioItem.uri);
                                    cacheServiceIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(cacheServiceIntent);
                                }

                                started = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            if(started) {
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        // A plain download, with the same rules as above and no auto-play.
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(downloadItem.uri);
                            } else {
                                Intent downloadServiceIntent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", downloadItem.uri);
                                downloadServiceIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", false);
                                this.startService(downloadServiceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel works only through a bound cache service; without one nothing
                    // happens.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(position);
                        if(cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the row.
                case 15:
                    this.playTrackAt(position);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only on the row the service is playing from this
                    // playlist. startPosition 0 and no play-on-load keep the service from
                    // restarting it.
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayOnLoad(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayOnLoad(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case 18:
                    // Reset: on the playing row it also seeks to 0. For any row, a bound cache
                    // service records size 0 for its uri, and the list is redrawn only when one of
                    // these happened.
                    boolean reset = false;
                    if(this.audioService != null && this.playlist != null) {
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setPlayOnLoad(false);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setSize(this.playlist.getItemUri(position), 0);
                            }

                            reset = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getItemUri(position), 0);
                            reset = true;
                        }

                        if(reset) {
                            adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(position);
                        if(deleteItem != null) {
                            // Delete goes straight to a bound cache service, otherwise out as a
                            // DELETE intent.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                Intent deleteServiceIntent = new Intent("com.SolroRex.sansinternet.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteServiceIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteServiceIntent);
                            }
                        }
                    }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen and chooses how the playlist arrives. If the manager is idle, an
        // expandable playlist is loaded from its JSON file and a plain one is built from the
        // resource arrays and shown at once. If the manager is busy, the result comes later
        // through PlaylistManagerReceiver. Saved state brings back track info, the title and the
        // refresh flags.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio590528_activity_title);
        ViewStub controlsStub = this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id instead of taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = this.findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        // The list's own size doesn't depend on its contents, so adapter changes don't force a
        // relayout of the RecyclerView.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameKey == -1) {
            this.appNameKey = AppNames.getDefaultNameKey(this);
        }

        boolean gettingTrackInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means recreation cut the fetch off; onPrepareDialog(3) starts
            // it again when the managed dialog is restored.
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // Gives -1 when the extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // A load or expand still running from before recreation is not started a second time.
        if(!Audio590528_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio590528_track_types, R.array.Audio590528_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms (24 hours), or 0 when track info is being shown
                // or fetched after recreation.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist without expandable entries needs no manager. It is built from the
                // four track arrays with the stored modes and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio590528/playlist_1028815_503402_590528";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio590528_track_files, R.array.Audio590528_track_titles, R.array.Audio590528_track_descriptions, R.array.Audio590528_track_types);
                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they came from the
            // bundle.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio590528_track_types, R.array.Audio590528_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio590528_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The hardware volume keys adjust playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the theme until onToolbarSwatchReady
        // supplies a swatch.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track-info view and 3 the progress shown while fetching. The
        // platform calls this once per id and keeps the dialog for later showDialog calls.
        ProgressDialog dlg;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not saved as
                        // showing after it closes.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                dlg = new ProgressDialog(this);
                dlg.setMessage(this.getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the task and forgets the item, so a later
                        // save won't restart it; removeDialog drops the kept dialog. Nothing
                        // happens if no task is running.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share and refresh are trimmed by flags. When refresh stays, its item is kept for the
        // show and hide progress methods, and a kept progress request is replayed now.
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch and drops the item and service references.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // goto_current_track only shows the no_current_track toast. Refresh saves the list
        // position before expanding again.
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is no_track, plus
                // the current item's uri. Next comes the activity playlist's current item through
                // buildNowPlayingText, and last the app name.
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title = title + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to, new Object[]{AppNames.getName(this, this.appNameKey)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", title);
                this.startActivity(shareIntent);
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one the item goes to super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            } else {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and track are stored each time the screen leaves the foreground.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills managed dialogs before each show, including when the platform restores them after
        // recreation.
        TextView titleView;
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when its string is non-empty, and hides all three otherwise.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                titleView = this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    String titleText;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText = this.trackInfoTitle;
                    } else {
                        titleText = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(titleText);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it applies after the text is laid out.
                        // trackInfoScrollY is 0 for new info, or the saved value after recreation.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams run BadHtmlTask unless
            // their url was the last one finished, and show only title and description; other
            // items read tags from an asset file or the stream.
            final AudioItem item = this.pendingTrackItem;
            if(item != null) {
                if(item.trackType.isLiveStream()) {
                    if(this.isNewErrorPage(item.uri)) {
                        this.pendingTrackItem = item;
                        BadHtmlTask.BadHtmlListener badHtmlListener = new BadHtmlTask.BadHtmlListener() {
                            @Override
                            public final void onBadHtmlTaskComplete(String url) {
                                // The url is recorded before showing, so a second request for this
                                // stream skips the task.
                                lastBadPageUrl = url;
                                infoTask = null;
                                pendingTrackItem = null;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        BadHtmlTask badHtmlTask = new BadHtmlTask(badHtmlListener);
                        this.infoTask = badHtmlTask;
                        badHtmlTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    // Audio590528TrackInfoListener shows the artist, album and year read from the file.
                    TrackInfoCallback listener = new Audio590528TrackInfoListener(this, item);
                    // Asset items are read through an AssetFileDescriptor, with the playlist
                    // folder as a path prefix when one is set. openFd throws for a missing or
                    // compressed asset, and Audio590528ShowTrackInfoError then toasts unable_to_get_track_info.
                    if(item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.infoTask = assetInfoTask;

                        try {
                            String path = item.uri;
                            // A playlist still loading after a rotation gives no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3".
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new Audio590528ShowTrackInfoError(this));
                            }
                        }
                    } else {
                        // Items that aren't assets are read from their uri by StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if(handler != null) {
                // Without an item there is nothing to fetch, so the progress dialog is removed
                // once this show has finished.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        // Each time the menu opens, it checks the submenu entries that match the stored shuffle
        // and repeat modes.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if(shuffleSubMenu != null) {
                shuffleMode = this.getShuffleMode();
                menuItem = shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if(repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                switch(repeatMode) {
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                }

                menuItem = repeatSubMenu.findItem(checkedId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the menu group passed by requestStoragePermissionAndSetRingtone, and
        // group 3 becomes type 4. A denied or empty result does nothing, and the pending request
        // is cleared on every path, even for codes passed to super.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from stopped: an expandable playlist is expanded again if the manager last expanded
        // it, or reloaded with a 24-hour maximum age if it was saved.
        if(this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio590528_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the fields onCreate restores. The scroll offset is read from the live view only
        // while dialog 2 is up; otherwise no offset is saved and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadPageUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with the START action unless a bind is already done or pending, binds
     * AudioCacheService, and registers the three local receivers once; onStop undoes all of it.
     * updatePlayerUi runs immediately and again when the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent startIntent = new Intent("com.SolroRex.sansinternet.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        if(!this.audioCacheBound) {
            this.audioCacheBound = this.bindService(new Intent("com.SolroRex.sansinternet.AudioCache.action.START", null, this, AudioCacheService.class), this.audioCacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so each start and stop pair registers it once.
        if(this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.SolroRex.sansinternet.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.SolroRex.sansinternet.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.SolroRex.sansinternet.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.SolroRex.sansinternet.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        // Releases what onStart acquired. An expandable playlist is saved first, unless the
        // manager is already saving or expanding it.
        super.onStop();
        if(this.playlistExpandable && !Audio590528_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.refreshTask != null) {
            this.refreshTask.cancel(true);
            this.refreshTask = null;
        }

        if(this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if(this.audioCacheBound) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int contentSwatch) {
        // A swatch of -1 leaves the controls background alone. contentSwatch goes to
        // applyToolbarTheme, where -1 means theme colours.
        if(swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(contentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.SolroRex.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.SolroRex.sansinternet.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, sync it with the service and redraw. NOT_LOADED falls back
     * to expanding from resources, and an ERROR with ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean same = true;
            if("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // same stays true only when a service is connected and holds no playlist or this
                // one, so audioService is non-null wherever same is used.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    same = false;
                }

                // The modes are read from preferences and replace whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio590528_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The adopted playlist is written back to the JSON file.
                    savePlaylist();
                    if(same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    // A service paused on this playlist starts the blinking time text again.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startStatusBlink();
                    }
                }
                return;
            }

            if("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    same = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio590528_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(same) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Reached even when the manager gave no playlist, so the spinner stops on every
                // EXPANDED broadcast.
                hideRefreshProgress();
                return;
            }

            // Only ERROR is handled, and PLAYLIST_SAVED passes through. STATUS must name a
            // PlaylistStatus constant, since valueOf throws for any other value.
            if(!"com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Service broadcasts change this screen only while the service holds this playlist, so
            // playback from another playlist leaves the bar alone.
            if(isPlayingCurrentPlaylist()) {
                if("com.SolroRex.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.SolroRex.sansinternet.extra.STATE");
                    intent.getIntExtra("com.SolroRex.sansinternet.extra.PLAYER_TYPE", 0);
                    // STATE must name a PlaybackState constant; valueOf throws for any other
                    // value.
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        // Paused keeps the position and starts the blink. Playing refreshes the
                        // whole bar, which also starts the once-a-second updates. Preparing shows
                        // the new title and resets the time. Stopped resets the bar and blanks the
                        // title unless it already reads no_track.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startStatusBlink();
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopStatusBlink();
                            break;
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopStatusBlink();
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if(seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopStatusBlink();
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state change.
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if(recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else if("com.SolroRex.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar only after updatePlayerUi or a Stopped
                    // broadcast has found it.
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.SolroRex.sansinternet.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                } else {
                    String status;
                    if("com.SolroRex.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        status = intent.getStringExtra("com.SolroRex.sansinternet.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track. Non-empty text is blanked while the service
                        // is stopped and a title other than no_track is showing.
                        if(status != null && status.length() != 0) {
                            if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        } else {
                            status = getString(R.string.no_track);
                        }

                        setTrackTitle(status);
                    } else if(!"com.SolroRex.sansinternet.broadcast.TRACK_CHANGED".equals(action)
                            && "com.SolroRex.sansinternet.broadcast.ERROR".equals(action)) {
                        status = intent.getStringExtra("com.SolroRex.sansinternet.extra.ERROR_MESSAGE");
                        if(status != null) {
                            setTrackTitle(status);
                        }
                    }
                }

            }
        }
    }

    // Toggles the current-time text while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing blinks until the current-time view has been looked up.
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }

        }
    });

    // Refreshes the seek bar and time text once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable reposts itself only while the service plays, so the loop ends on pause
            // or stop; updatePlayerUi starts it again.
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        // With no position the bar gets -1, which ProgressBar clamps to 0, and the
                        // label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that brings each row's cache state into line with the disk, the network and
     * what the service plays. It returns whether anything changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio590528 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per pass. Off Wi-Fi every cached file counts as absent below.
                boolean isWifi = ConnectivityChecker.isWifi();
                boolean isConnected = ConnectivityChecker.isConnected();
                int i;
                if(activity.audioService != null) {
                    int size;
                    AudioItem playingItem;
                    // When the service plays another playlist, no row is taken as the playing one;
                    // the later marking also needs playlistPlaying.
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if(playlistPlaying) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    size = activity.playlist.size();

                    // isCancelled is checked on each row, so the cancel in onStop ends the pass
                    // early.
                    for(i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                            if(activity.audioCacheService.isDownloaded(uri)) {
                                boolean exists;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A retained entry whose file is gone, or any retained entry off
                                // Wi-Fi, loses its retained flag. A DOWNLOADED entry that isn't
                                // retained becomes retained if its file is there on Wi-Fi, and is
                                // set to NONE otherwise.
                                if(cacheItem.retained) {
                                    exists = isWifi && activity.isCachedFile(uri);
                                    if(!exists) {
                                        activity.audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = isWifi && activity.isCachedFile(uri);
                                    if(exists) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // state is the value read before the updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // While connected, a QUEUED row starts its download if it
                                // qualifies. A row marked PLAYING or STREAMING that isn't the one
                                // playing from this playlist is set to STOPPED.
                                if(isConnected && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing row is marked STREAMING or PLAYING, or PAUSED when
                            // paused, downloaded or not. changed is set each time, so a pass
                            // during playback always redraws.
                            if(playlistPlaying && isPlayingItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the retained and DOWNLOADED checks run, and no row is
                    // marked playing or stopped.
                    int size = activity.playlist.size();

                    for(i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.retained) {
                                    boolean exists = isWifi && activity.isCachedFile(uri);
                                    if(!exists) {
                                        activity.audioCacheService.setRetained(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = isWifi && activity.isCachedFile(uri);
                                    if(exists) {
                                        activity.audioCacheService.setRetained(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean)result;
            // A cancelled pass never touches the list.
            if(!this.isCancelled() && changedResult != null && changedResult.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Ends the pending track-info fetch before the trackInfo fields are filled.
     */
    void endTrackInfoFetch() {
        // With pendingTrackItem null, onSaveInstanceState no longer writes GettingTrackInfo, so a
        // recreation after this point does not restart the fetch.
        this.infoTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * Readies the info view for new fields: it opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }
}
