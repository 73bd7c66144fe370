/*
 * Hands out increasing numbers, 1 first, from one shared atomic counter, so each call gets the
 * next value even across threads.
 */
package com.teldeto.momolandbaam;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new number on each call, so two intents that differ only
 * in their extras never share one PendingIntent.
 */
public class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
