/*
 * Describes a serializable record of first-launch acceptance: the policy version, the terms and
 * privacy links, the acceptance time and the app build.
 */
package com.obdavan.remote.controller.compliance

import com.obdavan.remote.controller.privacy.PrivacyConsentReceipt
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
     * Sets recordFormat to 1 and takes both links from PrivacyConsentReceipt, so callers pass only
     * the time, the policy version and the build.
     */
    constructor(
        acceptedAtEpochMillis: Long,
        policyVersion: String,
        appVersionCode: Long,
    ) : this(
        recordFormat = 1,
        policyVersion = policyVersion,
        termsUrl = PrivacyConsentReceipt.TERMS_URL,
        privacyUrl = PrivacyConsentReceipt.PRIVACY_URL,
        acceptedAtEpochMillis = acceptedAtEpochMillis,
        appVersionCode = appVersionCode,
    )
}
