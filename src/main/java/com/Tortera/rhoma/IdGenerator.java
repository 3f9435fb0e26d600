/*
 * A process-wide atomic counter: next() returns 1, 2, 3 and so on, each value to one caller only,
 * restarting at 1 in a new process.
 */
package com.Tortera.rhoma;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes, so that no two PendingIntents of the app replace each other. */
public final class IdGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    /** A code not given before in this process. */
    public static int next() {
        return last.incrementAndGet();
    }
}
