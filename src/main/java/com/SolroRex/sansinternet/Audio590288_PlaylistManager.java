/*
 * Loads, expands and saves one playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and storing a status in shared preferences that other components poll
 * through readStatus and the static is* checks. A load reads a file through a PlaylistLoader and,
 * when it is fresh and not cancelled, becomes the static currentPlaylist. An expand builds a
 * larger playlist from four string-array resources on top of currentPlaylist and can save it. A
 * save writes currentPlaylist to a file, so expand and save only have something to work on after a
 * load or setCurrentPlaylist. Cancel intents act in onStartCommand on the main thread, setting the
 * volatile loader, expander and cancelled fields that the worker checks.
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

public class Audio590288_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; broadcastError copies it into EXTRA_STATUS, so
	 * each error path calls setStatus first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true by a cancel intent on the main thread and read by the worker after a load or
	 * before an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance; other classes read it through
	 * getCurrentPlaylist and replace it through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX = "com.SolroRex.sansinternet.Audio590288.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.SolroRex.sansinternet.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast" + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast" + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast" + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast" + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast"
			+ ".ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra"
			+ ".FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra" + ".MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra"
			+ ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra"
			+ ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra" + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra" + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra"
			+ ".PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra" + ".SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String SHARED_PREFERENCES_NAME = "com.SolroRex.sansinternet.Audio590288.PlaylistManager";
	private static final String SHARED_PREFERENCE_STATUS = "STATUS";

	public Audio590288_PlaylistManager() {
		super("Audio590288_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context,
				Audio590288_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file whatever its age instead of using the one-day default.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the age check
	 * passes; every other path returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with maxAgeMillisecs 86,400,000 (one day) and a file modified
					// 25 hours ago, the age is 90,000,000, which is over the limit, so the status
					// becomes STALE and null is returned. A negative age, meaning a modification
					// time ahead of now, is also treated as stale.
					long playlistAge = now - loader.lastModified;
					if (maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The full read runs only after the age check, so a stale file is never
						// parsed.
						Playlist playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// A cancelled or failed header read also ends here. A cancel leaves the status set by the
		// caller unchanged; a failure has set ERROR_LOADING.
		return null;
	}

	/**
	 * A missing key gives UNKNOWN; Enum.valueOf throws IllegalArgumentException if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFERENCE_STATUS)) {
			String name = prefs.getString(SHARED_PREFERENCE_STATUS,
					fallback.name());
			return PlaylistStatus.valueOf(name);
		}
		return fallback;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSaved = new Intent();
				playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(playlistSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, so a following broadcastError reports this value. commit writes
	 * synchronously, so readStatus in another component sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		return expanding;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading, and below as saving, because an expand can end in a
		// save.
		boolean loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return loading;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		boolean isSaving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return isSaving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Skipped while the status is SAVING, so a loader in the middle of writing is not marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.CacheState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				// Any of the three cancel signals overrides whatever status loadPlaylist left,
				// giving CANCELLED_LOADING.
				if (!this.cancelled
						&& (this.loader == null || !this.loader.isCancelled())
						&& (this.expander == null || !this.expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Reached with no cancel, so status holds NOT_FOUND, STALE or
						// ERROR_LOADING from loadPlaylist.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist; without one it ends at ERROR_EXPANDING
				// with no ids in the broadcast.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Requires the flag and a filename that is not empty; a null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							&& !"".equals(filename);
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander reuses the current id and title, and the fields copied
							// below keep description, album, artist and artwork, so the expanded
							// playlist keeps the same identity.
							this.expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (this.expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								this.expander.description = playlist.description;
								this.expander.album = playlist.album;
								this.expander.artist = playlist.artist;
								this.expander.artwork = playlist.artwork;
								expandedPlaylist = this.expander.addTracks(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while tracks are being added wins even if build
					// returned a playlist.
					if (this.expander == null || !this.expander.isCancelled()) {
						if (expandedPlaylist != null) {
							// Order: status, AudioService notice, replacement of currentPlaylist,
							// broadcast, then the optional save, which moves the status on to
							// SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent playlistExpanded = new Intent();
								playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(playlistExpanded);
							}
							if (savePlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// Set before the filename is read; savePlaylist sets it again on a valid save, or
				// replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}
			// A cancel also reaches here because super.onStartCommand queues every intent, but by
			// then its flags were already set.
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.CacheState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// Queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
