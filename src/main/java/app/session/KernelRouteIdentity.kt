/*
 * Holds nullable physical and system handles plus a system transport label.
 */
package app.session

data class KernelRouteIdentity(
    val physicalHandle: Long?,
    val systemHandle: Long?,
    val systemTransport: String?,
)
