package com.SolroRex.sansinternet;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: url -> CacheItem. The cached files live in the app's folder on external
 * storage, the storage that ConnectivityChecker.isAvailable() checks. The index itself is saved as
 * JSON in the app-private files directory by AudioCacheSaver and read back by AudioCacheLoader.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public AudioCacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Copies the other map's entries into this one; they replace entries under the same url. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        obtain(url).state = state;
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public void setSize(String url, int size) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.size = size;
        }
    }

    public void setDownloaded(String url, boolean downloaded) {
        obtain(url).retained = downloaded;
    }

    /** The map has an entry for the url. */
    public boolean isDownloaded(String url) {
        return url != null && items.containsKey(url);
    }

    /** The entry keeps a downloaded file. */
    public boolean isInCache(String url) {
        CacheItem item = getItem(url);
        return item.retained && item.fileName != null && item.fileName.length() > 0;
    }

    /** The cached file's path, or "" when the url has no file name. */
    public String getPath(String url) {
        String fileName = getItem(url).fileName;
        return fileName == null || fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getPath();
    }

    /** The app's music folder on external storage (the place of getExternalFilesDir(DIRECTORY_MUSIC)). */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.SolroRex.sansinternet/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /** A file name unique to the url that keeps the url's last path segment, e.g. "1a2b3c-song.ogg". */
    public String makeFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        String hash = Integer.toHexString(url.hashCode());
        return name == null ? hash : hash + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public void setFileName(String url, String fileName) {
        obtain(url).fileName = fileName;
    }

    /** The entry for the url, or an empty item when there is none. */
    public CacheItem getItem(String url) {
        CacheItem item = url == null ? null : items.get(url);
        return item == null ? CacheItem.empty() : item;
    }

    /** Reads a saved index; throws FileNotFoundException when there is none. */
    public static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
            String url = urls.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = map.obtain(url);
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.retained = entry.optBoolean("retained");
            item.fileName = entry.optString("fileName", null);
            item.size = entry.optInt("size");
        }
        return map;
    }

    public void save(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("retained", item.retained)
                    .put("fileName", item.fileName).put("size", item.size));
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    public interface DeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }
}
