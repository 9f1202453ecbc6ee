/*
 * Per-platform versions built by ReleasePolicyParser; the previous-version fields are null when
 * missing or invalid.
 */
package app.update

import java.time.Instant

internal data class ReleasePlatformPolicy(
    val currentVersion: String,
    val previousVersion: String?,
    val previousSupportedUntil: Instant?,
    val minimumSecurityVersion: String,
)
