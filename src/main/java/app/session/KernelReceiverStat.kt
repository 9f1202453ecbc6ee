/*
 * Pairs a type string with a map of named member values, exposed as plain Java fields.
 */
package app.session

data class KernelReceiverStat(@JvmField val type: String, @JvmField val members: Map<String, Any?>)
