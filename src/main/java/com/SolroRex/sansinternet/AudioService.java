/*
 * Plays the tracks of one Playlist in a MediaPlayer and reports each change through local
 * broadcasts. Start intents are dispatched in onStartCommand, and every new track goes through
 * play(index): it releases the old player, picks the asset, a cached download or the network url,
 * and prepares asynchronously. onPrepared then starts playback, and onCompletion advances the
 * playlist and calls play again. Every state change passes through setState, which mirrors the
 * state into the playlist, broadcasts it, runs the once-a-second position updates and switches the
 * foreground notification. A PLAY that names another playlist records the awaited id and index
 * before firing its load intent; the managers' later handOver reaches this instance through the
 * static running field and adopts the list on the main thread.
 */
package com.SolroRex.sansinternet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The player behind every screen: started with the PLAY, PAUSE, STOP, PREV and NEXT actions and bound for its
 * state. It plays the current playlist's asset, file and stream tracks with MediaPlayer, moves on at the end
 * of a track by the playlist's repeat and shuffle modes, and reports through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * setState copies these values into playlist.playbackState and broadcasts their name(), so
     * renaming a constant changes the broadcast STATE extra.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, extra and broadcast name below is built on this prefix, so receivers and
     * senders must use the same full strings.
     */
    private static final String PREFIX = "com.SolroRex.sansinternet.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * TRACK_INDEX defaults to -1 when it is absent, and onPlay treats -1 as "no index given".
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * The channel is created in buildNotification, and only on Android O and later.
     */
    private static final String CHANNEL_ID = "audio_service";

    /** The running instance, read on the main thread when a manager hands over a playlist. */
    private static volatile AudioService running;

    /** The start offset in ms for the next play; used once. */
    public int startPosition;
    /**
     * This is null until setPlaylist or adopt sets it, which is why most methods test it first.
     */
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * A new MediaPlayer is made for each track in play and dropped in release, so it is null
     * whenever nothing has been started.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * This is true only between onPrepared and the next release; it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean playOnLoad;
    private String nowPlayingText = "";
    /** The playlist id and index of an auto-play PLAY that waits for its playlist to load. */
    private String awaitedPlaylistId;
    /**
     * This is -1 when the PLAY carried no index, and adopt clamps it to 0.
     */
    private int awaitedIndex;
    private Handler handler;
    private LocalBroadcastManager broadcasts;

    /**
     * Each run broadcasts the position and posts itself again after 1000 ms, so one chain runs
     * while playing. Stopping it takes only removeCallbacks or a state change.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // This state test ends the chain by itself once playback leaves Playing, even if a run
            // was already queued.
            if (state == PlaybackState.Playing) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcasts = LocalBroadcastManager.getInstance(this);
        // Registering the instance lets the static handOver reach it; onDestroy clears it, so
        // handovers that arrive later are dropped.
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** START only binds; the other actions come from the get*Action() strings. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, so nothing runs and START_NOT_STICKY is returned.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            // The index is recorded before moving so that a PREV or NEXT which leaves it unchanged
            // does not restart the track. For example, index 4 staying 4 means no call to play.
            int before = playlist == null ? -1 : playlist.getCurrentIndex();
            if (playlist != null && ACTION_NEXT.equals(action)) {
                playlist.next(Playlist.AdvanceTrigger.MANUAL);
            } else if (playlist != null) {
                playlist.previous();
            }
            if (playlist != null && playlist.getCurrentIndex() != before) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the current playlist, or resumes a paused one on that index. A PLAY that names
     * another playlist (the cache's auto-play) first fires its load intent and plays once the list arrives.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The awaited path needs both extras, and a playlist id that differs from the current one.
        // A PLAY for the playlist already held falls through to resume or play.
        if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            playOnLoad = true;
            if (intent.getStringExtra(EXTRA_TITLE) != null) {
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            }
            // If the load intent was cancelled, clearing the awaited id makes adopt ignore that
            // playlist should it still arrive.
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                awaitedPlaylistId = null;
            }
        } else if (state == PlaybackState.Paused && (index < 0 || (playlist != null && AudioItem.areSameTrack(currentItem, playlist.getItem(index))))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // The clamp turns a missing index (-1) into the first track.
            play(Math.max(index, 0));
        }
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** The managers call from their worker thread; the playlist is taken over on the main thread. */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The running field is read when the post runs rather than when it is made, so a
                // service destroyed in between is skipped.
                AudioService service = running;
                if (service != null) {
                    service.adopt(playlist);
                }
            }
        });
    }

    /** Takes the awaited playlist once it holds the awaited track, and plays that track if play-on-load is set. */
    private void adopt(Playlist loaded) {
        int index = Math.max(awaitedIndex, 0);
        // Any other playlist, or one too short for the index, is ignored, and the awaited id stays
        // set so a later load or expansion of the right list can still match.
        if (loaded == null || awaitedPlaylistId == null || !awaitedPlaylistId.equals(loaded.id) || !loaded.isValidIndex(index)) {
            return;
        }
        // The id is cleared before playing, so a second delivery of the same playlist is not
        // adopted again.
        awaitedPlaylistId = null;
        setPlaylist(loaded);
        if (playOnLoad) {
            play(index);
        }
    }

    private void play(int index) {
        // The old player is released first, so it stops even when the new index turns out to be
        // invalid.
        release();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        File cached = currentItem.hasUrl() ? getCachedFile(currentItem.uri) : null;
        // Streaming means a url track with no local copy on disk; assets never consult the cache.
        streaming = currentItem.hasUrl() && cached == null;
        setState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setNowPlayingText(TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // For example, folder "music" and uri "a.mp3" give the asset path "music/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                // Assets live inside the APK, so the player is given the descriptor's offset and
                // length. try-with-resources closes the descriptor once setDataSource has
                // returned.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(cached != null ? cached.getPath() : currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The downloaded copy of the url in the screens' audio cache ("audio_cache.dat"), or null when it has none on disk. */
    static File getCachedFile(String url) {
        // The cache must be registered under this name; with none registered, every url track
        // streams.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        File file = cache != null && cache.isInCache(url) ? new File(cache.getPath(url)) : null;
        // The file test drops entries whose downloaded file is no longer on disk.
        return file != null && file.isFile() ? file : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            // The offset is used only once, so the next track starts from its beginning.
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            // END_OF_TRACK lets the playlist apply its repeat and shuffle modes; play then stops
            // if the resulting index is invalid.
            playlist.next(Playlist.AdvanceTrigger.END_OF_TRACK);
        }
        play(playlist == null ? -1 : playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /** The current track cannot be played: stop and report it. */
    private void fail() {
        String title = currentItem.title;
        stop();
        // The error broadcast follows the Stopped state broadcast sent by stop().
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.audio_service_unable_to_play, title)));
    }

    private void pause() {
        // A pause while preparing, paused or stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // With prepared false, getDuration and getCurrentPosition return -1 until the next
        // onPrepared.
        prepared = false;
    }

    /** Broadcasts the state; while playing, position updates run and the notification shows. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        // The old chain is removed before run() broadcasts the position at once and schedules the
        // next update, so entering Playing twice never leaves two chains running.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            positionUpdater.run();
            // This is called each time playback enters Playing, which refreshes the notification
            // with the current nowPlayingText.
            startForeground(R.id.audio_service_notification, buildNotification());
        } else {
            stopForeground(true);
        }
    }

    /** Opens the playlist's own screen, with "fromNotification" set. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText).setOngoing(true);
        // Without an owner class the notification opens nothing when tapped.
        if (playlist.owner != null) {
            Intent open = new Intent().setClassName(this, playlist.owner).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void broadcastPosition(int ms) {
        send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        broadcasts.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether an awaited playlist starts playing by itself once it arrives. */
    public void setPlayOnLoad(boolean play) {
        playOnLoad = play;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track plays from the network. */
    public boolean isStreaming() {
        // The streaming flag outlives stop(), so the state test keeps a stopped player from
        // reporting a stream.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return prepared;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // The target is broadcast at once instead of waiting for the next one-second update.
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist this reports OFF, and setRepeatMode does nothing.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
