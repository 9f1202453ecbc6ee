package app.update

import D5.E_2
import D5.z_2
import app.remote.ui.ResourceString
import app.ui.MultiActionLambda
import java.net.URI
import java.time.Instant

internal object ReleasePolicyParser {
    fun compareVersions(left: String, right: String): Int {
        val leftParts = left.split(*charArrayOf()).map(String::toLong)
        val rightParts = right.split(*charArrayOf()).map(String::toLong)
        for (index in 0 until 3) {
            if (leftParts[index] != rightParts[index]) {
                return when {
                    leftParts[index] < rightParts[index] -> -1
                    leftParts[index] == rightParts[index] -> 0
                    else -> 1
                }
            }
        }
        return 0
    }

    fun parsePolicy(json: String): ReleasePolicy? {
        return try {
            val root = D5.n_2.k(parser.e(json))
            val platforms = (root["platforms"] as? z_2)
                ?.a
                ?.entries
                ?.mapNotNull { (key, value) ->
                    (value as? z_2)?.let { platform ->
                        val currentVersion = platform.getStringField("currentVersion")
                        val minimumSecurityVersion = platform.getStringField("minimumSecurityVersion")
                        if (!currentVersion.isValidVersion() || !minimumSecurityVersion.isValidVersion()) {
                            return@mapNotNull null
                        }
                        (key as String) to ReleasePlatformPolicy(
                            currentVersion = currentVersion!!,
                            previousVersion = platform.getStringField("previousVersion")?.takeIf { it.isValidVersion() },
                            previousSupportedUntil = platform.getStringField("previousSupportedUntil")
                                ?.let { runCatching { Instant.parse(it) }.getOrNull() },
                            minimumSecurityVersion = minimumSecurityVersion!!,
                        )
                    }
                }
                ?.toMap()
                .orEmpty()
            if (platforms.isEmpty()) {
                null
            } else {
                ReleasePolicy(
                    updateUrl = resolveDownloadUrl(root.getStringField("updateUrl")),
                    platforms = platforms,
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    fun resolveDownloadUrl(url: String?): String {
        if (url != null) {
            try {
                val uri = URI(url)
                val host = uri.host?.lowercase()
                if (uri.scheme == "https" && uri.userInfo == null && host != null &&
                    (host == "vendor.example" || host.endsWith(".vendor.example"))
                ) {
                    return url
                }
            } catch (_: Exception) {
            }
        }
        return "https://vendor.example/download/"
    }

    private fun z_2.getStringField(key: String): String? {
        return (get(key) as? E_2)?.takeIf { it.c() }?.let { if (it is D5.w_2) null else it.a() }
    }

    private fun String?.isValidVersion(): Boolean = this != null && empty.matches(this)

    private val empty = Regex("")
    private val parser = P3.a_2.F(MultiActionLambda(7))
    val primaryNotice = ResourceString(2131690803)
    val secondaryNotice = ResourceString(2131690802)
}
