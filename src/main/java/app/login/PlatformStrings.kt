/*
 * Gathers the login screens' text as ActionItem values, so UI code reads a named property instead
 * of a resource reference. Most entries wrap a numeric id in ResourceString, the camera and scan
 * entries wrap R.string references, and platformLabel chooses literal text or a resource for each
 * platform string.
 */
package app.login

import app.remote.ui.ActionItem
import app.remote.ui.LiteralText
import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R

object PlatformStrings {

    /**
     * These entries take numeric ids directly, so renaming or removing a string resource is not
     * caught by the compiler, as it would be for the R.string entries below.
     */
    val confirmation = ResourceString(2131690693)
    val confirmationIdPlaceholder = ResourceString(2131690692)
    val denyPlaceholder = ResourceString(2131690740)
    val done = ResourceString(2131690679)
    val iPhone = ResourceString(2131690685)
    val signInDevice = ResourceString(2131690684)
    val approve = ResourceString(2131690687)
    val desktopBusyError = ResourceString(2131690704)
    val confirmationHeading = ResourceString(2131690694)
    val confirmationDisclosure = ResourceString(2131690690)
    val deviceNameEmpty = ResourceString(2131690757)
    val authenticationFishDefiance = ResourceString(2131690698)
    val line2Before = ResourceString(2131690697)
    val deviceNameChanged = ResourceString(2131690696)
    val hostBindDenied = ResourceString(2131690741)
    val hostBindRetryExhausted = ResourceString(2131690677)
    val hostBindRetryExhaustedSnapshot = ResourceString(2131690676)
    val handLogin = ResourceString(2131690669)
    val failed = ResourceString(2131690671)
    val expired = ResourceString(2131690670)
    val taskControl = ResourceString(2131690672)
    val success = ResourceString(2131690678)
    val deviceName = ResourceString(2131690691)
    val line1 = ResourceString(2131690682)
    val field1 = ResourceString(2131690680)
    val field2 = ResourceString(2131690681)
    val desktop = ResourceString(2131690702)
    val fieldAppVersion = ResourceString(2131690663)
    val fieldDeviceName = ResourceString(2131690668)
    val fieldApiEndpoint = ResourceString(2131690665)
    val fieldOs = ResourceString(2131690664)
    val headingCurrentDevice = ResourceString(2131690662)
    val fieldIssuedAt = ResourceString(2131690667)
    val headingLoginConfig = ResourceString(2131690666)

    // The camera and scan screens (CameraPermissionScreenKt, the scan overlay).
    val requestTitle = ResourceString(R.string.login_camera_request_title)
    val requestBody = ResourceString(R.string.login_camera_request_body)
    val blockedTitle = ResourceString(R.string.login_camera_blocked_title)
    val blockedBody = ResourceString(R.string.login_camera_blocked_body)
    val allowCamera = ResourceString(R.string.login_camera_allow)
    val openSettings = ResourceString(R.string.settings)
    val cancel = ResourceString(R.string.alert_dialog_block_00d6)
    val close = ResourceString(R.string.action_close)
    val retry = ResourceString(R.string.app_bar_components_00e8)
    val instructions = ResourceString(R.string.login_scan_instructions)
    val pendingStatus = ResourceString(R.string.login_scan_pending)
    val busyMessage = ResourceString(R.string.login_scan_busy)
    /**
     * primaryAction is the same object as close, not a separate string.
     */
    val primaryAction = close
    val secondaryAction = ResourceString(R.string.login_scan_again)
    /**
     * qrInvalid takes a numeric id even though it sits among the R.string scan entries.
     */
    val qrInvalid = ResourceString(2131690758)
    val failedBody = ResourceString(R.string.login_failed_body)
    val hostBound = ResourceString(R.string.login_host_bound)
    val codeHint = ResourceString(R.string.login_code_hint)

    /**
     * Matching is exact and case-sensitive. "windows" gives the literal Windows, but "Windows" or
     * an empty string falls through to the generic resource string.
     */
    fun platformLabel(platform: String): ActionItem = when (platform) {
        "windows" -> LiteralText("Windows")
        "macos" -> LiteralText("Mac")
        "linux" -> LiteralText("Linux")
        else -> ResourceString(2131690683)
    }
}
