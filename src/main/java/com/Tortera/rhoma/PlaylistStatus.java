/*
 * The states a playlist manager moves through while loading, expanding and saving a playlist,
 * including how each step ends.
 */
package com.Tortera.rhoma;

/** A playlist manager's state, persisted by name in its preferences. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    STALE,
    FRESH,
    NOT_FOUND,
    SAVED,
    ERROR_SAVING
}
