/*
 * Turns a matching build tag into a display label that pairs the captured build number with a
 * short hash-based support code.
 */
package app.remote.ui

import java.security.MessageDigest

val buildTagRegex = Regex("^codow-[a-z0-9-]{1,100}-([0-9]{8}\\.[1-9][0-9]*)$")

// First four bytes of the SHA-256 digest, as lowercase hex.
fun supportCode(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    val builder = StringBuilder(8)
    for (i in 0 until 4) {
        val b = digest[i].toInt()
        // Masking with 0xff undoes sign extension, so byte -1 gives indices 15 and 15, that is
        // "ff".
        builder.append("0123456789abcdef"[(b and 0xff) ushr 4])
        builder.append("0123456789abcdef"[b and 0xf])
    }
    return builder.toString()
}

fun safeBuildLabel(value: String): String? {
    // Group 1 is the digits-dot-number tail, such as 12345678.3; a tag without the codow- prefix
    // yields null.
    val build = buildTagRegex.matchEntire(value)?.groupValues?.get(1)
    if (build != null) {
        return "\u6784\u5efa $build \u00b7 \u652f\u6301\u7801 ${supportCode(value)}"
    }
    return null
}
