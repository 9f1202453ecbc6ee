package app.session

/**
 * Process-wide holder of the current session tunables. It starts out with the default
 * profile.
 */
object ActiveMode {
    /**
     * Volatile, so every thread reads the latest assigned profile.
     */
    @Volatile
    var current: SessionTunables = SessionTunables.DEFAULT
}
