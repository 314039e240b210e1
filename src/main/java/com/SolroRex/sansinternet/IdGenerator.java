/*
 * Hands out increasing ints starting at 1; the atomic counter keeps concurrent callers' values
 * distinct.
 */
package com.SolroRex.sansinternet;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-unique request codes for PendingIntents. */
public class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
