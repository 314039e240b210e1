package com.SolroRex.sansinternet;

/** Holds the track info listener protocol that asks whether its request is still wanted. */
public class AudioServiceActivityHelper {
    /**
     * Asked {@link #cancelled()} before a result is delivered; a cancelled request hears only
     * {@link #onCancelled()}. A stream page without data gives {@link #processUpdatedUrl(String)},
     * anything else {@link #processResult(String)} with the raw stream info, or null when there is none.
     */
    public interface TrackInfoListener {
        boolean cancelled();

        void onCancelled();

        void processUpdatedUrl(String url);

        void processResult(String shoutcastString);
    }
}
