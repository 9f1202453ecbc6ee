package app.session

/**
 * One stats report entry: its type plus raw member values, which may be null.
 */
data class KernelReceiverStat(val type: String, val members: Map<String, Any?>)
