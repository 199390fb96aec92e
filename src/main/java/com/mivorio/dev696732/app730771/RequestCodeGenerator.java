/*
 * Keeps one counter for the whole process: the first code handed out is 1001 and each call adds
 * one atomically, so threads calling at once get different codes.
 */
package com.mivorio.dev696732.app730771;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents for the same
 * component are not merged by the system.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}
