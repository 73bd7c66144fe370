/*
 * One constant, STREAM, which is also what PodcastPreferences falls back to when nothing is
 * stored.
 */
package com.teldeto.momolandbaam;

/**
 * How podcast episodes are played; PodcastPreferences holds the user's choice.
 */
public enum StreamType {
    STREAM
}
