/*
 * Runs a tag read for one asset descriptor on TrackInfoTask's background thread. The five
 * constructors differ only in listener type, and each passes the listener with its matching
 * interface class to the base.
 */
package com.SolroRex.sansinternet;

import android.content.res.AssetFileDescriptor;

/** Reads the title, artist, album and year tags of an asset; execute(fd) closes the fd when done. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(AudioInfoHandler listener) {
        super(listener, AudioInfoHandler.class);
    }

    public AssetInfoTask(AudioServiceActivityHelper.TrackInfoListener listener) {
        super(listener, AudioServiceActivityHelper.TrackInfoListener.class);
    }

    public AssetInfoTask(AudioInfoResultListener listener) {
        super(listener, AudioInfoResultListener.class);
    }

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener, TrackInfoTask.Listener.class);
    }

    public AssetInfoTask(TrackInfoCallback listener) {
        super(listener, TrackInfoCallback.class);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... fds) {
        // Only fds[0] is read; extra descriptors are ignored, and a call with none throws
        // ArrayIndexOutOfBoundsException.
        return readTags(fds[0]);
    }
}
