package com.SolroRex.sansinternet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the track info tasks. The work runs in doInBackground; its result, or the Throwable that
 * ended it, goes once to the listener the task was built with, from onPostExecute on the UI thread.
 * A cancelled task calls nothing, except AudioServiceActivityHelper.TrackInfoListener.onCancelled().
 * The tag reading and its delivery to each listener protocol are here, for AssetInfoTask and
 * StreamInfoTask; BadHtmlTask fetches stream info and delivers it its own way.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /** Receives the tags of a file or asset, each null when absent. */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    final Object listener;
    /** The protocol the listener was handed in as; it decides the calls, whatever else the listener implements. */
    final Class<?> protocol;

    TrackInfoTask(Object listener, Class<?> protocol) {
        this.listener = listener;
        this.protocol = protocol;
    }

    /**
     * Reads the tags of an asset (AssetFileDescriptor, closed afterwards) or a remote file (url):
     * {title, artist, album, year}, or the exception that ended the read.
     */
    static Object readTags(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) source;
                try {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "audio/*");
                retriever.setDataSource((String) source, headers);
            }
            return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (Exception e) {
            return e;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }

    /** Hands a readTags result to the listener, in the form of its protocol. BadHtmlTask overrides it. */
    void deliver(Object result) {
        Throwable error = result instanceof Throwable ? (Throwable) result : null;
        String[] tags = error == null ? (String[]) result : new String[4];
        String title = tags[0], artist = tags[1], album = tags[2], year = tags[3];
        if (protocol == AudioInfoHandler.class) {
            ((AudioInfoHandler) listener).onAudioInfo(artist, album, title, year, error);
        } else if (protocol == AudioServiceActivityHelper.TrackInfoListener.class) {
            ((AudioServiceActivityHelper.TrackInfoListener) listener).processResult(null);
        } else if (protocol == AudioInfoResultListener.class) {
            ((AudioInfoResultListener) listener).onAudioInfoResult(ShoutcastInfo.empty());
        } else if (protocol == Listener.class) {
            ((Listener) listener).onTrackInfo(title, album, artist, year);
        } else if (protocol == TrackInfoCallback.class) {
            boolean none = artist == null && album == null && year == null;
            ((TrackInfoCallback) listener).onTrackInfo(none ? null : new TrackInfo(artist, album, year));
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (protocol == AudioServiceActivityHelper.TrackInfoListener.class
                && ((AudioServiceActivityHelper.TrackInfoListener) listener).cancelled()) {
            ((AudioServiceActivityHelper.TrackInfoListener) listener).onCancelled();
        } else {
            deliver(result);
        }
    }

    @Override
    protected final void onCancelled(Object result) {
        if (protocol == AudioServiceActivityHelper.TrackInfoListener.class) {
            ((AudioServiceActivityHelper.TrackInfoListener) listener).onCancelled();
        }
    }
}
