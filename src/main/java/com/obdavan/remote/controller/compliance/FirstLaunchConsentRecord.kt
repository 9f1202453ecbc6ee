package com.obdavan.remote.controller.compliance

import kotlinx.serialization.Serializable

@Serializable
data class FirstLaunchConsentRecord(
    val recordFormat: Int,
    val policyVersion: String,
    val termsUrl: String,
    val privacyUrl: String,
    val acceptedAtEpochMillis: Long,
    val appVersionCode: Long,
) {
    /**
     * Fills in recordFormat 1 and the fixed terms and privacy URLs, so callers supply only
     * acceptance time, policy version and app version.
     */
    constructor(
        acceptedAtEpochMillis: Long,
        policyVersion: String,
        appVersionCode: Long,
    ) : this(
        recordFormat = 1,
        policyVersion = policyVersion,
        termsUrl = "https://app.example/terms/",
        privacyUrl = "https://app.example/privacy/",
        acceptedAtEpochMillis = acceptedAtEpochMillis,
        appVersionCode = appVersionCode,
    )
}
