package com.SolroRex.sansinternet;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the UI thread and reports the outcome on the UI thread. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }

    public interface DeleteCallback {
        void onComplete(boolean success);
    }
}
