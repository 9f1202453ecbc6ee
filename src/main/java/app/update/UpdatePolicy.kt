package app.update

import java.time.Instant

/**
 * Decides from the Android entry of the release policy whether the installed version must, may or
 * need not be updated.
 */
class UpdatePolicy(
    private val platform: String = "android",
) {
    internal fun evaluate(policy: ReleasePolicy, installedVersion: String, now: Instant): UpdateInfo {
        val release = policy.platforms[platform] ?: return UpdateInfo.NONE
        val level = when {
            ReleasePolicyParser.compareVersions(installedVersion, release.currentVersion) >= 0 -> DismissLevel.NONE
            // Below the minimum security version the app must not be used until it is updated.
            ReleasePolicyParser.compareVersions(installedVersion, release.minimumSecurityVersion) < 0 -> DismissLevel.REQUIRED
            // The previous version stays supported only until previousSupportedUntil; anything
            // older than it is no longer supported at all.
            release.previousVersion != null &&
                ReleasePolicyParser.compareVersions(installedVersion, release.previousVersion) < 0 -> DismissLevel.REQUIRED
            release.previousSupportedUntil != null && !now.isBefore(release.previousSupportedUntil) -> DismissLevel.REQUIRED
            else -> DismissLevel.OPTIONAL
        }
        return if (level == DismissLevel.NONE) UpdateInfo.NONE else UpdateInfo(level, release.currentVersion, policy.updateUrl)
    }
}
