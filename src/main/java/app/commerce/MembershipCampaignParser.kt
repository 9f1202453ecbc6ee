/*
 * Turns a JSON membership campaign response into a MembershipCampaign, or null when the campaign
 * field is JSON null. parse checks exact key sets, reads fields through parseString, parseLong and
 * parseInstant, and then applies range and consistency rules. Every rejection goes through fail,
 * which throws InvalidReferralCodeException with one fixed message.
 */
package app.commerce

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

internal object MembershipCampaignParser {
    fun parse(body: String): MembershipCampaign? {
        // The length is counted in UTF-16 chars, before any parsing happens.
        if (body.length > 16_384) fail()
        val root = runCatching {
            Json.parseToJsonElement(body)
        }.getOrNull() as? JsonObject ?: fail()
        // The key sets must match exactly, so an extra or missing key fails.
        if (root.keys != setOf("schemaVersion", "campaign") ||
            parseLong(root, "schemaVersion") != 1L
        ) {
            fail()
        }
        val value = root["campaign"]
        if (value is JsonNull) return null
        val campaign = value as? JsonObject ?: fail()
        if (campaign.keys != setOf(
                "id",
                "tier",
                "billing",
                "priceMinor",
                "renewalPriceMinor",
                "startsAt",
                "endsAt",
                "providers"
            )
        ) {
            fail()
        }
        val id = parseString(campaign, "id")
        val priceMinor = parseLong(campaign, "priceMinor")
        val renewalPriceMinor = parseLong(campaign, "renewalPriceMinor")
        val startsAt = parseInstant(parseString(campaign, "startsAt"))
        val endsAt = parseInstant(parseString(campaign, "endsAt"))
        val providersValue = campaign["providers"] as? JsonArray ?: fail()
        // Each provider must be a JSON string, so numbers, nulls or nested values fail.
        val providers = providersValue.map { value ->
            (value as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull ?: fail()
        }
        if (!MembershipCampaign.ID_PATTERN.matches(id)) fail()
        if (parseString(campaign, "tier") != "pro") fail()
        if (parseString(campaign, "billing") != "annual") fail()
        // Prices are minor units from 1 to 1,000,000, and the first price must be strictly lower.
        // For example, 4900 against 9900 passes, while equal prices fail.
        if (priceMinor !in 1..1_000_000L) fail()
        if (renewalPriceMinor !in 1..1_000_000L) fail()
        if (priceMinor >= renewalPriceMinor) fail()
        if (!endsAt.isAfter(startsAt)) fail()
        // A window of exactly 92 days passes, while 92 days and one second fails.
        if (Duration.between(startsAt, endsAt) >
            Duration.ofDays(92)
        ) {
            fail()
        }
        // There must be between one and PROVIDER_IDS.size entries, with no duplicates, and each
        // entry must be found in PROVIDER_IDS.
        if (providers.size !in 1..MembershipCampaign.PROVIDER_IDS.size ||
            providers.distinct().size != providers.size ||
            !MembershipCampaign.PROVIDER_IDS.containsAll(providers)
        ) {
            fail()
        }
        return MembershipCampaign(id, priceMinor, renewalPriceMinor, startsAt, endsAt, ArrayList(providers))
    }

    fun parseInstant(value: String): Instant {
        if (!MembershipCampaign.TIMESTAMP_PATTERN.matches(value)) fail()
        // A value that matches TIMESTAMP_PATTERN must also parse and format back to identical
        // text, so only the canonical spelling is accepted.
        val instant = runCatching { Instant.parse(value) }.getOrNull() ?: fail()
        if (MembershipCampaign.TIMESTAMP_FORMATTER.format(instant) != value) fail()
        return instant
    }

    fun parseLong(value: JsonObject, name: String): Long {
        val primitive = value[name] as? JsonPrimitive ?: fail()
        // JsonNull is a non-string primitive, so it is rejected explicitly. longOrNull then
        // rejects fractions such as 1.5 and out-of-range numbers.
        return if (primitive.isString || primitive is JsonNull) {
            fail()
        } else {
            primitive.longOrNull
        } ?: fail()
    }

    fun parseString(value: JsonObject, name: String): String {
        val primitive = value[name] as? JsonPrimitive ?: fail()
        return if (!primitive.isString || primitive is JsonNull) {
            fail()
        } else {
            primitive.contentOrNull
        } ?: fail()
    }

    fun fail(): Nothing =
        throw InvalidReferralCodeException("invalid-membership-campaign-response")
}
