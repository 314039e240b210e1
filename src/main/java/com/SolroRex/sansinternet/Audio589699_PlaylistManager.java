/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept both in a field and as a
 * STATUS string in shared preferences, so the static readStatus helpers let other components poll
 * it without binding to the service. The playlist produced by a load or expand is kept in a static
 * field that later EXPAND and SAVE requests read, so a successful LOAD has to come first.
 * Cancellation arrives through onStartCommand on the main thread and reaches the worker through
 * volatile fields.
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

public class Audio589699_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance: EXPAND and SAVE work on whatever an earlier
	 * LOAD or EXPAND left here, and callers reach it through the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value given to setStatus; broadcasts copy its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * loader and expander are written on the worker thread but read from onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared, so any later request handled by the same instance
	 * also sees it.
	 */
	private volatile boolean cancelled;

	public Audio589699_PlaylistManager() {
		super("Audio589699_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns UNKNOWN when no STATUS has been written yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context
				.getSharedPreferences("com.SolroRex.sansinternet.Audio589699.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPreferencesName() {
		return "com.SolroRex.sansinternet.Audio589699.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return Audio589699_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio589699_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Each of these helpers reads the stored status afresh, so it reflects the last value
	 * committed by setStatus.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save under way is
		// not cut short by this path; an expander is cancelled in any state.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.CacheState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here, before queueing, because onHandleIntent takes requests in order
		// and would reach the cancel only after the current work ends; the queued CANCEL intent
		// itself does nothing there.
		if (intent != null && "com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if(loader!=null){loader.state = Playlist.PlaylistLoader.CacheState.CANCELLED;}
			if(expander!=null){expander.cancel();}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra defaults to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent createPlaylistLoadIntent = new Intent("com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.LOAD", null, context,
				Audio589699_PlaylistManager.class);
		createPlaylistLoadIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", fileName);
		createPlaylistLoadIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return createPlaylistLoadIntent;
	}

	/**
	 * Besides a failure or a cancel, null is also returned for a stale file (STALE) or a missing
	 * one (NOT_FOUND); the caller tells these cases apart by the status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			playlist = null;
		} else {
			try {
				// The time is taken before loading starts, so the age is measured against that
				// moment.
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, fileName);
				// A cancelled load returns null without setting a status, and the caller reports the
				// cancel. A failed one sets ERROR_LOADING for the PLAYLIST_NOT_LOADED broadcast.
				if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return null;
				}
				// Example: max age 86400000 and a file modified 25 hours earlier give age
				// 90000000, which is stale; a negative age, meaning a modification time in the
				// future, is stale too.
				final long age = currentTimeMillis - this.loader.lastModified;
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.readPlaylist(this);
				// FRESH is stored and AudioService is told about the playlist before it goes back
				// to onHandleIntent.
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}catch (IOException e){e.printStackTrace();this.setStatus(PlaylistStatus.ERROR_LOADING);}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name skips straight to ERROR_SAVING and an ERROR
	 * broadcast; an IOException during save ends the same way, while success sends PLAYLIST_SAVED
	 * with the file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e){e.printStackTrace();}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this
				.getSharedPreferences("com.SolroRex.sansinternet.Audio589699.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so each caller sets the matching error status
	 * before calling this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Labelled block: the SAVE branch breaks out of it to reach the save code after the block,
		// and every other path returns inside it.
		handleSave: {
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.LOAD".equals(action)) {
					// LOADING is stored first so polling callers see work in progress before the
					// file is touched.
					this.setStatus(PlaylistStatus.LOADING);
					final String fileName = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME");
					final long maxAgeMillis = intent.getLongExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L);
					if (fileName == null || "".equals(fileName)) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
						this.broadcastError(fileName, null);
						return;
					}
					final Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAgeMillis);
					// A cancel outranks the load result: a playlist read just before a cancel is
					// dropped and CANCELLED_LOADING is reported instead.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
						return;
					}
					// The STATUS extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
					// apart.
					if (loadedPlaylist == null) {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						notLoadedIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", fileName);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					}
					if (loadedPlaylist == null) {
						return;
					}
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory("android.intent.category.DEFAULT");
					// The static playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the new one.
					Audio589699_PlaylistManager.currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", fileName);
					loadedIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
					return;
				} else {
					// Any action other than LOAD, EXPAND or SAVE, CANCEL included, ends here with
					// no work and no broadcast.
					if (!"com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.EXPAND".equals(action)) {
						if ("com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.SAVE".equals(action)) {
							break handleSave;
						}
						"com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.CANCEL".equals(action);
						return;
					}
					this.setStatus(PlaylistStatus.EXPANDING);
					final Playlist currentPlaylist = Audio589699_PlaylistManager.currentPlaylist;
					// Expanding needs a playlist left by an earlier LOAD or EXPAND; without one
					// the error broadcast carries neither file name nor id.
					if (currentPlaylist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
						return;
					}
					final String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// An empty name forces saving off; a null name with the flag set still reaches
					// savePlaylist, which then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra("com.SolroRex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					Playlist expandedPlaylist = null;
					// A cancel seen before the expander exists is reported with the id of the
					// playlist that was to be expanded.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// The expander is stored in the field before its work starts, so a
								// CANCEL arriving meanwhile can call cancel() on it.
								this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (this.expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									final Playlist.PlaylistExpander expander = this.expander;
									// Playlist-level metadata is copied so the expanded playlist
									// keeps the loaded one's description, album, artist and
									// artwork.
									expander.description = currentPlaylist.description;
									expander.album = currentPlaylist.album;
									expander.artist = currentPlaylist.artist;
									expander.artwork = currentPlaylist.artwork;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING even if build returned nothing.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					// EXPANDED is stored and AudioService is told before the broadcast, and the
					// static playlist becomes the expanded one before receivers hear of it.
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						Audio589699_PlaylistManager.currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving follows the expand broadcast, so receivers learn of the expansion
					// first and then get a separate PLAYLIST_SAVED or ERROR broadcast.
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, fileName);
					}
					return;
				}
			}
			return;
		}
		// Reached only for the SAVE action
		this.setStatus(PlaylistStatus.SAVING);
		// savePlaylist stores SAVING again itself; with no current playlist it reports
		// ERROR_SAVING.
		this.savePlaylist(Audio589699_PlaylistManager.currentPlaylist,
				intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME"));
	}
}
