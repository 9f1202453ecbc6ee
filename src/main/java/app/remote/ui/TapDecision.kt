package app.remote.ui

/**
 * What a tap on a listed host's "连接" does (ConnectionGate; the order is the gate's branch order): open it, refresh
 * the list and then decide, refuse it as offline (a refresh under 2 s old found no route to it), or ignore it while
 * an earlier tap is pending or the host is busy.
 */
enum class TapDecision { OPEN, REFRESH_THEN_DECIDE, BLOCK_OFFLINE, IGNORE }
