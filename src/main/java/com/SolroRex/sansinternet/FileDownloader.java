/*
 * Queues downloads of FROM_URI into TO_PATH on one worker thread and reports each download's
 * progress and outcome as local broadcasts. onStartCommand either flags a matching Download as
 * cancelled or registers a new one in the url-keyed map and hands it to the executor. Each
 * Download removes its map entry when done and posts a decrement of the running count to the main
 * thread, where the service stops itself once that count reaches zero. Every broadcast copies the
 * start intent's extras, so receivers can tell which request it belongs to.
 */
package com.SolroRex.sansinternet;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI into TO_PATH, one file after the other on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo the start
 * intent's extras. The action CANCEL stops the download of FROM_URI.
 */
public class FileDownloader extends Service {
    /**
     * Request and result extras are this prefix plus a name, e.g. EXTRA + "FROM_URI" or EXTRA +
     * "PROGRESS_BYTES".
     */
    static final String EXTRA = "com.SolroRex.sansinternet.extra.";
    /**
     * Broadcast actions are this prefix plus a status word, e.g. BROADCAST + "PROGRESS".
     */
    static final String BROADCAST = "com.SolroRex.sansinternet.FileDownloader.broadcast.";
    /**
     * One entry per url while it is queued or running, so a second start for the same url is
     * ignored. The main thread reads and inserts entries while the worker removes them, hence the
     * concurrent map.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService worker;
    /**
     * Downloads accepted but not yet finished. It is changed only on the main thread (here and in
     * the posted decrement), so it needs no locking.
     */
    private int running;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread runs the downloads one at a time, in the order they were started.
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        // Setting the flags stops the running copy loop, and queued tasks still run after
        // shutdown(), find their flag set and broadcast CANCELLED.
        for (Download download : downloads.values()) {
            download.cancelled = true;
        }
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients drive the service with start intents only.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The url is read before the action is checked because a cancel request names its target
        // through FROM_URI too.
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.SolroRex.sansinternet.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // For a known url only the flag is set; that Download broadcasts CANCELLED and removes
            // itself.
            Download download = url == null ? null : downloads.get(url);
            if (download != null) {
                download.cancelled = true;
            } else {
                // Nothing runs for the url: report it cancelled, so a QUEUED entry is released.
                broadcast(intent, "CANCELLED");
                stopIfIdle();
            }
        } else if (url != null && !downloads.containsKey(url)) {
            Download download = new Download(intent);
            downloads.put(url, download);
            running++;
            worker.execute(download);
        }
        // The service is not restarted with these intents after the process is killed, so
        // downloads are not resumed.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (running == 0) {
            stopSelf();
        }
    }

    void broadcast(Intent request, String what) {
        // Sends a status with no extras beyond the request's own.
        broadcast(request, what, new Intent());
    }

    void broadcast(Intent request, String what, Intent intent) {
        intent.setAction(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are added last, so a key present in both intents keeps the
        // request's value.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class Download implements Runnable {
        final Intent request;
        /**
         * Volatile because the main thread sets it while the worker thread reads it.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
        }

        @Override
        public void run() {
            String url = request.getStringExtra(EXTRA + "FROM_URI");
            try {
                // The download was cancelled while still queued, so no connection is opened.
                if (cancelled) {
                    broadcast(request, "CANCELLED");
                } else {
                    download(url);
                }
            } catch (IOException | RuntimeException e) {
                Intent error = new Intent();
                // Falls back to toString() for exceptions that carry no message.
                error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() == null ? e.toString() : e.getMessage());
                broadcast(request, "ERROR", error);
            } finally {
                // Removed on every outcome so the same url can be requested again. The decrement
                // goes through the main-thread handler to keep running on one thread.
                downloads.remove(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        running--;
                        stopIfIdle();
                    }
                });
            }
        }

        private void download(String url) throws IOException {
            // A missing TO_PATH makes the File constructor throw, which is caught and reported as
            // ERROR.
            File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
            // Without OVERWRITE a complete file already at TO_PATH is kept; only finished
            // downloads are renamed to TO_PATH.
            if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
                broadcast(request, "DOWNLOADED");
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any status outside 200–299 is an error, e.g. 404 / 100 = 4.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Compares only the media type, lowercased, e.g. "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so list entries must be lowercase and carry no parameters.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + type + ": " + url);
                }
                broadcast(request, "DOWNLOADING");
                // Data goes to TO_PATH plus ".part" and is renamed only when complete.
                File part = new File(target.getPath() + ".part");
                // -1 when the server sends no length, so TOTAL_BYTES can be -1.
                long total = connection.getContentLength();
                long done = 0;
                // Starting at 0 makes the first chunk always send PROGRESS; later ones are at
                // least 500 ms apart.
                long lastProgress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // Checked after each read, so a cancel takes effect within one more
                        // buffer.
                        if (cancelled) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - lastProgress >= 500) {
                            lastProgress = now;
                            Intent progress = new Intent();
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            broadcast(request, "PROGRESS", progress);
                        }
                    }
                }
                if (cancelled) {
                    part.delete();
                    broadcast(request, "CANCELLED");
                } else if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + target);
                } else {
                    broadcast(request, "DOWNLOADED");
                }
            } finally {
                // Runs for every outcome, including the non-2xx error thrown above.
                connection.disconnect();
            }
        }
    }
}
