/*
 * Each constructor pairs the listener with the interface of that overload, which
 * TrackInfoTask.deliver later switches on. doInBackground reads the tags of the first url through
 * readTags, and onPostExecute hands the resulting String[] or exception to the listener on the UI
 * thread.
 */
package com.SolroRex.sansinternet;

/** Reads the title, artist, album and year tags of a remote file; execute(url). */
public class StreamInfoTask extends TrackInfoTask<String> {
    public StreamInfoTask(AudioInfoHandler listener) {
        super(listener, AudioInfoHandler.class);
    }

    public StreamInfoTask(AudioServiceActivityHelper.TrackInfoListener listener) {
        super(listener, AudioServiceActivityHelper.TrackInfoListener.class);
    }

    public StreamInfoTask(AudioInfoResultListener listener) {
        super(listener, AudioInfoResultListener.class);
    }

    public StreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener, TrackInfoTask.Listener.class);
    }

    public StreamInfoTask(TrackInfoCallback listener) {
        super(listener, TrackInfoCallback.class);
    }

    @Override
    protected Object doInBackground(String... urls) {
        return readTags(urls[0]);
    }
}
