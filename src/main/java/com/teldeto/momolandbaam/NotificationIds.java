package com.teldeto.momolandbaam;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new number on each call, so two intents that differ only
 * in their extras never share one PendingIntent.
 */
public class NotificationIds {
    // Seeded from the clock so that a restarted process does not hand out the codes of the
    // PendingIntents an earlier one left behind.
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    public static int next() {
        return lastId.incrementAndGet();
    }
}
