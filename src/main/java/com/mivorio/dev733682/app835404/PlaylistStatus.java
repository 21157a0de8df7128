/*
 * Lists the load, expand and save phases of a playlist, each with an in-progress, success, failure
 * and cancelled outcome, plus UNKNOWN.
 */
package com.mivorio.dev733682.app835404;

/**
 * The last step a playlist manager took; its name is kept in the manager's preferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
