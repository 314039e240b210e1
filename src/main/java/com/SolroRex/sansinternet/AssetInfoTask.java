package com.SolroRex.sansinternet;

import android.content.res.AssetFileDescriptor;

/** Reads the title, artist, album and year tags of an asset; execute(fd) closes the fd when done. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(AudioInfoHandler listener) {
        super(listener);
    }

    public AssetInfoTask(AudioServiceActivityHelper.TrackInfoListener listener) {
        super(listener);
    }

    public AssetInfoTask(AudioInfoResultListener listener) {
        super(listener);
    }

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    public AssetInfoTask(TrackInfoCallback listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... fds) {
        return readTags(fds[0]);
    }
}
