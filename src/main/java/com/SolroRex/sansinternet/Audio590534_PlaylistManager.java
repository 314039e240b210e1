/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action:
 * load goes through loadPlaylist, expand builds a new playlist from currentPlaylist plus four
 * string-array resources, and save goes through savePlaylist. Status changes pass through
 * setStatus, which keeps the volatile field and a shared-preferences copy in step, so the static
 * is* helpers can check progress from other components. The static currentPlaylist outlives
 * service instances and is replaced on a successful load or expand. Cancel intents are acted on in
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is still busy.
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

public class Audio590534_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; the constructor's UNKNOWN is not persisted.
     */
    private volatile PlaylistStatus status;
    /**
     * Holds the loader of the most recent load or save so that onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this class, so later loads in the same service
     * instance report CANCELLED_LOADING and later expansions stop with CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private static final String BROADCAST_CATEGORY_PREFIX = "com.SolroRex.sansinternet.Audio590534.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_CATEGORY_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_CATEGORY_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_CATEGORY_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_CATEGORY_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_CATEGORY_PREFIX + "ERROR";
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Senders should use these public constants, because this prefix differs from the action
     * prefix.
     */
    private static final String EXTRA_PREFIX = "com.SolroRex.sansinternet.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String ACTION_PREFIX = "com.SolroRex.sansinternet.Audio590534.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String PREFS_NAME = "com.SolroRex.sansinternet.Audio590534.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so that it survives the service being destroyed between intents; load, expand and
     * setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    public Audio590534_PlaylistManager() {
        super("Audio590534_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio590534_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns the staleness check off, because loadPlaylist treats a file as
        // stale only when maxAgeMillis is above zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// force re-load from file
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or has an I/O error.
     * All but a cancel set a status of their own; a cancel leaves whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A fresh loader is made for each call and published to the field so that a cancel can
        // reach it.
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // The time is taken before load, so the time spent reading does not count toward
                // the file's age.
                long nowMillis = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (fileHandler.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (fileHandler.isCancelled() || fileHandler.hasFailed())
                    return playlist;
                // For example, with maxAgeMillis 86400000 and a file written 7200000 ms ago, the
                // file is fresh; a lastModified in the future gives a negative age, which also
                // counts as stale.
                long ageMillis = nowMillis - fileHandler.lastModified;
                boolean stale = ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis));
                if (stale) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;	// too old
                }
                // AudioService gets the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                playlist = fileHandler.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * service instance; valueOf throws if the stored text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Any failure, whether a null playlist, a null or empty filename or an IOException, ends as
     * ERROR_SAVING with an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(savedIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is copied from the field, so callers must call setStatus before
     * broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running or pending load is flagged, and the
        // expander is cancelled through its own method.
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending()))
            fileHandler.state = Playlist.PlaylistLoader.CacheState.CANCELLED;	// flag the running load as cancelled
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// set for one day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than NOT_LOADED. An expander still flagged from an
                    // earlier expand also counts.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent refresh = new Intent();
                                refresh.setAction(BROADCAST_PLAYLIST_LOADED);
                                refresh.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                refresh.putExtra(EXTRA_FILENAME, filename);
                                refresh.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(refresh);
                            }
                        } else {
                            // Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoaded);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a snapshot of the shared playlist so that a concurrent setCurrentPlaylist
                // cannot swap the base during expansion.
                Playlist baseFiles = currentPlaylist;
                String baseFilesId = null;
                if (baseFiles != null) {
                    baseFilesId = baseFiles.id;
                    // All four ids must be supplied; the default 0 is not a valid resource id and
                    // getStringArray would throw.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this intent's turn stops the work before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseFiles.id);
                        return;
                    } else if (baseFiles != null) {	// currentPlaylist isn't null - ok to expand
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(baseFiles.id, baseFiles.title);
                            if (expander != null) {
                                String[] externalFiles = res.getStringArray(filesResId);
                                String[] externalTitles = res.getStringArray(titlesResId);
                                String[] externalDescriptions = res.getStringArray(descriptionsResId);
                                String[] externalTrackTypes = res.getStringArray(trackTypesResId);
                                // Album-level metadata is copied from the base, so the expanded
                                // playlist keeps the base's id, title and artwork.
                                expander.description = baseFiles.description;
                                expander.album = baseFiles.album;
                                expander.artist = baseFiles.artist;
                                expander.artwork = baseFiles.artwork;
                                playlist = expander
                                        .addTracks(externalFiles, externalTitles, externalDescriptions, externalTrackTypes)
                                        .build();
                            }
                        }
                    }
                    // Catches a cancel that arrived from onStartCommand while build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseFiles.id);
                    }
                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before currentPlaylist
                            // is replaced by it.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent refresh = new Intent();
                                refresh.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                refresh.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                refresh.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(refresh);
                            }
                            // Saving runs on the same worker thread after the expanded broadcast,
                            // so the status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, baseFilesId);
                        }
                    }
                } else {	// no playlist loaded
                    // Expansion needs a loaded base, so it fails with no filename or playlist id
                    // in the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are usable; this call
                // covers the case where they are not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so the
        // flags reach work that is already in progress. stopSelf then leads to onDestroy.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileHandler != null)
                    fileHandler.state = Playlist.PlaylistLoader.CacheState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
