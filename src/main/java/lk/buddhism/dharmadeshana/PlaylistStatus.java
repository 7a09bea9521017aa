package lk.buddhism.dharmadeshana;

/** The state of a playlist manager's last request; stored and broadcast by name. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
