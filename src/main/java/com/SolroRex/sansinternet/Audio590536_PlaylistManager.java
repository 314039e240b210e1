/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a cached
 * playlist file and can reject it as too old, EXPAND builds a fuller playlist from resource string
 * arrays, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a volatile field and in a private SharedPreferences file, which other components read through
 * the static status helpers. Results go out as local broadcasts, and errors carry the status name.
 * A successful load or expand replaces the static currentPlaylist. A CANCEL intent arrives on the
 * main thread in onStartCommand and sets flags that the worker checks between steps.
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
 * IntentService that handles asynchronous requests to run Playlist tasks:
 * loading, saving and expanding
 */
public class Audio590536_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any single service instance. It is replaced only after a successful
	 * load or expand, and EXPAND and SAVE both read it as their source.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. Once cancelled is set, it stays true for the rest
	 * of this instance's life.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio590536_PlaylistManager() {
		super("Audio590536_PlaylistManager");
	}
	
	/**
	 * Prefix for all actions and broadcasts. With the trailing dot removed, it also names the
	 * status preferences file, e.g. "com.SolroRex.sansinternet.Audio590536.PlaylistManager".
	 */
	public static String getActionPrefix() {
		// The trailing dot lets callers append "action.X" or "broadcast.X". getStatus and
		// setStatus strip it with the regex "\\.$" to name the preferences file.
		return "com.SolroRex.sansinternet" + 
				".Audio590536" + 
				".PlaylistManager.";
	}
	
	/*
	 * Methods returning intents to send to the Playlist Manager
	 */

	static Intent buildLoadIntent(Context context, String fileName) {
		// The intent names this service class explicitly. MAX_AGE 0 makes loadPlaylist skip its
		// age check, so a cached file of any age is accepted.
		Intent intent = new Intent(
				getActionPrefix() + "action.LOAD", 
				null, context, Audio590536_PlaylistManager.class);
		intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		
		return intent;
	}
	
	/**
	 * EXPANDING counts as loading here, and it also counts as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Methods to retrieve the status of the Playlist Manager
	 */

    static PlaylistStatus getStatus(ContextWrapper wrapper) {
    	// UNKNOWN is returned when setStatus has never stored a value in the preferences file.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// Reads the same file and key that setStatus writes, so code outside the service can see
    	// its progress.
    	SharedPreferences prefs = wrapper.getSharedPreferences(
    			Audio590536_PlaylistManager.getActionPrefix().replaceAll("\\.$", ""), 
    			Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
	    	status = PlaylistStatus.valueOf(
	    			prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }

	/*
	 * Methods for managing the current playlist
	 */

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /*
     * Methods overriding intent service hooks
     */

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts sent through this manager stay inside the app's process.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is under way the loader is left alone. Otherwise a running or pending
		// loader is marked CANCELLED, and a live expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = 
					Playlist.PlaylistLoader.CacheState.CANCELLED;
		}
		
		if (expander != null && 
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a snapshot of the static field, so a later reassignment does not change
				// the source partway through this expansion.
				Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Each missing resource-id extra defaults to 0 and is passed to getStringArray as
				// it is.
				int filesResId = intent.getIntExtra(
						"com.SolroRex.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.SolroRex.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = 
						intent.getIntExtra(
								"com.SolroRex.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.SolroRex.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra(
						"com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// Only the empty string blocks the save flag. A null file name still reads the
				// flag, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(fileName)) {
					saveAfterExpanding = intent.getBooleanExtra(
							"com.SolroRex.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
							false);
				}
				
				Playlist playlist = null;
				// Catches a CANCEL that onStartCommand handled before this request reached this
				// point.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				} else {
					if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the source id and title, copies the description,
							// album, artist and artwork, then adds the four parallel resource
							// arrays before build.
							expander = 
									new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.description = 
										sourcePlaylist.description;
								expander.album = 
										sourcePlaylist.album;
								expander.artist = 
										sourcePlaylist.artist;
								expander.artwork = 
										sourcePlaylist.artwork;
								playlist = 
										expander
										.addTracks(
										files, titles, 
										descriptions, trackTypes)
										.build();
							} else {
								playlist = null;
							}
						}
					}
				}
				// The main thread can cancel the expander while addTracks or build is running.
				// That case is reported as CANCELLED_EXPANDING rather than as an error.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(playlist);
				
				// Inform the receiver(s) that the playlist has been expanded
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(
							getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The field is replaced before sending, so a receiver calling
					// getCurrentPlaylist sees the expanded playlist.
					currentPlaylist = playlist;
					expandedIntent.putExtra(
							"com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", 
							playlist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// The save runs on the same worker thread, and its SAVING, SAVED or ERROR_SAVING
				// status overwrites EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(playlist, fileName);
				}
			} else if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms, one day.
				// buildLoadIntent always supplies 0 instead.
				long maxAge = intent.getLongExtra(
						"com.SolroRex.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						24 * 60 * 60 * 1000);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAge);

				// Cancellation is checked after loading returns, so a cancelled load broadcasts
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// Reaching here means loadPlaylist got through readPlaylist and set FRESH.
				if (playlist != null) { 
					// Inform the receiver(s) that the playlist has been loaded
					if (playlist != null) { 
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() 
								+ "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(
								"com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", 
								fileName);
						loadedIntent.putExtra(
								"com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", 
								playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Inform the receiver(s) that the playlist could not be loaded
					Intent resultIntent = new Intent();
					// The STATUS extra carries whatever loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					resultIntent.setAction(getActionPrefix() 
							+ "broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(
							"com.SolroRex.sansinternet.PlaylistManager.extra.STATUS", 
							status.name());
					resultIntent.putExtra(
							"com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", 
							fileName);
					broadcastManager.sendBroadcast(resultIntent);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE writes the static current playlist. If none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist, 
						intent.getStringExtra(
								"com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, even while the worker is
		// busy. The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		if (intent != null 
				&& (getActionPrefix() + "action.CANCEL").equals(
						intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = 
						Playlist.PlaylistLoader.CacheState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
	/*
	 * Private methods
	 */

	// Handle saving a playlist
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Rejects a null playlist, a null file name or an empty file name, and broadcasts the
		// error with the file name if there is one.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
			
		setStatus(PlaylistStatus.SAVING);
		
		// Kept in the field so that onDestroy and onStartCommand can reach the loader that is
		// doing the save.
		loader = 
				new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				// Inform the receiver(s) that the playlist has been saved
				Intent savedIntent = new Intent();
				savedIntent.setAction(
						getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(
						"com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", 
						fileName);
				broadcastManager.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}
	
	// Handle loading a playlist
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		long timestamp;

		// Each load creates a new loader that replaces any earlier one, so a cancel only reaches
		// the loader currently in the field.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The clock is read before the load, so age is measured from when the request
				// started.
				timestamp = System.currentTimeMillis();
				
				loader.load(this, fileName);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				
				// Playlist loaded, check if it was cached long enough ago
				
				long age = timestamp - loader.lastModified;
				// For example, with maxAge 86,400,000 and a file modified 100,000,000 ms earlier,
				// the age is larger than the limit and the result is STALE with null. A negative
				// age, meaning a modification time in the future, is also treated as STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService receives the playlist here on the worker thread, before
				// onHandleIntent sets currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first.
				// It sets NOT_FOUND, and the method returns null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so the
	 * stored value is current when getStatus reads it next.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(
				getActionPrefix().replaceAll("\\.$", ""), 
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the field, so every caller sets the status before calling
	 * this. The file name and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Inform the receiver(s) that an error occurred
		Intent errorIntent = new Intent();
		errorIntent.setAction(
				getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(
				Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"com.SolroRex.sansinternet.PlaylistManager.extra.STATUS", 
				status.name());
		if (fileName != null) {
			errorIntent.putExtra(
					"com.SolroRex.sansinternet.PlaylistManager.extra.FILENAME", 
					fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					"com.SolroRex.sansinternet.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		broadcastManager.sendBroadcast(
				errorIntent);
	}
    
}
