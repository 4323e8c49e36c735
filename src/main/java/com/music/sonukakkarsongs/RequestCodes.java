/*
 * Issues increasing request codes: getAndIncrement returns the current value and adds one
 * atomically, so concurrent callers never share a code, and the first code is 1000.
 */
package com.music.sonukakkarsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a different one on every call in the process.
 */
final class RequestCodes {

    /**
     * Starts above the fixed request codes the activities use (1 to 3 and 50).
     */
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return counter.getAndIncrement();
    }
}
