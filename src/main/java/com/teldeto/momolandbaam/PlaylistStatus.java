/*
 * The load, save and expand states a playlist manager moves through, including failure and
 * cancellation; a manager's preferences keep the state by its name.
 */
package com.teldeto.momolandbaam;

/**
 * What a playlist manager is doing or last did with its playlist; stored in its preferences and
 * broadcast with its errors.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
