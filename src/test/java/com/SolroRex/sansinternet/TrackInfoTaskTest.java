/*
 * Checks that BadHtmlTask, AssetInfoTask and StreamInfoTask report through each listener interface
 * they accept. One Recorder implements all nine interfaces, and casting it picks the constructor,
 * hence the protocol. Each callback writes a line labelled by protocol, and the test compares the
 * lines in order. Status pages come from LocalServer instances closed after every test, and tags
 * and read failures come from ShadowMediaMetadataRetriever. run waits for the background work and
 * then idles the main looper, so every result callback has run before the assertions.
 */
package com.SolroRex.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Every server started by serve is kept here so that stopServers can close it after each test.
     */
    private final List<LocalServer> servers = new ArrayList<>();
    private final Recorder recorder = new Recorder();

    @After
    public void stopServers() {
        for (LocalServer server : servers) {
            server.close();
        }
    }

    @Test
    public void badHtmlTaskDeliversStreamInfoAPageWithoutItAndAFailureThroughEachProtocol() throws Exception {
        // The task gets the /stream url and the server answers /7.html with this page. Its comma
        // list maps to show's fields: 3 current listeners, status 1, peak 7, max 100, unique 5,
        // bitrate 128. The title takes the rest, keeping its comma, giving "Dawn,
        // live|1|3|5|7|100|128".
        String live = serve(200, "<html><body>3,1,7,100,5,128,Dawn, live</body></html>");
        String html = serve(200, "<html><body><h1>Welcome</h1></body></html>");
        String down = serve(500, "down");
        String info = "Dawn, live|1|3|5|7|100|128";
        // Each row is the url followed by the six lines expected from the six runs below, in run
        // order. A page without the list reports the url as bad (L8 code -1); a status of 500
        // gives empty or null info and L8 code -2.
        String[][] expected = {
            {live, "L1 " + info, "L3 result 3,1,7,100,5,128,Dawn, live", "L4 info " + info, "L5 " + info, "L6 null", "L8 info " + info},
            {html, "L1 empty error", "L3 bad " + html, "L4 bad " + html, "L5 null", "L6 " + html, "L8 bad " + html + " -1"},
            {down, "L1 empty error", "L3 result null", "L4 info empty", "L5 empty", "L6 null", "L8 bad " + down + " -2"},
        };
        for (String[] row : expected) {
            recorder.heard.clear();
            // The cast selects the constructor, and so the one protocol the task calls back
            // through.
            run(new BadHtmlTask((ShoutcastInfoHandler) recorder), row[0]);
            run(new BadHtmlTask((AudioServiceActivityHelper.TrackInfoListener) recorder), row[0]);
            run(new BadHtmlTask((BadHtmlListener) recorder), row[0]);
            run(new BadHtmlTask((AudioInfoResultListener) recorder), row[0]);
            run(new BadHtmlTask((BadHtmlTask.BadHtmlListener) recorder), row[0]);
            run(new BadHtmlTask((BadHtmlTask.ResultListener) recorder), row[0]);
            // The url in column 0 is skipped, since only the recorded lines are compared.
            assertEquals(Arrays.asList(row).subList(1, row.length), recorder.heard);
        }
    }

    @Test
    public void tagTasksDeliverTheTagsOfAnAssetAndAFailedReadThroughEachProtocol() throws Exception {
        String asset = "Audio589699/sunrise.ogg";
        // every descriptor of the asset names the same data source
        DataSource.setFileDescriptorTransform((fd, offset) -> asset + "@" + offset);
        // This descriptor is opened only to build the data source key and is closed at once; each
        // run below opens its own.
        AssetFileDescriptor fd = openFd(asset);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        // No album is registered, so the album prints as null in every protocol's line.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        String gone = "http://localhost/gone.ogg";
        // Reading tags from this url throws, so each StreamInfoTask run reports the failed read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(gone), new IllegalArgumentException("gone"));

        run(new AssetInfoTask((AudioInfoHandler) recorder), openFd(asset));
        run(new AssetInfoTask((AudioServiceActivityHelper.TrackInfoListener) recorder), openFd(asset));
        run(new AssetInfoTask((AudioInfoResultListener) recorder), openFd(asset));
        run(new AssetInfoTask((TrackInfoTask.Listener) recorder), openFd(asset));
        run(new AssetInfoTask((TrackInfoCallback) recorder), openFd(asset));
        run(new StreamInfoTask((AudioInfoHandler) recorder), gone);
        run(new StreamInfoTask((AudioServiceActivityHelper.TrackInfoListener) recorder), gone);
        run(new StreamInfoTask((AudioInfoResultListener) recorder), gone);
        run(new StreamInfoTask((TrackInfoTask.Listener) recorder), gone);
        run(new StreamInfoTask((TrackInfoCallback) recorder), gone);
        // The protocols order the tags differently: L2 gives artist|album|title|year, L7
        // title|album|artist|year, and L9 artist|album|year without the title. On failure L2
        // carries the error mark, L7 prints four nulls and L9 gets no info at all.
        assertEquals(Arrays.asList(
                "L2 Dawn Choir|null|Sunrise|2021", "L3 result null", "L5 empty", "L7 Sunrise|null|Dawn Choir|2021",
                "L9 Dawn Choir|null|2021",
                "L2 null|null|null|null error", "L3 result null", "L5 empty", "L7 null|null|null|null", "L9 null"),
                recorder.heard);
    }

    @Test
    public void aRequestThatIsNoLongerWantedHearsOnlyOnCancelled() throws Exception {
        // With cancelled() answering true, the stream task reports only onCancelled, not a result.
        recorder.cancelled = true;
        run(new StreamInfoTask((AudioServiceActivityHelper.TrackInfoListener) recorder), "http://localhost/a.ogg");
        recorder.cancelled = false;
        BadHtmlTask cancelled = new BadHtmlTask((AudioServiceActivityHelper.TrackInfoListener) recorder);
        cancelled.cancel(true);
        // The task is cancelled before it runs, so get() would throw CancellationException; the
        // main looper is idled instead to deliver onCancelled.
        cancelled.execute("http://localhost/stream");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("L3 cancelled", "L3 cancelled"), recorder.heard);
    }

    private static AssetFileDescriptor openFd(String asset) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().openFd(asset);
    }

    /** A status page server on 127.0.0.1; returns a stream url on it. */
    private String serve(int status, String page) throws Exception {
        LocalServer server = new LocalServer();
        servers.add(server);
        server.serve("/7.html", status, null, page.getBytes("UTF-8"));
        return server.url("/stream");
    }

    /** Runs the task on its background thread, then lets the main looper deliver the result. */
    @SafeVarargs
    private static <P> void run(TrackInfoTask<P> task, P... param) throws Exception {
        // get() blocks until the background work ends; the result is posted to the main looper,
        // and idling it runs the listener.
        task.execute(param).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints "null", "empty" when info is the ShoutcastInfo.empty() instance (compared by
     * identity), or else the fields joined by "|".
     */
    private static String show(ShoutcastInfo info) {
        return info == null ? "null" : info == ShoutcastInfo.empty() ? "empty" : info.getSongTitle() + "|" + info.status + "|"
                + info.currentListeners + "|" + info.uniqueListeners + "|" + info.peakListeners + "|" + info.maxListeners + "|" + info.bitrate;
    }

    /**
     * Writes down each call of each protocol, labelled by protocol: L1 ShoutcastInfoHandler, L2 AudioInfoHandler,
     * L3 AudioServiceActivityHelper.TrackInfoListener, L4 BadHtmlListener, L5 AudioInfoResultListener,
     * L6 BadHtmlTask.BadHtmlListener, L7 TrackInfoTask.Listener, L8 BadHtmlTask.ResultListener, L9 TrackInfoCallback.
     */
    static class Recorder implements ShoutcastInfoHandler, AudioInfoHandler, AudioServiceActivityHelper.TrackInfoListener,
            BadHtmlListener, AudioInfoResultListener, BadHtmlTask.BadHtmlListener, TrackInfoTask.Listener,
            BadHtmlTask.ResultListener, TrackInfoCallback {
        /**
         * Each callback appends one line here; cancelled is what cancelled() reports to the tasks.
         */
        final List<String> heard = new ArrayList<>();
        boolean cancelled;

        public void onShoutcastInfo(ShoutcastInfo info, Throwable error) {
            // " error" is added only when the error is non-null and its message is non-empty.
            heard.add("L1 " + show(info) + (error != null && !error.getMessage().isEmpty() ? " error" : ""));
        }

        public void onAudioInfo(String artist, String album, String title, String year, Throwable error) {
            // Unlike L1, any non-null error is marked, whatever its message.
            heard.add("L2 " + artist + "|" + album + "|" + title + "|" + year + (error != null ? " error" : ""));
        }

        public boolean cancelled() {
            return cancelled;
        }

        public void onCancelled() {
            heard.add("L3 cancelled");
        }

        public void processUpdatedUrl(String url) {
            heard.add("L3 bad " + url);
        }

        public void processResult(String shoutcastString) {
            heard.add("L3 result " + shoutcastString);
        }

        public void onInfoReady(ShoutcastInfo info) {
            heard.add("L4 info " + show(info));
        }

        public void onBadHtml(String url) {
            heard.add("L4 bad " + url);
        }

        public void onAudioInfoResult(ShoutcastInfo info) {
            heard.add("L5 " + show(info));
        }

        public void onBadHtmlTaskComplete(String url) {
            heard.add("L6 " + url);
        }

        public void onTrackInfo(String title, String album, String artist, String year) {
            heard.add("L7 " + title + "|" + album + "|" + artist + "|" + year);
        }

        /**
         * This one-argument overload belongs to BadHtmlTask.ResultListener, so it is labelled L8,
         * not L1.
         */
        public void onShoutcastInfo(ShoutcastInfo info) {
            heard.add("L8 info " + show(info));
        }

        /**
         * The two-argument overload is L8; L4's onBadHtml takes the url alone, and the code is
         * printed after the url.
         */
        public void onBadHtml(String url, int code) {
            heard.add("L8 bad " + url + " " + code);
        }

        public void onTrackInfo(TrackInfo info) {
            // Prints artist, album and year but not the title, or "null" when no info arrives.
            heard.add("L9 " + (info == null ? "null" : info.artist + "|" + info.album + "|" + info.year));
        }
    }
}
