/*
 * Opens a page where the app can be updated by trying several VIEW intents in order until one
 * starts. It looks up which package installed the app, then builds a market details URI for this
 * package and a download URL checked by ReleasePolicyParser.resolveDownloadUrl. If every intent
 * fails it returns without error.
 */
package app.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

internal object StoreLauncher {
    /**
     * When the installer is in this set, the first attempt pins the market URI to the installer's
     * own package.
     */
    private val trustedInstallers = setOf(
        "com.android.vending",
        "",
        "com.heytap.market",
        "com.oppo.market",
        "",
        "",
        "com.hihonor.appmarket",
        "com.tencent.android.qqdownloader",
    )

    fun openStorePage(context: Context, url: String?) {
        val packageName = context.packageName
        // Any lookup failure leaves installer null, which puts the download page first.
        val installer = try {
            val packageManager = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(context.packageName)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            null
        } catch (_: RuntimeException) {
            null
        }

        val marketUri = "market://details?id=$packageName"
        val downloadPage: Pair<String, String?> = ReleasePolicyParser.resolveDownloadUrl(url) to null
        // Prefer the installing store when it is a known one; otherwise start with the download page.
        val storeIntents = if (installer != null && trustedInstallers.contains(installer)) {
            // Order: the pinned market, then any market handler, then the download page.
            listOf(marketUri to installer, marketUri to null, downloadPage)
        } else {
            listOf(downloadPage, marketUri to null)
        }

        for ((uriText, packageOverride) in storeIntents) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriText)).apply {
                packageOverride?.let { setPackage(it) }
                // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an
                // activity.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            // A missing handler or a refused launch moves on to the next candidate, and the first
            // success returns.
            try {
                context.startActivity(intent)
                return
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
    }
}
