package com.SolroRex.sansinternet;

/** Reads the title, artist, album and year tags of a remote file; execute(url). */
public class StreamInfoTask extends TrackInfoTask<String> {
    public StreamInfoTask(AudioInfoHandler listener) {
        super(listener);
    }

    public StreamInfoTask(AudioServiceActivityHelper.TrackInfoListener listener) {
        super(listener);
    }

    public StreamInfoTask(AudioInfoResultListener listener) {
        super(listener);
    }

    public StreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public StreamInfoTask(TrackInfoCallback listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        return readTags(urls[0]);
    }
}
