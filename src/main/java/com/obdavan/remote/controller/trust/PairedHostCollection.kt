package com.obdavan.remote.controller.trust

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Items has no default, so input lacking it fails to decode.
 */
@Serializable
data class PairedHostCollection(
    // Always written and expected when decoding, even though it has a default.
    @Required val schemaVersion: Int = 2,
    val items: List<PairedHost>
)
