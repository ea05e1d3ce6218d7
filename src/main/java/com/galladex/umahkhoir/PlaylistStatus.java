/*
 * Covers loading, expanding and saving, each with error and cancel outcomes, plus freshness
 * states.
 */
package com.galladex.umahkhoir;

/**
 * Where the playlist manager stands with its playlist; the manager stores it by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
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
