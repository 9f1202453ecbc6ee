/*
 * Turns a JSON release-policy document into a ReleasePolicy and checks update URLs. parsePolicy
 * reads the platforms object, keeps only the entries whose versions pass isValidVersion, and
 * returns null for malformed JSON or when no platform is left. The update URL goes through
 * resolveDownloadUrl, which StoreLauncher also calls. compareVersions orders version strings by
 * their first three numeric parts.
 */
package app.update

import app.remote.ui.ResourceString
import java.net.URI
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

internal object ReleasePolicyParser {
    /**
     * Returns -1, 0 or 1 from the first differing part among the first three, each read as a Long;
     * for example, parts 2,1,0 against 2,3,0 give -1. Fewer than three parts, or a non-numeric
     * part, throws instead of returning.
     */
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
            val root = parser.parseToJsonElement(json).jsonObject
            val platforms = (root["platforms"] as? JsonObject)
                ?.entries
                ?.mapNotNull { (key, value) ->
                    (value as? JsonObject)?.let { platform ->
                        val currentVersion = platform.getStringField("currentVersion")
                        val minimumSecurityVersion = platform.getStringField("minimumSecurityVersion")
                        // A platform that is missing either required version is dropped rather
                        // than failing the whole document.
                        if (!currentVersion.isValidVersion() || !minimumSecurityVersion.isValidVersion()) {
                            return@mapNotNull null
                        }
                        key to ReleasePlatformPolicy(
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
            // An empty or absent platforms object yields null, so no policy is ever returned
            // without platforms.
            if (platforms.isEmpty()) {
                null
            } else {
                ReleasePolicy(
                    updateUrl = resolveDownloadUrl(root.getStringField("updateUrl")),
                    platforms = platforms,
                )
            }
        } catch (_: Exception) {
            // Malformed JSON, or a root that is not an object, ends up here as null.
            null
        }
    }

    fun resolveDownloadUrl(url: String?): String {
        if (url != null) {
            try {
                val uri = URI(url)
                val host = uri.host?.lowercase()
                // The URL is accepted only for https with no user info and a host equal to the
                // vendor domain or one of its subdomains; for example, an http URL or one carrying
                // user@ falls through to the default.
                if (uri.scheme == "https" && uri.userInfo == null && host != null &&
                    (host == "vendor.example" || host.endsWith(".vendor.example"))
                ) {
                    return url
                }
            } catch (_: Exception) {
            }
        }
        // Fallback for a null, unparsable or rejected URL.
        return "https://vendor.example/download/"
    }

    private fun JsonObject.getStringField(key: String): String? {
        // Only JSON string values count; a missing key, a number or a boolean under the key gives
        // null.
        return (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.let { if (it is JsonNull) null else it.content }
    }

    private fun String?.isValidVersion(): Boolean = this != null && empty.matches(this)

    private val empty = Regex("")
    private val parser = Json { ignoreUnknownKeys = true }
    val primaryNotice = ResourceString(2131690803)
    val secondaryNotice = ResourceString(2131690802)
}
