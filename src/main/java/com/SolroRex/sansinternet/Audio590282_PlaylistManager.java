/*
 * A background service that runs playlist jobs one at a time on a worker thread: it loads a
 * playlist from a file, expands the current playlist with tracks from string-array resources, and
 * saves it. Each step records its progress through setStatus, which keeps the status in a field
 * and commits it to a private preferences file, so other components can read it through the static
 * getStatus helpers. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. Cancel requests are acted on in onStartCommand on the main thread, and the worker
 * checks the flags they set after each step.
 */
package com.SolroRex.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background, storing its status in shared preferences
 * and broadcasting the results locally.
 */
 
public class Audio590282_PlaylistManager extends IntentService {
    /**
     * These actions are handled in onHandleIntent, except CANCEL, which onStartCommand acts on at
     * once instead of waiting in the queue behind the running job.
     */
    public static final String ACTION_LOAD = "com.SolroRex.sansinternet.Audio590282.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.SolroRex.sansinternet.Audio590282.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.SolroRex.sansinternet.Audio590282.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.SolroRex.sansinternet.Audio590282.PlaylistManager.action.EXPAND";
    /**
     * Every broadcast is sent through the local broadcaster with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.SolroRex.sansinternet.Audio590282.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.SolroRex.sansinternet.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.SolroRex.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.SolroRex.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.SolroRex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.SolroRex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the preferences file that holds the status; getPrefix returns it with a trailing
     * dot.
     */
    private static final String PREFS = "com.SolroRex.sansinternet.Audio590282.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Read with a default of false, so an expand job saves only when this flag is set and the
     * filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.SolroRex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue
     * drains; setCurrentPlaylist lets other code supply the playlist that ACTION_EXPAND and
     * ACTION_SAVE work on.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * outside code reads the preferences copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel the job in progress from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL; the load and expand paths check it after their work.
     */
    private volatile boolean cancelled;

    public Audio590282_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio590282_PlaylistManager");
    }

    /**
     * Creates an intent to load the playlist from the given file, with no maximum age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio590282_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist, which needs a positive maximum;
        // without this extra, onHandleIntent would use a default of one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when cancelled, aborted, stale, missing or unreadable. Cancel leaves the status
     * as it was for the caller to settle; an abort sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader == null) {
                return playlist;
            }
            // Taken before the load, so the age is measured from when loading began.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            // Stop if the load was cancelled or aborted.
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }

            // Example: with a maximum of 86,400,000 ms and a file last modified 90,000,000 ms
            // before now, the age exceeds the maximum and the status becomes STALE; a timestamp
            // ahead of the clock gives a negative age.
            final long age = now - loader.lastModified;
            // A positive maximum age rejects playlists modified in the future or older than it.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            
            // Read only after the cancel, failure and age checks pass; AudioService receives the
            // playlist before onHandleIntent stores and broadcasts it.
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        } 
        // Reached only after an exception, with the playlist still null.
        return playlist;
    }
    
    /**
     * Reads the persisted status, giving UNKNOWN when none was ever written. The stored string is
     * a PlaylistStatus name written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                final String statusString = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a string that is not a constant
                // name; setStatus writes only names.
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        
        return status;        
    }
    
    public static String getPrefix() {
        return PREFS + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;        
    }

    /**
     * Moves the status from SAVING to SAVED or ERROR_SAVING; onDestroy leaves the loader alone
     * while the status is SAVING, so a write is not cut short.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // The status is set before broadcastError, because the broadcast reads its status from
            // the field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first and then the stored copy that the static helpers read; commit writes
     * before returning, so the status is stored even if the process ends soon after.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        final SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
            editor.putString(PREF_STATUS, status.name());
            editor.commit(); // Synchronous
        }        
    }
    
    /**
     * Callers set the status first, since its name is copied from the field; a null filename or id
     * is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The latest loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the stored status, so any component with a context can ask without binding to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Don't cancel the loader while saving
        if (status != PlaylistStatus.SAVING) {
            // Cancels the loader by setting its state directly, the same way onStartCommand does.
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.CacheState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one queued intent at a time.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is missing; createLoadIntent always puts zero.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins over any result: even a loaded playlist is dropped and reported as
            // CANCELLED_LOADING through the error broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (playlist != null) {
                if (playlist != null) {
                    final Intent loaded = new Intent();
                    loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loaded);
                }
            } else {
                // Carries the status that loadPlaylist left, such as STALE or NOT_FOUND, so
                // receivers can tell why nothing was loaded.
                final Intent notLoaded = new Intent();
                notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra(EXTRA_STATUS, status.name());
                notLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoaded);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a snapshot of the static field, so a later change to it does not affect this
            // job.
            final Playlist preExpanded = currentPlaylist;
            if (preExpanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Saved for the error broadcasts that follow.
            final String preExpandedPlaylistId = preExpanded.id;
            // All four ids must name string-array resources: Resources.getStringArray throws
            // NotFoundException for an id it can't find, including the default 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String currPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a missing filename still allows it, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(currPlaylistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            final Playlist expandedPlaylist;
            
            // Checked before any resources are read, so a cancel that arrived earlier skips the
            // expansion entirely.
            if (cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, preExpanded.id);
                return;
            } else {
                if (preExpanded != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(preExpanded.id, preExpanded.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The id and title go to the constructor; the rest of the metadata is
                            // copied from the playlist being expanded.
                            expander.description = preExpanded.description;
                            expander.album = preExpanded.album;
                            expander.artist = preExpanded.artist;
                            expander.artwork = preExpanded.artwork;
                            expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            expandedPlaylist = null;
                        }                        
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
            }
            // A cancel from onStartCommand can mark the expander during addTracks or build, so it
            // is checked before the result is published.
            if (expander != null  && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, preExpandedPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before currentPlaylist refers to it.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent expanded = new Intent();
                    expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(expanded);
                }
                // Runs on the same worker thread after the expanded broadcast, moving the status
                // on to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, currPlaylistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, preExpandedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds at the time; if it is null, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, even while the worker is busy, so
        // a cancel can reach the running loader or expander; stopSelf leads to onDestroy, which
        // cancels them again if needed.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.CacheState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super queues the intent for the worker thread; without this call, load, expand and save
        // would never run.
        return super.onStartCommand(intent, flags, startId);
    }
}
