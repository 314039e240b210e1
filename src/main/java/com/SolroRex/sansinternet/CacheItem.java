package com.SolroRex.sansinternet;

/** One entry of the audio cache index: the state of a track's url and its stored copy. */
public class CacheItem {
    public CacheState state = CacheState.NONE;
    /** A downloaded copy is kept. */
    public boolean retained;
    /** The stored file name inside the cache directory. */
    public String fileName;
    /** The value stored by setSize (a resume position). */
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }
}
