/*
 * Implements ServiceStateListener and i_2 around an optional query string, with kind recording the
 * constructor used: 0 for none, 1 for a query, 2 for a query with params.
 */
package app.remote.ui

import service.ServiceEvent
import service.ServiceStateListener

public class ServiceQuery public constructor(
    override var query: String?,
    // Tells which constructor created this instance.
    public val kind: Int,
) : ServiceStateListener, org.bouncycastle.crypto.i_2 {
    public constructor() : this(null, 0)
    public constructor(query: String) : this(query, 1)
    /**
     * Rejects params that are j_2 instances with IllegalArgumentException; null and other g_2
     * values pass.
     */
    public constructor(query: String?, params: org.bouncycastle.crypto.g_2?) : this(query, 2) {
        if ((params as Any?) is org.bouncycastle.crypto.j_2) {
            throw IllegalArgumentException("params should not be CryptoServicePurpose")
        }
    }

    /**
     * Both branches return query, so kind has no effect on the name.
     */
    override fun getServiceName(): String? {
        return when (kind) {
            2 -> this.query
            else -> this.query
        }
    }

    override fun onReceive(event: ServiceEvent) {
        // Nothing to do for this event.
    }
}
