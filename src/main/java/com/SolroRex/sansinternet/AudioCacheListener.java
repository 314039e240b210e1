package com.SolroRex.sansinternet;

/** Implemented by AudioCacheService; StatusListener hears each status change of the cache index. */
public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
