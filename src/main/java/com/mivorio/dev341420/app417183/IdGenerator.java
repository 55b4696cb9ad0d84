package com.mivorio.dev341420.app417183;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so that no two PendingIntents of the app share one.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
