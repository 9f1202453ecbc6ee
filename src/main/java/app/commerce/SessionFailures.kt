package app.commerce

import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R

/**
 * InvalidReferralCodeException codes that mean the account session behind a purchase has ended (the codes that
 * MobileCommercePresentation.fromError shows as a sign-in or deleted-account text).
 */
val SESSION_FAILURE_CODES: Set<String> =
    setOf("commerce-auth-required", "commerce-session-ended", "invalid-commerce-token", "commerce-account-deleted")

/** The text a purchase shows when its session ended: the deleted-account text, else "sign in again". */
fun sessionFailureText(code: String?): ResourceString =
    ResourceString(if (code == "commerce-account-deleted") R.string.mobile_commerce_error_deleted else R.string.mobile_commerce_error_auth)
