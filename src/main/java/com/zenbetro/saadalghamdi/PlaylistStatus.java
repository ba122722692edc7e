package com.zenbetro.saadalghamdi;

/**
 * What the PlaylistManager is doing or last did, as readStatus gives it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    // Loaded, and no older than the allowed age:
    FRESH,
    // Found, but older than the allowed age:
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
