package com.SolroRex.sansinternet;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A screen's list of tracks with its current index and its shuffle and repeat modes. Screens build one
 * with a {@link PlaylistExpander}; the playlist managers expand, save and load it on their worker thread.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandPolicy { AUTOMATIC }

    /** MANUAL is a next request; END_OF_TRACK is AudioService moving on when a track ends. */
    public enum AdvanceTrigger { MANUAL, END_OF_TRACK }

    /** Owning activity class name per playlist key, so a list the manager rebuilds from the key keeps its owner. */
    private static final Map<String, String> owners = new ConcurrentHashMap<>();
    /** Opens asset playlist files for expanders that the managers build without a Context. */
    private static volatile Context appContext;

    public String id;
    public String title;
    public String folder;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The owning activity's class name (PlaylistExpander.playlistId); the player's notification opens it. */
    String owner;
    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    private static void remember(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when some entry of the types array is a playlist file that the manager must expand in the background. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        remember(context);
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The comparisons below keep no shared state, so there is nothing to reset. */
    public static void resetSharedState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in list order (a shuffled list plays its shuffled order). At the end of a track,
     * ONE_TRACK stays on it. Past the last track, ALL_TRACKS (or a manual next under ONE_TRACK) starts over,
     * reshuffling first under SHUFFLE; OFF stays on the last track for a manual next and ends (index -1) at the
     * end of the last track.
     */
    public void next(AdvanceTrigger trigger) {
        if (items.isEmpty() || (trigger == AdvanceTrigger.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))) {
            return;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.OFF) {
            currentIndex = trigger == AdvanceTrigger.MANUAL ? currentIndex : -1;
        } else {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                Collections.shuffle(items);
            }
            currentIndex = 0;
        }
    }

    /** Moves to the previous track; before the first one it wraps to the last unless repeat is OFF. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            currentIndex = repeatMode == RepeatMode.OFF ? 0 : items.size() - 1;
        }
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        currentIndex = items.indexOf(current);
    }

    /** Builds a playlist from track entries, expanding each playlist file entry into its tracks. */
    public static class PlaylistExpander {
        public String key;
        /** The owning activity's class name. */
        public String playlistId;
        public ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        private String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean pending = true;

        public PlaylistExpander(Context context) {
            remember(context);
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            remember(context);
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes),
                    res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /** Returns null when cancelled or when a playlist file cannot be read. May do I/O: call it off the UI thread. */
        public Playlist build() {
            pending = false;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = key;
                playlist.title = title;
                playlist.description = description;
                playlist.album = album;
                playlist.artist = artist;
                playlist.artwork = artwork;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                if (playlistId != null && key != null) {
                    owners.put(key, playlistId);
                }
                playlist.owner = playlistId != null || key == null ? playlistId : owners.get(key);
                for (AudioItem track : tracks) {
                    if (cancelled) {
                        return null;
                    }
                    if (track.trackType == AudioItem.TrackType.PLAYLIST) {
                        playlist.items.addAll(readPlaylistFile(track));
                    } else {
                        playlist.items.add(track);
                    }
                }
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        /** An m3u file: "#EXTINF:seconds,Title" lines, each followed by a track's asset path or web address. */
        private static List<AudioItem> readPlaylistFile(AudioItem list) throws IOException {
            if (!list.hasUrl() && appContext == null) {
                throw new FileNotFoundException(list.uri);
            }
            List<AudioItem> result = new ArrayList<>();
            InputStream in = list.hasUrl() ? new URL(list.uri).openStream() : appContext.getAssets().open(list.uri);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String trackTitle = null;
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        AudioItem track = new AudioItem(trackTitle != null ? trackTitle : line, line, list.title, AudioItem.TrackType.ASSET);
                        if (track.hasUrl()) {
                            track.trackType = AudioItem.TrackType.FILE;
                        }
                        result.add(track);
                        trackTitle = null;
                    }
                }
            }
            return result;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }

    /** Saves a playlist as JSON in the app's files directory, with its save time, and loads it back. */
    public static class PlaylistLoader {
        public enum CacheState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile CacheState state = CacheState.PENDING;
        /** When the file was saved, in ms. */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; a missing file throws FileNotFoundException. */
        public void load(Context context, String fileName) throws IOException {
            remember(context);
            start();
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                lastModified = json.getLong("lastModified");
                finish();
            } catch (JSONException e) {
                throw fail(new IOException(e));
            } catch (IOException e) {
                throw fail(e);
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist();
                loaded.id = string(json, "id");
                loaded.title = string(json, "title");
                loaded.folder = string(json, "folder");
                loaded.description = string(json, "description");
                loaded.album = string(json, "album");
                loaded.artist = string(json, "artist");
                loaded.artwork = string(json, "artwork");
                loaded.owner = string(json, "owner");
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "title"), string(track, "uri"), string(track, "description"),
                            AudioItem.TrackType.valueOf(track.getString("trackType")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    loaded.items.add(item);
                }
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("trackType", item.trackType.name()));
                }
                lastModified = System.currentTimeMillis();
                JSONObject document = new JSONObject().put("lastModified", lastModified).put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("description", playlist.description).put("album", playlist.album)
                        .put("artist", playlist.artist).put("artwork", playlist.artwork).put("owner", playlist.owner)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                out.write(document.toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException e) {
                throw fail(new IOException(e));
            } catch (IOException e) {
                throw fail(e);
            }
        }

        private static String string(JSONObject object, String name) throws JSONException {
            return object.isNull(name) ? null : object.getString(name);
        }

        private void start() {
            if (state != CacheState.CANCELLED) {
                state = CacheState.RUNNING;
            }
        }

        private void finish() {
            if (state != CacheState.CANCELLED) {
                state = CacheState.DONE;
            }
        }

        private IOException fail(IOException e) {
            if (state != CacheState.CANCELLED) {
                state = CacheState.FAILED;
            }
            return e;
        }

        public boolean isCancelled() {
            return state == CacheState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == CacheState.FAILED;
        }

        public boolean isRunning() {
            return state == CacheState.RUNNING;
        }

        public boolean isPending() {
            return state == CacheState.PENDING;
        }
    }
}
