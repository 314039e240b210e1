/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the job by the
 * intent action and reporting each outcome as a local broadcast. Progress is kept in the status
 * field and also committed to SharedPreferences, so the static getStatus and is... checks can read
 * it without a service instance. A loaded or expanded playlist is stored in the static
 * currentPlaylist, which EXPAND and SAVE read, so those actions need a prior successful LOAD or a
 * call to setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread and sets
 * flags that the worker checks after each long step.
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

public class Audio590528_PlaylistManager extends IntentService {

	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy cancel them from
	 * the main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance; a new instance starts at false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance within the process and is shared
	 * by every instance.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio590528_PlaylistManager() {
		super("Audio590528_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
	 * when the max age is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.SolroRex.sansinternet.Audio590528.PlaylistManager.action.LOAD", null, context, 
				Audio590528_PlaylistManager.class);
		intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The stored
	 * status tells these cases apart. On cancel the status stays LOADING; a failure sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading starts, so the age measures from the start of
				// the load rather than its end.
				long timestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if ((!playlistLoader.isCancelled())&&(!playlistLoader.hasFailed())) {
					// Example: with a max age of 86,400,000 and a file last modified 90,000,000 ms
					// before the timestamp, the age is above the limit and the result is STALE; a
					// modification time later than the timestamp gives a negative age and is also
					// STALE.
					long age = timestamp - playlistLoader.lastModified;
					if ((maxAgeMilliSecs > 0)&&((age < 0)||(age > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the committed status, so it can be called from other components; it returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.SolroRex.sansinternet.Audio590528.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null)&&(preferences.contains("STATUS"))) {
			// valueOf throws if the stored name is not a PlaylistStatus constant. Renaming a constant
			// breaks any status already stored under the old name.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.SolroRex.sansinternet.Audio590528.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// These inputs are rejected before SAVING is set; broadcastError reads the status field,
		// so ERROR_SAVING goes out in the broadcast.
		if ((playlist == null)||(filename == null)||("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader is kept in the field so that onDestroy can see it, though onDestroy leaves it
		// running while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set first, and commit writes synchronously, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.SolroRex.sansinternet.Audio590528.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so every caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Each broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish when the service is destroyed; only a pending or
		// running load is marked cancelled.
		if (!(status == PlaylistStatus.SAVING)) {		
			if (playlistLoader != null) {
				if ((playlistLoader.isPending())||(playlistLoader.isRunning())) {
					playlistLoader.state = Playlist.PlaylistLoader.CacheState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.isPending())||(playlistExpander.isRunning())){
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.SolroRex.sansinternet.Audio590528.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename check, so getStatus reports a load as soon
				// as the intent is taken off the queue.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 24 hours (86,400,000 ms); intents from
				// createLoadIntent send 0, which disables the limit.
				final long maxAgeMillisecs = intent.getLongExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
				if ((filename == null)||("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel can arrive on the main thread while the load runs; CANCELLED_LOADING
				// then replaces whatever status loadPlaylist stored, even when a playlist was
				// read.
				if ((cancelled)||((playlistLoader != null)&&(playlistLoader.isCancelled()))||((playlistExpander != null)&&(playlistExpander.isCancelled()))){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
					// receivers why nothing was loaded.
					broadcastIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			}
			else if ("com.SolroRex.sansinternet.Audio590528.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Each resource id defaults to 0, so senders must supply all four arrays for
				// getStringArray to find them.
				int filesResId = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test; if saving is requested,
				// savePlaylist then rejects it with ERROR_SAVING after the expansion succeeds.
				boolean saveFile = ((!"".equals(filename))&&(intent.getBooleanExtra("com.SolroRex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
				if (!cancelled) {
					if (playlist != null) {
						Resources resources = getResources(); 
						if (resources != null) {
							// The expander takes the id and title at construction; the remaining
							// metadata is copied from the current playlist next so the expanded
							// playlist keeps it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.album = playlist.album;
								playlistExpander.artist = playlist.artist;
								playlistExpander.artwork = playlist.artwork;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else { // cancelled == true
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				// The expander may be cancelled from the main thread during addTracks, so its flag
				// is checked before the result is used.
				if ((playlistExpander != null)&&(playlistExpander.isCancelled())) {
					// The Playlist Expander has been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// EXPANDED is stored and AudioService notified before currentPlaylist is
					// replaced and the broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.SolroRex.sansinternet.Audio590528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the expanded broadcast, moving the status on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveFile) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.SolroRex.sansinternet.Audio590528.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist stores
				// ERROR_SAVING and broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Runs on the main thread before an intent is queued, so CANCEL takes effect while the worker
	 * is busy; the cancel intent is still passed to super and queued, but onHandleIntent has no
	 * branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.SolroRex.sansinternet.Audio590528.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.CacheState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
