/*
 * Keeps the audio cache entries for the currently open cache file in an AudioCacheMap and hands
 * the slow work to other services: FileDownloader for downloads, AudioCacheSaver and
 * AudioCacheLoader for writing and reading cache files, and AudioCacheUpdater for recording
 * downloads that belong to a cache file that is no longer open. Requests arrive through start
 * intents or direct calls on a bound instance. Results come back as local broadcasts to four inner
 * receivers, which onCreate registers and onDestroy unregisters. Those receivers update the map,
 * rebroadcast AudioCache events and keep queuedUrls and pendingDownloads in step. Each status
 * change stamps lastChangeTime, each finished save stamps lastSaveTime, and comparing the two
 * decides whether a save is needed. The service stays in the foreground while downloads it started
 * are pending, and it saves when the last one ends.
 */
package com.SolroRex.sansinternet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance; started clients send actions through
 * onStartCommand; every outcome is reported through LocalBroadcastManager with the DEFAULT
 * category.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Maps a cache file name to its in-memory map and is shared by all instances. It is created
     * lazily by putCache, so it is null until the first registration. startSaver registers the map
     * here because the saver intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> caches;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that the map in cache belongs to; empty means no file has been opened
     * yet.
     */
    private String currentFileName = "";
    /**
     * Only ever compared and cleared here; a non-empty value would be loaded once the running save
     * ends.
     */
    private String pendingFileName = "";
    /**
     * Name of the save now running, or empty; startSaver refuses a second save of the same name
     * until a saver broadcast clears it.
     */
    private String savingFileName;
    /**
     * Name of the load now running, or empty; startLoader uses it in the same way to skip
     * duplicate loads.
     */
    private String loadingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set by every status change and by each finished load; isDirty compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Urls whose downloads this service is tracking; the receivers set it back to null when the
     * last one is removed, so null means none.
     */
    private Set<String> queuedUrls;
    /**
     * Number of downloader starts not yet answered by DOWNLOADED, CANCELLED or ERROR; it is
     * clamped at zero and reaching zero ends foreground mode.
     */
    private int pendingDownloads;
    /**
     * When set, it gets each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheListener.StatusListener listener;
    /**
     * Turns the map's delete result into a DELETED broadcast on success or an ERROR broadcast that
     * names the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener above is already set here, while
     * statusListener below is still null; onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Stamping lastChangeTime here is what makes isDirty true after any state change, so every
     * status change eventually leads to a save.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.SolroRex.sansinternet.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.SolroRex.sansinternet.extra.STATUS", state.name());
            intent.putExtra("com.SolroRex.sansinternet.extra.FILE", url);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored, so a
     * registration always has a real key.
     */
    public static void putCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches == null) {
                return;
            }
            if (map != null) {
                caches.put(fileName, map);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name has no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || caches == null) {
            return null;
        }
        return caches.get(fileName);
    }

    /**
     * Saves only when a change happened after the last save started; the saver runs for
     * currentFileName with the current map.
     */
    private void saveCurrent() {
        if (isDirty()) {
            startSaver(this.currentFileName, this.cache);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this one is low importance, silent,
        // without lights or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has normally created the map already; it is replaced only when it
        // is missing or is the shared EMPTY map.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.deleteListener);
        }
        this.cache.statusListener = this.statusListener;
        // Each receiver is created and registered only once, guarded by its null check, and
        // onDestroy sets it back to null after unregistering.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.SolroRex.sansinternet.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.SolroRex.sansinternet.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.SolroRex.sansinternet.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.SolroRex.sansinternet.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.SolroRex.sansinternet.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.SolroRex.sansinternet.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.SolroRex.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.SolroRex.sansinternet.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Starting from "" rather than null keeps the equals checks in startSaver and the
                // saver receiver working on their first use.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.SolroRex.sansinternet.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.SolroRex.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.SolroRex.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.SolroRex.sansinternet.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.SolroRex.sansinternet.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.SolroRex.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.SolroRex.sansinternet.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go before saveCurrent, so this instance never sees the result broadcast of
        // that final save.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save must run before cache is cleared, because startSaver reads this.cache.
        saveCurrent();
        // The map may still be held in the static registry after the service is gone, so its
        // listeners are detached to stop callbacks into a destroyed service.
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up, SET_ITEM is accepted but ignored, and unknown actions
        // fall through to the return.
        String action = intent.getAction();
        if (!action.equals("com.SolroRex.sansinternet.AudioCache.action.START")) {
            if (action.equals("com.SolroRex.sansinternet.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.SolroRex.sansinternet.extra.FILENAME");
                // An absent or empty FILENAME means the file that is open now, if there is one.
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                // With ONLY_IF_CHANGED set, the save is skipped unless isDirty; without it, the
                // save runs anyway, subject to startSaver's own checks.
                if (!intent.getBooleanExtra("com.SolroRex.sansinternet.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                    saveCache(fileName);
                }
            } else if (action.equals("com.SolroRex.sansinternet.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.SolroRex.sansinternet.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                    fileName = this.currentFileName;
                }
                startLoader(fileName);
            } else if (!action.equals("com.SolroRex.sansinternet.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.SolroRex.sansinternet.AudioCache.action.DOWNLOAD")) {
                    startDownload(intent.getStringExtra("com.SolroRex.sansinternet.extra.FROM_URI"), intent.getBooleanExtra("com.SolroRex.sansinternet.extra.OVERWRITE", false), intent.getBooleanExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", false), intent.getParcelableExtra("com.SolroRex.sansinternet.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.SolroRex.sansinternet.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra("com.SolroRex.sansinternet.extra.FROM_URI"));
                }
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless
        // new start intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    // Remembers that a cache file no longer exists so it is not loaded again.
    private static void setNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    // Keys take the form "notfound_" plus the cache file name in the private
                    // "AudioCacheService" preferences, and apply writes them in the background.
                    editor.putBoolean("notfound_".concat(fileName), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a merge load for a cache file unless the file is already open or a not-found mark has
     * been stored for it. The LOADED branch of the loader receiver then merges the result into the
     * open map and deletes the file. The name must not be null, and an empty name does nothing.
     */
    public final void loadIfNotFound(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_".concat(fileName), false);
                }
            }
            if (!notFound && !fileName.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.SolroRex.sansinternet.extra.FILENAME", fileName);
                // MERGE_AND_DELETE comes back on the loader's broadcasts and sends them down the
                // merge branches of the loader receiver.
                intent.putExtra("com.SolroRex.sansinternet.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Skips null or empty names, a null map, and a file that is already being saved. ContextCompat
     * starts the saver as a foreground service on Android O and later and as a plain service
     * before that.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the intent goes out, since the saver is only told the
            // file name.
            putCache(fileName, map);
            intent.putExtra("com.SolroRex.sansinternet.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            // Changes made while the save runs stay dirty: SAVED stamps this time, not its own.
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A second request for the file that is already loading is dropped until a loader broadcast
     * clears loadingFileName.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.SolroRex.sansinternet.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Switching from "a" to "b" registers and saves a's map, then opens b without merging. When no
     * file is open yet, the entries gathered so far are merged into b's map instead. Asking for
     * the open file again does nothing. The name must be non-null, and an empty name is ignored.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    openFile(fileName, true);
                    return;
                }
                // Registering the old map keeps it reachable by name for its saver and for any
                // later reopen of that file.
                putCache(this.currentFileName, this.cache);
                saveCache(this.currentFileName);
            }
            openFile(fileName, false);
        }
    }

    /**
     * For an unregistered file, a fresh empty map becomes current at once and a load is started.
     * The loader's LOADED broadcast later calls this again with merge set. For a registered map,
     * the listeners are reattached and that map is adopted.
     */
    private void openFile(String fileName, boolean merge) {
        AudioCacheMap registered = getCache(fileName);
        if (registered == null) {
            this.cache = new AudioCacheMap(this.deleteListener);
            this.cache.statusListener = this.statusListener;
            putCache(fileName, this.cache);
            startLoader(fileName);
        } else {
            registered.deleteListener = this.deleteListener;
            registered.statusListener = this.statusListener;
            // A merge is requested only when the caller asks for one and the two maps are
            // different objects; merge is called on the registered map with the current map as its
            // argument.
            if (merge && this.cache != null && registered != this.cache) {
                registered.merge(this.cache);
            }
            this.cache = registered;
        }
        this.currentFileName = fileName;
    }

    // Whether the cache changed since it was last saved.
    private boolean isDirty() {
        // A change in the same millisecond as the last save's start counts as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused so that every progress update edits the same notification; the channel
     * id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    public final void setStatus(String url, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setStatus(url, state);
        }
    }

    public final void setSize(String url, int size) {
        if (this.cache != null) {
            this.cache.setSize(url, size);
        }
    }

    /**
     * Keeping a file maps directly to the map's downloaded flag for that url.
     */
    public final void setRetained(String url, boolean retained) {
        if (this.cache != null) {
            this.cache.setDownloaded(url, retained);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * A plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * A url already queued returns true without counting again. Only when a downloader is started
     * does the service enter the foreground and pendingDownloads go up by one. The receivers
     * decrement it on DOWNLOADED, CANCELLED or ERROR.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes first, so a url that is already queued reports success even when no map
        // is open.
        if (isQueued(url)) {
            return true;
        }
        if (this.cache == null || url == null || url.length() <= 0) {
            return false;
        }
        // A cached entry whose file still exists is only marked READY and announced as
        // ALREADY_IN_CACHE. If the file has gone, the code falls through and downloads it again.
        if (!overwrite && this.cache.isInCache(url)) {
            String path = this.cache.getPath(url);
            if (new File(path).exists()) {
                this.cache.setStatus(url, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.SolroRex.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", url);
                intent.putExtra("com.SolroRex.sansinternet.extra.TO_PATH", path);
                this.broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Without connectivity, the request fails before any state changes, so the url is not left
        // marked QUEUED.
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }
        this.cache.setStatus(url, CacheItem.CacheState.QUEUED);
        // Creates the cache directory and any missing parents before the downloader writes into
        // it.
        new File(this.cache.getDirectory()).mkdirs();
        String fileName = this.cache.makeFileName(url);
        this.cache.setFileName(url, fileName);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", url);
        downloadIntent.putExtra("com.SolroRex.sansinternet.extra.TO_PATH", this.cache.getPath(url));
        downloadIntent.putExtra("com.SolroRex.sansinternet.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", autoplay);
        // Tags the download with the file that is open now. If the user switches files before it
        // finishes, the receivers see isCurrent false and pass the result to AudioCacheUpdater.
        downloadIntent.putExtra("com.SolroRex.sansinternet.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        downloadIntent.putExtra("com.SolroRex.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.SolroRex.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.SolroRex.sansinternet.extra.OVERWRITE", overwrite);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.SolroRex.sansinternet.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count goes up before entering the foreground. The notification id is the same one
        // the PROGRESS handler updates, so progress replaces this empty text.
        this.pendingDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloadIntent);
        trackQueued(url);
        return true;
    }

    /**
     * The set is created lazily, which matches the receivers' rule that an empty set becomes null.
     */
    private void trackQueued(String url) {
        if (this.queuedUrls == null) {
            this.queuedUrls = new ArraySet<>();
        }
        this.queuedUrls.add(url);
    }

    final boolean isQueued(String url) {
        return this.queuedUrls != null && url != null && this.queuedUrls.contains(url);
    }

    /**
     * Returns false when there is no map, no url, no connectivity, or no cache entry. Otherwise it
     * returns true, even when the path is empty and nothing is done.
     */
    public final boolean deleteCachedFile(String url) {
        if (this.cache == null || url == null || url.length() <= 0 || !ConnectivityChecker.isAvailable() || !this.cache.isInCache(url)) {
            return false;
        }
        final String path = this.cache.getPath(url);
        if (path != null && path.length() > 0) {
            // A file that is already gone is treated as deleted at once: the entry is reset to not
            // downloaded and READY without any broadcast.
            if (!new File(path).exists()) {
                this.cache.setDownloaded(url, false);
                this.cache.setStatus(url, CacheItem.CacheState.READY);
            } else {
                final String deletedUrl = url;
                // The map is held here, as onDestroy sets this.cache to null before a late result.
                final AudioCacheMap deletedFrom = this.cache;
                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                        if (success) {
                            deletedFrom.setDownloaded(deletedUrl, false);
                            deletedFrom.setStatus(deletedUrl, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(deletedUrl, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(deletedUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            }
        }
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is open.
     */
    public final CacheItem getCacheItem(String url) {
        if (this.cache != null) {
            return this.cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String url) {
        if (this.cache != null) {
            return this.cache.isDownloaded(url);
        }
        return false;
    }

    public final boolean isInCache(String url) {
        if (this.cache != null) {
            return this.cache.isInCache(url);
        }
        return false;
    }

    public final String getCachedPath(String url) {
        if (this.cache != null) {
            return this.cache.getPath(url);
        }
        return "";
    }

    /**
     * The FILE extra is empty because this error is not tied to any url or cache file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.SolroRex.sansinternet.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.SolroRex.sansinternet.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.SolroRex.sansinternet.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.SolroRex.sansinternet.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.SolroRex.sansinternet.extra.FILE", file);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.SolroRex.sansinternet.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", url);
        intent.putExtra("com.SolroRex.sansinternet.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.SolroRex.sansinternet.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", url);
        intent.putExtra("com.SolroRex.sansinternet.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.SolroRex.sansinternet.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.SolroRex.sansinternet.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.SolroRex.sansinternet.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.SolroRex.sansinternet.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING entries can be cancelled. The state is not changed here; the
     * downloader's CANCELLED broadcast does that later in FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if (!(this.cache == null || url == null || url.length() <= 0)) {
            CacheItem.CacheState state = this.cache.getStatus(url);
            if (!(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)) {
                return;
            }
        } else {
            return;
        }
        Intent intent = new Intent("com.SolroRex.sansinternet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", url);
        intent.putExtra("com.SolroRex.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
        // Carries the open cache file name so the cancel matches the tag that startDownload put on
        // the download.
        intent.putExtra("com.SolroRex.sansinternet.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        startService(intent);
    }

    /**
     * isCurrent is true when the broadcast's AUDIO_CACHE_FILENAME equals the open file. Results
     * for another file still update the open map when that map marks the url as downloaded. Each
     * final result (DOWNLOADED, CANCELLED or ERROR) releases one pending count when the url is
     * current or queued.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PendingIntent autoplayIntent;
            boolean release;
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.SolroRex.sansinternet.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.SolroRex.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.SolroRex.sansinternet.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cache.isDownloaded(url))) {
                    String path = intent.getStringExtra("com.SolroRex.sansinternet.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    // Adds the url back to the queued set without touching pendingDownloads.
                    AudioCacheService.this.trackQueued(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.SolroRex.sansinternet.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.SolroRex.sansinternet.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.SolroRex.sansinternet.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // DOWNLOADED handling always returns before the code below, which covers PROGRESS,
            // CANCELLED and ERROR.
            if ("com.SolroRex.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.SolroRex.sansinternet.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || AudioCacheService.this.cache.isDownloaded(url)) {
                        String path = intent.getStringExtra("com.SolroRex.sansinternet.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(url, true);
                        AudioCacheService.this.cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", false)) {
                            autoplayIntent = intent.getParcelableExtra("com.SolroRex.sansinternet.extra.AUTOPLAY_INTENT");
                        } else {
                            autoplayIntent = null;
                        }
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so a stale autoplay target
                                // does not stop the rest of the bookkeeping.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        // release is worked out before the url leaves queuedUrls. If the order
                        // were reversed, a download for another file would never release its
                        // count.
                        if (isCurrent || AudioCacheService.this.isQueued(url)) {
                            release = true;
                        } else {
                            release = false;
                        }
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        // Two downloads started give a count of 2. The first DOWNLOADED drops it
                        // to 1 and the service stays in the foreground. The second drops it to 0,
                        // saves the map if it changed, and stopForeground(true) removes the
                        // notification.
                        if (release) {
                            AudioCacheService.this.pendingDownloads--;
                            if (AudioCacheService.this.pendingDownloads <= 0) {
                                AudioCacheService.this.pendingDownloads = 0;
                                AudioCacheService.this.saveCurrent();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is written into that file by the updater.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.SolroRex.sansinternet.extra.TO_PATH");
                        if (!(cacheFileName == null || cacheFileName.length() <= 0 || url.length() <= 0 || path == null || path.length() <= 0)) {
                            // The updater gets all the downloader extras plus KEY and PATH. Its
                            // SAVED, CANCELLED and ERROR broadcasts come back to
                            // AudioCacheUpdaterReceiver.
                            Intent updateIntent = new Intent("com.SolroRex.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.SolroRex.sansinternet.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.SolroRex.sansinternet.extra.KEY", url);
                            updateIntent.putExtra("com.SolroRex.sansinternet.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            // Stays empty when the broadcast has no path, so the notification text is cleared.
            String name = "";
            if ("com.SolroRex.sansinternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.SolroRex.sansinternet.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isCurrent || AudioCacheService.this.cache.isDownloaded(url))) {
                    long progressBytes = intent.getLongExtra("com.SolroRex.sansinternet.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.SolroRex.sansinternet.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.SolroRex.sansinternet.extra.TO_PATH");
                    if (path != null) {
                        // The notification shows the part after the last
                        // separator, for example "a.mp3" from "/x/a.mp3", or the whole path if it
                        // has none.
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        name = separator >= 0 ? path.substring(separator + 1) : path;
                    }
                    // Both byte counts are narrowed to int for setProgress, and the false flag
                    // gives a determinate bar.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build());
                    return;
                }
                return;
            } else if ("com.SolroRex.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.SolroRex.sansinternet.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (isCurrent || AudioCacheService.this.cache.isDownloaded(url)) {
                    AudioCacheService.this.cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isQueued(url)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.pendingDownloads--;
                        if (AudioCacheService.this.pendingDownloads <= 0) {
                            AudioCacheService.this.pendingDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.SolroRex.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.SolroRex.sansinternet.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (isCurrent || AudioCacheService.this.cache.isDownloaded(url)) {
                    AudioCacheService.this.cache.setStatus(url, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.SolroRex.sansinternet.extra.ERROR_MESSAGE");
                    // Without a message, the generic error with an empty FILE is sent; with one,
                    // the error names the url.
                    if (message == null || message.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.SolroRex.sansinternet.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.SolroRex.sansinternet.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.SolroRex.sansinternet.extra.FILE", url);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    }
                    if (isCurrent || AudioCacheService.this.isQueued(url)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(url);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.pendingDownloads--;
                        if (AudioCacheService.this.pendingDownloads <= 0) {
                            AudioCacheService.this.pendingDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for the file in savingFileName, so results of older or other saves
     * are ignored. Each handled outcome clears savingFileName and starts a loader for
     * pendingFileName if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.SolroRex.sansinternet.extra.FILENAME");
            if ("com.SolroRex.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Uses the start time of the save, not the time it finished, so changes made
                    // during the save still count as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.SolroRex.sansinternet.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.SolroRex.sansinternet.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if (!"com.SolroRex.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                if ("com.SolroRex.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action) && fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                AudioCacheService.this.broadcastCancelled(fileName);
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                    AudioCacheService.this.pendingFileName = "";
                }
            }
        }
    }

    /**
     * Merge loads (MERGE_AND_DELETE) fold another cache file into the open one. Ordinary loads
     * complete the opening of currentFileName. Failures of merge loads are never broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.SolroRex.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.SolroRex.sansinternet.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.SolroRex.sansinternet.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file.
                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            // The loaded map is looked up by name in the static registry; with no
                            // entry there, nothing is merged and nothing is broadcast.
                            AudioCacheMap loaded = AudioCacheService.getCache(fileName);
                            if (loaded != null) {
                                if (loaded != null) {
                                    loaded.deleteListener = AudioCacheService.this.deleteListener;
                                    loaded.statusListener = AudioCacheService.this.statusListener;
                                    // The loaded map takes in the open map's entries and then
                                    // becomes the open map, registered under the open file's name.
                                    if (loaded != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        loaded.merge(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = loaded;
                                    AudioCacheService.putCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                }
                                // The merged file is deleted from the app's private files
                                // directory, and the result of the delete is not checked.
                                File fileStreamPath = AudioCacheService.this.getFileStreamPath(fileName);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    }).execute(absolutePath);
                                }
                                // Marking it not found stops loadIfNotFound from loading the
                                // deleted file again, and its registry entry is dropped.
                                AudioCacheService.setNotFound(AudioCacheService.this, fileName);
                                if (!(fileName == null || fileName.length() <= 0 || AudioCacheService.caches == null)) {
                                    AudioCacheService.caches.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes isDirty true, so the combined map is
                            // written on the next save.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                            return;
                        }
                        return;
                    } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.openFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if ("com.SolroRex.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.SolroRex.sansinternet.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.SolroRex.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.SolroRex.sansinternet.extra.FILENAME");
                // A merge source that is missing is marked not found so it is never tried again.
                // An ordinary load for the file in loadingFileName reports an error instead.
                if (intent.getBooleanExtra("com.SolroRex.sansinternet.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.setNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.SolroRex.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.SolroRex.sansinternet.extra.FILENAME");
                // Errors from merge loads are silent; only the ordinary load for loadingFileName
                // broadcasts one.
                if (!intent.getBooleanExtra("com.SolroRex.sansinternet.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results for downloads that finished while another cache file was open and were
     * recorded into that file by AudioCacheUpdater. A pending count is released only for keys that
     * are still in queuedUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PendingIntent autoplayIntent;
            String action = intent.getAction();
            if ("com.SolroRex.sansinternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.SolroRex.sansinternet.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.SolroRex.sansinternet.extra.PATH");
                    if (intent.getBooleanExtra("com.SolroRex.sansinternet.extra.AUTOPLAY", false)) {
                        autoplayIntent = intent.getParcelableExtra("com.SolroRex.sansinternet.extra.AUTOPLAY_INTENT");
                    } else {
                        autoplayIntent = null;
                    }
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // A queued key is removed, announced as downloaded and its count released. An
                    // unqueued key is only announced through the broadcastDownloaded call below.
                    if (AudioCacheService.this.isQueued(key)) {
                        if (AudioCacheService.this.queuedUrls != null) {
                            AudioCacheService.this.queuedUrls.remove(key);
                            if (AudioCacheService.this.queuedUrls.isEmpty()) {
                                AudioCacheService.this.queuedUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.pendingDownloads--;
                        if (AudioCacheService.this.pendingDownloads <= 0) {
                            AudioCacheService.this.pendingDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.SolroRex.sansinternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.SolroRex.sansinternet.extra.KEY");
                // A cancelled or failed update releases the count of a queued key without any
                // broadcast or status change.
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(key);
                        if (AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                    }
                    AudioCacheService.this.pendingDownloads--;
                    if (AudioCacheService.this.pendingDownloads <= 0) {
                        AudioCacheService.this.pendingDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.SolroRex.sansinternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.SolroRex.sansinternet.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    if (AudioCacheService.this.queuedUrls != null) {
                        AudioCacheService.this.queuedUrls.remove(key);
                        if (AudioCacheService.this.queuedUrls.isEmpty()) {
                            AudioCacheService.this.queuedUrls = null;
                        }
                    }
                    AudioCacheService.this.pendingDownloads--;
                    if (AudioCacheService.this.pendingDownloads <= 0) {
                        AudioCacheService.this.pendingDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
