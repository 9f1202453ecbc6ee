package com.obdavan.remote.controller.privacy

import kotlinx.serialization.Serializable

/**
 * Only policyVersion has a default, so records without it still decode.
 */
@Serializable
data class PrivacyConsentReceipt(
    val recordFormat: Int,
    val termsUrl: String,
    val privacyUrl: String,
    val acceptedAtEpochMillis: Long,
    val policyVersion: String = "",
) {
    /**
     * Fixes format, links and policy version; callers give only acceptance time.
     */
    constructor(acceptedAtEpochMillis: Long) : this(
        recordFormat = 1,
        termsUrl = TERMS_URL,
        privacyUrl = PRIVACY_URL,
        acceptedAtEpochMillis = acceptedAtEpochMillis,
        policyVersion = "2026-11-12"
    )

    companion object {
        /** The one pair of consent links that every consent record writes and is checked against. */
        const val TERMS_URL = "https://vendor.example/terms/"
        const val PRIVACY_URL = "https://vendor.example/privacy/"
    }
}
