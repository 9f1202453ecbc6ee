package app.remote.ui

import com.obdavan.remote.controller.trust.PairedHost

/** A paired host checked for public relay use, with the capabilities it is granted (the allowed ones only). */
data class PublicHostResult(
    val host: PairedHost,
    val grantedCapabilities: List<String>,
)
