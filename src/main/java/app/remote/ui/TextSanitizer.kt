/*
 * Holds a default login target and a text normaliser that caps length and returns null for blank
 * text.
 */
package app.remote.ui

object TextSanitizer {
    val DEFAULT_ACCOUNT = LoginDeviceTarget("", "", "account", false)

    fun sanitizeText(maxLength: Int, value: String): String? {
        val sanitized = value.map {
                if (it.code < 0x20 || it.code == 0x7F) ' ' else it
            }.joinToString("").trim().replace(Regex("\\s+"), " ").take(maxLength).trim()
        return sanitized.takeIf { it.isNotBlank() }
    }
}
