/*
 * Maps account limit error codes to localized messages and extracts a whole-number limit from 1 to
 * 1000 out of JSON or numeric values. limitErrorResponse relies on parseLimit and substitutes
 * per-code defaults when no valid limit is available.
 */
package app.account

import app.remote.ui.ResourceString
import com.obdavan.remote.controller.R
import java.math.BigDecimal
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

object LimitParser {
    private const val MIN = 1
    private const val MAX = 1000
    private val numberPattern = Regex("^-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?$")

    fun isLimitErrorCode(code: String): Boolean = code == "account-host-limit-reached" ||
            code == "account-mobile-device-limit-reached" ||
            code == "account-device-directory-account-full"

    fun limitErrorResponse(code: String, limitElement: Int?): ResourceString {
        val limit = parseLimit(limitElement)
        // An unusable limit falls back to 600 for hosts or 200 for mobile devices; the
        // directory-full code and any other code get a message without arguments.
        return when (code) {
            "account-host-limit-reached" -> ResourceString(R.string.account_limit_host, listOf(limit ?: 600))
            "account-mobile-device-limit-reached" -> ResourceString(R.string.account_limit_mobile, listOf(limit ?: 200))
            else -> ResourceString(R.string.account_limit_full)
        }
    }

    fun parseLimit(value: Any?): Int? = when (value) {
        null, is JsonNull -> null
        is JsonPrimitive -> value.takeIf { !it.isString }
            ?.content
            ?.takeIf(numberPattern::matches)
            ?.let { runCatching { BigDecimal(it) }.getOrNull() }
            ?.takeIf { number ->
                number.signum() == 0 || number.stripTrailingZeros().scale() <= 0
            }
            ?.takeIf { it in MIN.toBigDecimal()..MAX.toBigDecimal() }
            ?.toInt()

        is Int -> value.toLong().toLimitOrNull()
        is Long -> value.toLimitOrNull()
        is Short -> value.toLong().toLimitOrNull()
        is Byte -> value.toLong().toLimitOrNull()
        is Double -> value.toLimitOrNull()
        is Float -> value.toDouble().toLimitOrNull()
        else -> null
    }

    private fun Long.toLimitOrNull(): Int? = takeIf { it in MIN..MAX }?.toInt()

    /**
     * NaN, infinities and fractions are rejected, so 1000.0 gives 1000, but 12.5 and 0.0 give
     * null.
     */
    private fun Double.toLimitOrNull(): Int? = takeIf {
        !it.isNaN() && !it.isInfinite() && it % 1.0 == 0.0 && it in MIN.toDouble()..MAX.toDouble()
    }?.toInt()
}
