/*
 * Names every stage and outcome of loading, expanding or saving a playlist, including failures and
 * cancellations.
 */
package com.fenvavio.AbdullahAlFarwan;

/** The statuses that the playlist manager persists while it loads, expands and saves. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
