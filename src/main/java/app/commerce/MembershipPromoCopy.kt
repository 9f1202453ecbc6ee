/*
 * Holds revisioned promo copy in two languages and turns it into display lines. Placeholders are
 * filled from optional price values, and any result with control or bidi-override characters,
 * link-like text, or too many code points is refused.
 */
package app.commerce

data class MembershipPromoCopy internal constructor(
    val revision: Long,
    internal val zhHans: MembershipPromoLanguageCopy,
    internal val en: MembershipPromoLanguageCopy,
) {
    internal fun resolve(language: PromoLanguage, values: MembershipPromoValues?): MembershipPromoLines? {
        val copy = when (language) { PromoLanguage.ZH_HANS -> zhHans; PromoLanguage.EN -> en }
        // Without values the fallback headline is used as is; with values, e.g. savePercent 20
        // turns "save {savePercent}%" into "save 20%".
        val text = values?.let { copy.headline.replace("{savePercent}", it.savePercent.toString()).replace("{yearlyPrice}", it.yearlyPrice).replace("{monthlyEquivalent}", it.monthlyEquivalent) } ?: copy.fallbackHeadline
        // Code points are counted rather than chars, so a surrogate pair counts once toward
        // maxCodePoints.
        if (text.hasUnsafeText() || text.codePointCount(0, text.length) > language.maxCodePoints) return null
        return MembershipPromoLines(
            headline = text,
            headlineCarriesSaving = values != null && copy.headline.contains("{savePercent}"),
            action = copy.action,
        )
    }

    companion object {
        val placeholders = listOf("{savePercent}", "{yearlyPrice}", "{monthlyEquivalent}")
        internal val PROMO_ZH_HANS = MembershipPromoLanguageCopy("专业版年付立省{savePercent}%", "升级专业版，解锁更多电脑和终端", "马上开通")
        internal val PROMO_EN = MembershipPromoLanguageCopy("Pro yearly: save {savePercent}%", "Upgrade to Pro", "Get Pro")
        @JvmField
        val DEFAULT = MembershipPromoCopy(1L, PROMO_ZH_HANS, PROMO_EN)
        val LINK_PATTERN = Regex("(?i)([a-z][a-z0-9+.-]*://|www\\.|\\b[a-z0-9-]+\\.(com|cn|net|org|io|app|ai|co|me|top|xyz|info|link|cc|tv)\\b)")
    }
}

/**
 * The range 0x202A..0x202E covers the Unicode bidi embedding and override characters.
 */
private fun String.hasUnsafeText(): Boolean = any { it.isISOControl() || it.code in 0x202A..0x202E } || MembershipPromoCopy.LINK_PATTERN.containsMatchIn(this)
