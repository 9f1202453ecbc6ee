/*
 * Holds a paired host together with a list of requested capability names, compared by value.
 */
package app.remote.ui

import com.obdavan.remote.controller.trust.PairedHost

data class PublicConnectionAuthorization(
    val pairedHost: PairedHost,
    val requestedCapabilities: List<String>,
)
