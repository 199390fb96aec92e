/*
 * Names the stages a playlist passes through as it is loaded, expanded and saved, with each
 * stage's outcomes.
 */
package com.mivorio.dev696732.app730771;

/**
 * Where a playlist manager stands with its list; the managers keep it in shared preferences.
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
