/*
 * Holds an amount in minor currency units and formats it for a locale, using the currency's own
 * decimal places.
 */
package app.remote.ui

import android.content.Context
import androidx.compose.runtime.Composable
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

internal data class MoneyAmount(
    val amountMinor: Long,
    val currencyCode: String,
    val compact: Boolean,
) : LabelProvider {
    init {
        // Construction fails at once on an unknown currency code, since Currency.getInstance
        // throws for it.
        Currency.getInstance(currencyCode)
    }

    /**
     * The minor amount is scaled by the currency's default fraction digits, so 12345 in a
     * two-digit currency is 123.45. Compact only sets the minimum fraction digits to 0.
     */
    fun formatForLocale(locale: Locale): String =
        NumberFormat.getCurrencyInstance(locale).apply {
            currency = Currency.getInstance(currencyCode)
            if (compact) minimumFractionDigits = 0
        }.format(BigDecimal.valueOf(amountMinor, Currency.getInstance(currencyCode).defaultFractionDigits.coerceAtLeast(0)))

    @Composable
    override fun labelAt(i: Int): String = resolveStringComposable(this)

    override fun labelFor(context: Context): String = resolveString(this, context)

    override fun hashCode(): Int =
        (currencyCode.hashCode() * 31 + amountMinor.hashCode()) * 31 + compact.hashCode()

    override fun toString(): String =
        "Money(currencyCode=$currencyCode, amountMinor=$amountMinor, compact=$compact)"
}
