/*
 * Parses a remote JSON promo banner into MembershipPromoCopy and rejects anything that breaks its
 * strict shape. The root must hold exactly a schema version of 1, a revision and a banner object
 * whose keys look like language tags. Each supported language either falls back to built-in copy
 * when absent or must pass exact-key, safety and length checks. Every violation ends in fail, so
 * callers get either a fully valid copy or an exception.
 */
package app.commerce

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

fun parsePromoBanner(text: String): MembershipPromoCopy {
    // Oversized input is rejected before parsing.
    if (text.length > 16384) fail()
    val root = requireNotNull((runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject)) { fail() }
    // Extra or missing root keys both fail.
    if (root.keys != setOf("schemaVersion", "revision", "banner")) fail()
    if (root.getLongField("schemaVersion") != 1L) fail()
    // Revision must stay within the range of exactly representable integers (2^53).
    val revision = root.getLongField("revision").takeIf { it >= 1L && it < 9007199254740992L } ?: fail()
    val banner = requireNotNull((root["banner"] as? JsonObject)) { fail() }
    // Every key, not just the supported ones, must look like a language tag such as two or three
    // letters plus up to two subtags.
    if (banner.keys.any { !Regex("""^[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8}){0,2}$""").matches(it) }) fail()
    return MembershipPromoCopy(
        revision = revision,
        zhHans = banner.parseLocalizedBanner(PromoLanguage.ZH_HANS, MembershipPromoCopy.PROMO_ZH_HANS),
        en = banner.parseLocalizedBanner(PromoLanguage.EN, MembershipPromoCopy.PROMO_EN),
    )
}

private fun JsonObject.parseLocalizedBanner(
    language: PromoLanguage,
    fallback: MembershipPromoLanguageCopy,
): MembershipPromoLanguageCopy {
    // An absent language uses the built-in copy; a present but malformed one fails the whole
    // banner.
    val value = this[language.key] ?: return fallback
    val copy = requireNotNull((value as? JsonObject)) { fail() }
    if (copy.keys != setOf("headline", "fallbackHeadline", "action")) fail()
    val result = MembershipPromoLanguageCopy(
        headline = copy.getStringField("headline"),
        fallbackHeadline = copy.getStringField("fallbackHeadline"),
        action = copy.getStringField("action"),
    )
    // Placeholders are removed for the length check but replaced with "0" for the safety check, so
    // their own characters are not judged as text.
    val headline = MembershipPromoCopy.placeholders.fold(result.headline) { value, placeholder -> value.replace(placeholder, "") }
    val safeHeadline = MembershipPromoCopy.placeholders.fold(result.headline) { value, placeholder -> value.replace(placeholder, "0") }
    if (
        !safeHeadline.isSafeText() ||
        !result.fallbackHeadline.isSafeText() ||
        !result.action.isSafeText() ||
        headline.codePointCount(0, headline.length) > language.headlineLimit ||
        result.fallbackHeadline.codePointCount(0, result.fallbackHeadline.length) > language.headlineLimit ||
        result.action.codePointCount(0, result.action.length) > language.actionLimit
    ) {
        fail()
    }
    return result
}

/**
 * Quoted numbers are rejected, and longOrNull gives null for fractions, so both fail.
 */
private fun JsonObject.getLongField(name: String): Long =
    (this[name] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: fail()

private fun JsonObject.getStringField(name: String): String =
    (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: fail()

/**
 * Text must be non-blank with no surrounding whitespace, no link match, no braces or angle
 * brackets (full-width ones included) and no control characters.
 */
private fun String.isSafeText(): Boolean =
    isNotBlank() && this == trim() &&
        !MembershipPromoCopy.LINK_PATTERN.containsMatchIn(this) &&
        none { it in "{}<>＜＞" } &&
        codePoints().noneMatch { it < 0x20 || it == 0x7f }

/**
 * Every validation failure throws the same exception with one fixed message.
 */
private fun fail(): Nothing = throw InvalidReferralCodeException("invalid-membership-promo-response")
