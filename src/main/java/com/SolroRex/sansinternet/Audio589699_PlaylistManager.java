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
 * LOAD, EXPAND and SAVE run one at a time on the IntentService worker thread. The status is saved
 * in shared preferences so the static helpers can read it from anywhere.
 */
public class Audio589699_PlaylistManager extends IntentService {
	/**
	 * This is static so it outlives the service instance and is readable through the static
	 * accessors. It holds the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is volatile because onStartCommand sets it on the main thread while onHandleIntent
	 * reads it on the worker thread.
	 */
	private volatile boolean cancelled;

	public Audio589699_PlaylistManager() {
		super("Audio589699_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context
				.getSharedPreferences("com.SolroRex.sansinternet.Audio589699.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This name ends with a dot, so it is a different file from the one readStatus and setStatus
	 * use.
	 */
	public static String getPreferencesName() {
		return "com.SolroRex.sansinternet.Audio589699.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return Audio589699_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio589699_PlaylistManager.currentPlaylist = currentPlaylist;
	}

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
		this.broadcastManager = LocalBroadcastManager.getInstance((Context) this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy, but a pending or running load is.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.CacheState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int n, final int n2) {
		// CANCEL is acted on here because queued intents only run after the current one ends. It
		// is still passed to super, and onHandleIntent ignores it.
		if (intent != null && "com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if(loader!=null){loader.state = Playlist.PlaylistLoader.CacheState.CANCELLED;}
			if(expander!=null){expander.cancel();}
			this.stopSelf();
		}
		return super.onStartCommand(intent, n, n2);
	}

	/**
	 * A max age of 0 turns off the staleness check. Without this extra, onHandleIntent would
	 * default to one day (86400000 ms).
	 */
	static Intent createLoadIntent(final Context context, final String s) {
		Intent createPlaylistLoadIntent = new Intent("com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.LOAD", null, context,
				Audio589699_PlaylistManager.class);
		createPlaylistLoadIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", s);
		createPlaylistLoadIntent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return createPlaylistLoadIntent;
	}

	private Playlist loadPlaylist(final String s, final long n) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			playlist = null;
		} else {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, s);
				// A cancelled load returns null without setting a status, and the caller reports the
				// cancel. A failed one sets ERROR_LOADING for the PLAYLIST_NOT_LOADED broadcast.
				if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return null;
				}
				// For example, with a max age of 86400000 and a file saved 90000000 ms ago, the
				// result is STALE. A negative age, meaning a timestamp in the future, is also
				// STALE.
				final long n2 = currentTimeMillis - this.loader.lastModified;
				if (n > 0L && (n2 < 0L || n2 > n)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.readPlaylist((Context) this);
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

	private void savePlaylist(final Playlist playlist, final String s) {
		// A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
		// broadcast. So does an IOException during save.
		if (playlist != null && s != null && !"".equals(s)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, s);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", s);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e){e.printStackTrace();}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(s, (String) null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = this
				.getSharedPreferences("com.SolroRex.sansinternet.Audio589699.PlaylistManager", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new status before any
				// broadcast that follows.
				edit.commit();
			}
		}
	}

	private void broadcastError(final String s, final String s2) {
		final Intent intent = new Intent();
		intent.setAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// The current status is always included, so receivers can tell which failure happened. The
		// file name and playlist id are added only when non-null.
		intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
		if (s != null) {
			intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", s);
		}
		if (s2 != null) {
			intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", s2);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		handleSave: {
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.LOAD".equals(action)) {
					this.setStatus(PlaylistStatus.LOADING);
					final String stringExtra = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME");
					final long longExtra = intent.getLongExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
							86400000L);
					if (stringExtra == null || "".equals(stringExtra)) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
						this.broadcastError(stringExtra, (String) null);
						return;
					}
					final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
					// Cancellation is checked after the load and overrides any playlist that was
					// loaded.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(stringExtra, (String) null);
						return;
					}
					if (loadPlaylist == null) {
						final Intent intent2 = new Intent();
						intent2.setAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory("android.intent.category.DEFAULT");
						intent2.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
						intent2.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", stringExtra);
						this.broadcastManager.sendBroadcast(intent2);
						return;
					}
					if (loadPlaylist == null) {
						return;
					}
					final Intent intent3 = new Intent();
					intent3.setAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent3.addCategory("android.intent.category.DEFAULT");
					// The current playlist is set before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					Audio589699_PlaylistManager.currentPlaylist = loadPlaylist;
					intent3.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", stringExtra);
					intent3.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
					this.broadcastManager.sendBroadcast(intent3);
					return;
				} else {
					// CANCEL and unknown actions end here and leave the status unchanged.
					if (!"com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.EXPAND".equals(action)) {
						if ("com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.SAVE".equals(action)) {
							break handleSave;
						}
						"com.SolroRex.sansinternet.Audio589699.PlaylistManager.action.CANCEL".equals(action);
						return;
					}
					this.setStatus(PlaylistStatus.EXPANDING);
					final Playlist currentPlaylist = Audio589699_PlaylistManager.currentPlaylist;
					if (currentPlaylist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError((String) null, (String) null);
						return;
					}
					final String playlistId = currentPlaylist.id;
					// The four ids name string array resources used by the expander. A missing id
					// defaults to 0.
					final int intExtra = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
					final int intExtra2 = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int intExtra3 = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int intExtra4 = intent.getIntExtra("com.SolroRex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String stringExtra2 = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME");
					boolean booleanExtra = false;
					// Save-after-expand is read only when the file name isn't empty. A null name
					// still gets here and later ends in ERROR_SAVING.
					if (!"".equals(stringExtra2)) {
						booleanExtra = intent.getBooleanExtra("com.SolroRex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (this.expander != null) {
									final String[] stringArray = resources.getStringArray(intExtra);
									final String[] stringArray2 = resources.getStringArray(intExtra2);
									final String[] stringArray3 = resources.getStringArray(intExtra3);
									final String[] stringArray4 = resources.getStringArray(intExtra4);
									final Playlist.PlaylistExpander expander = this.expander;
									expander.description = currentPlaylist.description;
									expander.album = currentPlaylist.album;
									expander.artist = currentPlaylist.artist;
									expander.artwork = currentPlaylist.artwork;
									expandedPlaylist = expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
								}
							}
						}
					}
					// A cancel during expansion takes precedence over a built playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, playlistId);
						return;
					}
					if (expandedPlaylist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError((String) null, playlistId);
						return;
					}
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent intent4 = new Intent();
						intent4.setAction("com.SolroRex.sansinternet.Audio589699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent4.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist replaces the current one before PLAYLIST_EXPANDED
						// is sent.
						Audio589699_PlaylistManager.currentPlaylist = expandedPlaylist;
						intent4.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(intent4);
					}
					if (booleanExtra) {
						this.savePlaylist(expandedPlaylist, stringExtra2);
					}
					return;
				}
			}
			return;
		}
		// Reached only for the SAVE action
		this.setStatus(PlaylistStatus.SAVING);
		// Saves whatever playlist is current when this intent runs, which may be one set by an
		// earlier queued LOAD or EXPAND.
		this.savePlaylist(Audio589699_PlaylistManager.currentPlaylist,
				intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME"));
	}
}
