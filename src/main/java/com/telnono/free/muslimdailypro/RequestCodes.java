package com.telnono.free.muslimdailypro;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Two PendingIntents for equal intents with the same
 * code are one and the same, so each needs a code of its own to keep its own extras.
 */
final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
