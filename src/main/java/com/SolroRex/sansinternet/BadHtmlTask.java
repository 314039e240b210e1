package com.SolroRex.sansinternet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (the stream's base URL + "/7.html", Shoutcast v1 style) and
 * parses it into a ShoutcastInfo; execute(streamUrl). A page that holds no status line is the
 * "bad HTML" result: the stream gives no info, so callers remember its url and do not ask again.
 */
public class BadHtmlTask extends TrackInfoTask<String> {
    /** Codes of {@link ResultListener#onBadHtml}: a page without stream info, an HTTP error, a failed connection. */
    static final int NO_DATA = -1, HTTP_ERROR = -2, IO_ERROR = -4;

    /** The longest page read; a status page is one short line. */
    private static final int MAX_PAGE = 8192;

    /** The stream info, or onBadHtml(url, code) with a code above; NO_DATA means no stream info at url. */
    public interface ResultListener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onBadHtml(String url, int code);
    }

    /** Called once: the url whose page gave no stream info, or null when it did (or the fetch failed). */
    public interface BadHtmlListener {
        void onBadHtmlTaskComplete(String url);
    }

    private String url;
    /** 0, or the code of the failure once the fetch has failed. */
    private int code;

    public BadHtmlTask(ShoutcastInfoHandler listener) {
        super(listener, ShoutcastInfoHandler.class);
    }

    public BadHtmlTask(AudioServiceActivityHelper.TrackInfoListener listener) {
        super(listener, AudioServiceActivityHelper.TrackInfoListener.class);
    }

    public BadHtmlTask(com.SolroRex.sansinternet.BadHtmlListener listener) {
        super(listener, com.SolroRex.sansinternet.BadHtmlListener.class);
    }

    public BadHtmlTask(BadHtmlListener listener) {
        super(listener, BadHtmlListener.class);
    }

    public BadHtmlTask(AudioInfoResultListener listener) {
        super(listener, AudioInfoResultListener.class);
    }

    public BadHtmlTask(ResultListener listener) {
        super(listener, ResultListener.class);
    }

    /** The error a ShoutcastInfoHandler gets for a page that holds no stream info (code NO_DATA). */
    static class NoStreamInfoException extends IOException {
        NoStreamInfoException(String url) {
            super("No stream info at " + url);
        }
    }

    /** Returns the raw status line, or the IOException that tells why there is none. */
    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A Shoutcast v1 server shows its status page to browsers and streams to other clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = HTTP_ERROR;
                    return new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
                }
                String raw = readPage(connection.getInputStream()).replaceAll("<[^>]*>", "").trim();
                if (ShoutcastInfo.FORMAT.matcher(raw).matches()) {
                    return raw;
                }
                code = NO_DATA;
                return new NoStreamInfoException(url);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = IO_ERROR;
            return e;
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            for (int n; page.length() < MAX_PAGE && (n = reader.read(buffer)) != -1; ) {
                page.append(buffer, 0, n);
            }
            return page.toString();
        }
    }

    /** Hands the result to the listener, in the form of its protocol. */
    @Override
    void deliver(Object result) {
        boolean found = result instanceof String;
        ShoutcastInfo info = found ? new ShoutcastInfo((String) result) : ShoutcastInfo.empty();
        String badUrl = code == NO_DATA ? url : null;
        if (protocol == ShoutcastInfoHandler.class) {
            ((ShoutcastInfoHandler) listener).onShoutcastInfo(info, found ? null : (Throwable) result);
        } else if (protocol == AudioServiceActivityHelper.TrackInfoListener.class) {
            AudioServiceActivityHelper.TrackInfoListener helper = (AudioServiceActivityHelper.TrackInfoListener) listener;
            if (badUrl != null) {
                helper.processUpdatedUrl(badUrl);
            } else {
                helper.processResult(found ? (String) result : null);
            }
        } else if (protocol == com.SolroRex.sansinternet.BadHtmlListener.class) {
            com.SolroRex.sansinternet.BadHtmlListener bad = (com.SolroRex.sansinternet.BadHtmlListener) listener;
            if (badUrl != null) {
                bad.onBadHtml(badUrl);
            } else {
                bad.onInfoReady(info);
            }
        } else if (protocol == AudioInfoResultListener.class) {
            ((AudioInfoResultListener) listener).onAudioInfoResult(badUrl != null ? null : info);
        } else if (protocol == BadHtmlListener.class) {
            ((BadHtmlListener) listener).onBadHtmlTaskComplete(badUrl);
        } else if (protocol == ResultListener.class) {
            if (found) {
                ((ResultListener) listener).onShoutcastInfo(info);
            } else {
                ((ResultListener) listener).onBadHtml(url, code);
            }
        }
    }
}
