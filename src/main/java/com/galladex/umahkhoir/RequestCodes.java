/*
 * Atomic counter that hands out 1001, 1002 and so on, distinct even across threads, within one
 * process run.
 */
package com.galladex.umahkhoir;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, so that each PendingIntent stays apart.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
