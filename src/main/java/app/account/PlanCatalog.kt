/*
 * Holds the account-plan constants and the strict parsers and formatters built on them. Server
 * JSON enters through parseSubscription, which uses schemaVersion to pick a key set and FPS rules
 * and passes the plan object to parsePlan and parseQualityLimits. A raw price-catalog string
 * enters through parseCatalog instead. Both paths go down to parseLong, parseRangedInt,
 * parseBoolean and parseString and reject any deviation through throwInvalidPlan. findProOffer,
 * formatPrice and the offer text builders turn offers into display text, clampQuality and
 * supportsLimits apply parsed limits to a chosen quality, and buildPlanStatus builds expiry texts.
 */
package app.account

import com.obdavan.remote.controller.R
import app.remote.ui.DateTimeValue
import app.remote.ui.LabelProvider
import app.remote.ui.LiteralText
import app.remote.ui.MoneyAmount
import app.remote.ui.PluralText
import app.remote.ui.ResourceString
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.ceil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object PlanCatalog {

/**
 * Accepted values of a plan's "tier" field; parseQualityLimits rejects any other name.
 */
val tiers = listOf("free", "pro", "flagship")

val planTierLabels: Map<String, String> = mapOf("free" to "免费版", "pro" to "专业版", "flagship" to "旗舰版")

/**
 * Only these heights pass maxVideoHeight parsing.
 */
val resolutions = listOf(1080, 1440, 2160)
val fpsOptions = listOf(15, 30, 60, 90, 120, 144)
/**
 * Positional arguments follow parsePlan's order: tier, maxHosts, concurrent sessions, max video
 * height, max FPS, relay bitrate in kbps, terminals per host and task notifications. For example,
 * "free" allows 200 hosts at 1080 and 30 FPS with a 2,500 kbps relay and 2 terminals.
 */
val planLimits: Map<String, AccountPlanLimits> = mapOf(
    "free" to AccountPlanLimits("free", 200, 1, 1080, 30, 2_500, 2, true),
    "pro" to AccountPlanLimits("pro", 600, 1, 2160, 60, 8_000, 8, true),
    "flagship" to AccountPlanLimits("flagship", 600, 1, 2160, 60, 20_000, 16, true),
)
/**
 * Inclusive bounds checked by parseRangedInt; sessionsRange admits only 1, so any other
 * concurrent-session count makes the plan invalid.
 */
val hostsRange = 1..800
val sessionsRange = 1..1
val bitrateRange = 500..1_000_000
val terminalsRange = 1..16

/**
 * Used only by parseCatalog to turn the raw string into a JsonElement; a syntax error there
 * becomes an invalid-plan exception.
 */
val lazyValidator: Json = Json { isLenient = false }
/**
 * Follows the JSON number grammar: optional minus, no leading zeros, optional fraction and
 * exponent. Forms such as "+1", "01" or ".5" are stopped before BigDecimal sees them.
 */
val decimalPattern = Regex("^-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?$")
val maxSafeInteger = BigDecimal(9_007_199_254_740_991L)
/**
 * Nested key sets for parsePlan: standardKeys adds host and session counts to the five quality
 * fields, and highKeys adds taskNotifications, giving 5, 7 and 8 keys.
 */
val legacyKeys = setOf("tier", "maxVideoHeight", "maxFps", "relayMaxBitrateKbps", "terminalsPerHost")
val standardKeys = legacyKeys + setOf("maxHosts", "maxConcurrentRemoteSessions")
val highKeys = standardKeys + "taskNotifications"
/**
 * Maps quality preset names to a pixel height for supportsLimits and clampQuality; "auto",
 * "smooth" and "clear" all count as 1440.
 */
val qualityResolutions = mapOf(
    "1080p" to 1080,
    "2k" to 1440,
    "4k" to 2160,
    "auto" to 1440,
    "smooth" to 1440,
    "clear" to 1440,
)

val proBadge = ResourceString(R.string.account_plan_pro_badge)
val priceLabel = ResourceString(R.string.account_plan_comparison_price)
val annualLabel = ResourceString(R.string.account_plan_comparison_annual)
val monthlyLabel = ResourceString(R.string.account_plan_comparison_monthly)
val billingLabel = ResourceString(R.string.account_plan_comparison_billing)
val renewalLabel = ResourceString(R.string.account_plan_comparison_renewal)
/**
 * Allowed billing ids for catalog offers; parseCatalog also forbids repeating one within a plan.
 * billingLabels and billingUnits are keyed by the same ids.
 */
val billingPeriods = listOf("annual", "monthly-auto", "monthly-once")
val billingLabels = mapOf(
    "annual" to "年付",
    "monthly-auto" to "连续包月",
    "monthly-once" to "单月卡",
)
val billingUnits = mapOf(
    "annual" to "年",
    "monthly-auto" to "月",
    "monthly-once" to "月",
)
/**
 * Offer arguments are billing id, price in minor units, trial days and the recommended flag, in
 * the order parseCatalog uses. For example, 9_900 formats as "99" through formatPrice.
 */
val proPricing = AccountPlanCatalogEntry(
    tier = "pro",
    offers =
        listOf(
            AccountPlanOffer("annual", 9_900, 7, true),
            AccountPlanOffer("monthly-auto", 1_290, 7, false),
        ),
)
val flagshipOffers =
    listOf(
        AccountPlanOffer("annual", 29_900, 7, true),
        AccountPlanOffer("monthly-auto", 2_990, 7, false),
    )
/**
 * Holds only the pro entry.
 */
val publishedCatalog = listOf(proPricing)

// Offers used for purchases through the Apple App Store.
val appStorePricing = AccountPlanCatalogEntry(
    tier = "pro",
    offers =
        listOf(
            AccountPlanOffer("annual", 9_900, 7, true),
            AccountPlanOffer("monthly-auto", 1_280, 7, false),
        ),
)
val trialLabel = ResourceString(R.string.account_plan_trial)
val microPrice = listOf(
    "原价",
    "划线",
    "倒计时",
    "优惠券",
    "立即抢",
    "仅剩",
)
val placeholder = PublishedFreePlan()
/**
 * Each row gives a feature label, then the free-plan cell and the pro-plan cell; rows with two
 * nulls pass null to Icon for both columns.
 */
val comparisonRows =
    listOf(
        createRow(
            ResourceString(R.string.account_plan_comparison_hosts),
            ResourceString(R.string.account_plan_comparison_up_to_1),
            ResourceString(R.string.account_plan_comparison_up_to_8),
        ),
        createRow(
            ResourceString(R.string.account_plan_comparison_concurrent),
            ResourceString(R.string.account_plan_comparison_single),
            ResourceString(R.string.account_plan_comparison_single),
        ),
        createRow(
            ResourceString(R.string.account_plan_comparison_quality),
            ResourceString(R.string.account_plan_comparison_smooth),
            ResourceString(R.string.account_plan_comparison_clear),
        ),
        createRow(
            ResourceString(R.string.account_plan_comparison_smoothness),
            ResourceString(R.string.account_plan_comparison_up_to_30_fps),
            ResourceString(R.string.account_plan_comparison_up_to_60_fps),
        ),
        createRow(
            ResourceString(R.string.account_plan_comparison_relay),
            ResourceString(R.string.account_plan_comparison_relay_standard),
            ResourceString(R.string.account_plan_comparison_relay_clear),
        ),
        createRow(ResourceString(R.string.account_plan_comparison_terminals), null, null),
        createRow(ResourceString(R.string.account_plan_comparison_multi_monitor), null, null),
        createRow(ResourceString(R.string.account_plan_comparison_file_upload), null, null),
        createRow(ResourceString(R.string.account_plan_comparison_permission), null, null),
        createRow(ResourceString(R.string.account_plan_comparison_reconnect), null, null),
        createRow(ResourceString(R.string.account_plan_comparison_recording), null, null),
    )

val notifyLabel = ResourceString(R.string.account_plan_notify)
val planHeader = ResourceString(R.string.account_plan_plan)
val upgradeLabel = ResourceString(R.string.account_plan_upgrade)
val timeLabel = ResourceString(R.string.account_plan_time)
val cancelLabel = ResourceString(R.string.account_plan_cancelled)
val testCases =
    listOf(
        "保证", "承诺", "1 路", "一路", "主控",
        "连接记录", "批量命令", "SSH", "MCP", "电脑键盘",
    )
val activeLabel = ResourceString(R.string.account_plan_active)
val inactiveLabel = ResourceString(R.string.account_plan_inactive)

/**
 * Reads schemaVersion first because it decides the exact top-level keys, which flags are read and
 * how strict FPS parsing is. Schema 1 reports purchaseOpen and highFpsTrial as false, schema 2
 * reads purchaseOpen, and schema 3 reads both. A null object, a non-integer or unknown version, or
 * any missing or extra key throws.
 */
fun parseSubscription(z: JsonObject?): AccountPlanResponse {
    val o = z ?: throwInvalidPlan()
    val schema = parseLong(o["schemaVersion"])
    val expectedKeys: Set<String>
    val response =
        when {
            schema == 1L -> {
                expectedKeys = setOf("schemaVersion", "plan")
                // Exact set equality: both a missing key and an unexpected extra key fail.
                if (o.keys != expectedKeys) throwInvalidPlan()
                // LEGACY forbids 15 FPS and anything above 60, and without allowTaskNotifications
                // the plan must not carry taskNotifications.
                AccountPlanResponse(parsePlan(o["plan"], allowTaskNotifications = false, tier = PlanTier.LEGACY), false, false)
            }

            schema == 2L -> {
                expectedKeys = setOf("schemaVersion", "plan", "purchaseOpen")
                if (o.keys != expectedKeys) throwInvalidPlan()
                val purchaseOpen = parseBoolean(o["purchaseOpen"]) ?: throwInvalidPlan()
                AccountPlanResponse(parsePlan(o["plan"], allowTaskNotifications = true, tier = PlanTier.STANDARD), purchaseOpen, false)
            }

            schema == 3L -> {
                expectedKeys =
                    setOf(
                        "schemaVersion",
                        "plan",
                        "purchaseOpen",
                        "highFpsTrial",
                    )
                if (o.keys != expectedKeys) throwInvalidPlan()
                val purchaseOpen = parseBoolean(o["purchaseOpen"]) ?: throwInvalidPlan()
                val highFpsTrial = parseBoolean(o["highFpsTrial"]) ?: throwInvalidPlan()
                val plan = parsePlan(o["plan"], allowTaskNotifications = true, tier = PlanTier.HIGH)
                // The trial flag survives only for plans above 60 FPS: highFpsTrial true gives
                // true with maxFps 120 and false with maxFps 60.
                AccountPlanResponse(plan, purchaseOpen, highFpsTrial && plan.maxFps > 60)
            }

            else -> throwInvalidPlan()
        }
    return response
}

private fun parsePlan(
    m: JsonElement?,
    allowTaskNotifications: Boolean,
    tier: PlanTier,
): AccountPlanLimits {
    val o = m as? JsonObject
    if (o == null) throwInvalidPlan()
    // Schema 1 plans carry seven keys; schemas 2 and 3 carry the same seven plus
    // taskNotifications.
    val expectedKeys = if (allowTaskNotifications) highKeys else standardKeys
    if (o.keys != expectedKeys) throwInvalidPlan()
    // Quality fields are parsed first so that the derived notification flag below can use the
    // parsed tier.
    val quality = parseQualityLimits(o, tier) ?: throwInvalidPlan()
    // Without the field, notifications are enabled for every tier except "free".
    val notifications = when {
        allowTaskNotifications -> parseBoolean(o["taskNotifications"]) ?: throwInvalidPlan()
        else -> quality.tier != "free"
    }
    val maxHosts = parseRangedInt(o["maxHosts"], hostsRange) ?: throwInvalidPlan()
    val sessions =
        parseRangedInt(o["maxConcurrentRemoteSessions"], sessionsRange) ?: throwInvalidPlan()
    // The order must match the AccountPlanLimits constructor, which is called positionally.
    return AccountPlanLimits(
        quality.tier,
        maxHosts,
        sessions,
        quality.maxVideoHeight,
        quality.maxFps,
        quality.relayMaxBitrateKbps,
        quality.terminalsPerHost,
        notifications,
    )
}
/**
 * Returns null instead of throwing; parsePlan turns a null result into an invalid-plan exception.
 */
internal fun parseQualityLimits(
    z: JsonObject,
    tier: PlanTier,
): SessionPlanLimits? {
    val tierName = parseString(z["tier"])?.takeIf { it in tiers } ?: return null
    // The height must be one of resolutions, so 1440 passes and 720 returns null.
    val height =
        parseLong(z["maxVideoHeight"])?.takeIf { it in resolutions.map(Int::toLong) }?.toInt()
            ?: return null
    // 30 and 60 are always allowed, 15 only for STANDARD and HIGH, and 90, 120 or 144 only for
    // HIGH. For example, 120 under STANDARD returns null.
    val fps =
        parseLong(z["maxFps"])
            ?.takeIf {
                it == 30L ||
                    it == 60L ||
                    (it == 15L && tier != PlanTier.LEGACY) ||
                    (it in listOf(90L, 120L, 144L) && tier == PlanTier.HIGH)
            }?.toInt() ?: return null
    // An explicit JSON null means no bitrate cap and yields null. A missing key is not JsonNull,
    // so it reaches parseRangedInt and fails.
    val bitrate =
        if (z["relayMaxBitrateKbps"] is JsonNull) {
            null
        } else {
            parseRangedInt(z["relayMaxBitrateKbps"], bitrateRange) ?: return null
        }
    val terminals = parseRangedInt(z["terminalsPerHost"], terminalsRange) ?: return null
    return SessionPlanLimits(tierName, height, fps, bitrate, terminals)
}
/**
 * Checks the whole catalog in one pass: exact keys, schemaVersion 3, currency "CNY", one or two
 * plans with distinct "pro" or "flagship" tiers, and one to three offers per plan. Any violation
 * throws, so a returned catalog has passed every check.
 */
fun parseCatalog(s: String): AccountPlanCatalog {
    val o = runCatching { lazyValidator.parseToJsonElement(s) }
            .getOrNull() as? JsonObject
            ?: throwInvalidPlan()
    if (o.keys != setOf("schemaVersion", "currency", "plans")) throwInvalidPlan()
    if (parseLong(o["schemaVersion"]) != 3L || parseString(o["currency"]) != "CNY") throwInvalidPlan()
    val plansArray = o["plans"] as? JsonArray ?: throwInvalidPlan()
    // 1..<3 excludes 3, so the plans array holds one or two entries.
    if (plansArray.size !in 1..<3) throwInvalidPlan()
    // Shadows the object-level tiers inside this function; it collects the tiers seen so far, so a
    // repeated tier fails the add below.
    val tiers = mutableSetOf<String>()
    val plans =
        plansArray.map { planJson ->
            val planObject = planJson as? JsonObject ?: throwInvalidPlan()
            if (planObject.keys != setOf("tier", "offers")) throwInvalidPlan()
            val tier = parseString(planObject["tier"]) ?: throwInvalidPlan()
            if ((tier != "pro" && tier != "flagship") || !tiers.add(tier)) {
                throwInvalidPlan()
            }
            val offersArray = planObject["offers"] as? JsonArray ?: throwInvalidPlan()
            // One to three offers, matching the three billingPeriods, since a billing id may not
            // repeat.
            if (offersArray.size !in 1..<4) throwInvalidPlan()
            // Created fresh for each plan, so each billing id, and one recommended offer, may
            // appear once per plan.
            val billings = mutableSetOf<String>()
            var recommendedCount = 0
            AccountPlanCatalogEntry(
                tier = tier,
                offers =
                    offersArray.map { offerJson ->
                        val offerObject = offerJson as? JsonObject ?: throwInvalidPlan()
                        if (offerObject.keys !=
                            setOf("billing", "priceMinor", "trialDays", "recommended")
                        ) {
                            throwInvalidPlan()
                        }
                        // Accepts only a bare JSON true or false; the string "true" and null are
                        // rejected.
                        val flag = offerObject["recommended"] as? JsonPrimitive
                        if (flag == null ||
                            flag is JsonNull ||
                            flag.isString ||
                            flag.content !in listOf("true", "false")
                        ) {
                            throwInvalidPlan()
                        }
                        val recommended = flag.content == "true"
                        // The counter rises only for recommended offers, so a second recommended
                        // offer in one plan throws.
                        if (recommended && ++recommendedCount> 1) throwInvalidPlan()
                        // billings.add returns false for a repeat, so a duplicate billing fails
                        // here.
                        val billing =
                            parseString(offerObject["billing"])
                                ?.takeIf { it in billingPeriods && billings.add(it) }
                                ?: throwInvalidPlan()
                        // Price in minor units from 1 to 1_000_000; zero, negatives and fractions
                        // such as 99.5 are rejected.
                        val price =
                            parseLong(offerObject["priceMinor"])?.takeIf {
                                it in 1..1_000_000
                            } ?: throwInvalidPlan()
                        // JSON null means no trial; otherwise the value must be 1 to 31 days, and
                        // a "monthly-once" offer cannot have one.
                        val trial =
                            if (offerObject["trialDays"] is JsonNull) {
                                null
                            } else {
                                parseLong(offerObject["trialDays"])?.takeIf {
                                    billing != "monthly-once" && it in 1..31
                                }?.toInt() ?:
                                    throwInvalidPlan()
                            }
                        AccountPlanOffer(billing, price, trial, recommended)
                    },
            )
        }
    return AccountPlanCatalog(plans)
}

/**
 * For the App Store, the fixed appStorePricing entry is used and the catalog is ignored; other
 * stores take the first pro entry in the catalog. A null catalog, no pro entry or no offer with
 * that billing gives null.
 */
fun findProOffer(
    catalog: AccountPlanCatalog?,
    store: String,
    billing: String,
): AccountPlanOffer? {
    val entry =
        if (store == "apple-app-store") {
            appStorePricing
        } else {
            catalog?.plans?.firstOrNull { it.tier == "pro" }
        }
    return entry?.offers?.firstOrNull { it.billing == billing }
}

/**
 * Splits minor units into major units and cents and drops trailing zeros: 9_900 gives "99", 1_290
 * gives "12.9" and 1_205 gives "12.05".
 */
fun formatPrice(minor: Long): String {
    val major = minor / 100
    val cents = minor % 100
    if (cents == 0L) return major.toString()
    if (cents % 10 == 0L) return "$major.${cents / 10}"
    // padStart keeps a single-digit cent value in the hundredths place, so 5 becomes "05".
    return "$major.${cents.toString().padStart(2, '0')}"
}

/**
 * The unit resource depends only on whether billing is "annual"; every other billing shares the
 * second one. The formatted price and the unit go in as arguments.
 */
fun offerPriceText(offer: AccountPlanOffer): ResourceString {
    val price = formatPrice(offer.priceMinor)
    val unit = if (offer.billing == "annual") 2131690586 else 2131690519
    return ResourceString(2131690534, listOf(price, ResourceString(unit)))
}

/**
 * Uses the same unit choice as offerPriceText but passes the amount as a MoneyAmount in CNY
 * instead of a preformatted string.
 */
fun offerAmountText(offer: AccountPlanOffer): ResourceString {
    val amount = MoneyAmount(offer.priceMinor, "CNY", true)
    val unit = if (offer.billing == "annual") 2131690586 else 2131690519
    return ResourceString(2131690535, listOf<LabelProvider>(amount, ResourceString(unit)))
}

fun proBadgeFor(pro: Boolean): ResourceString? = if (pro) proBadge else null

// Joins the occupant names pairwise into one nested text.
fun occupantsText(occupants: List<String>): ResourceString {
    // An empty list gets its own text, so reduce below never runs on an empty list, where it would
    // throw.
    if (occupants.isEmpty()) return ResourceString(2131689988)
    // Each name is wrapped, then folded from the left: names a, b, c nest as pair(pair(a, b), c),
    // while a single name skips the pairing text.
    val joined =
        occupants
            .map { ResourceString(2131690103, listOf(it)) }
            .reduce<LabelProvider, ResourceString> { acc, next -> ResourceString(2131689892, listOf(acc, next)) }
    return ResourceString(2131689987, listOf(joined))
}

/**
 * Accepts only non-string JSON numbers with whole values: "2.0" and "1e3" give 2 and 1000. "1.5",
 * a quoted "2", booleans and values whose magnitude exceeds maxSafeInteger give null.
 */
private fun parseLong(m: JsonElement?): Long? {
    val p = m as? JsonPrimitive
    if (p == null || p.isString || !decimalPattern.matches(p.content)) return null
    val n = runCatching { BigDecimal(p.content) }.getOrNull() ?: return null
    // Zero passes in any form, such as "0.00" or "-0"; other values must have no fractional part
    // once trailing zeros are stripped.
    return n.takeIf { n.signum() == 0 || n.stripTrailingZeros().scale() <= 0 }
            ?.takeIf { it.abs() <= maxSafeInteger }
            ?.toLong()
}
private fun parseRangedInt(
    m: JsonElement?,
    range: IntRange,
): Int? {
    // Compares as Long before toInt, so a value beyond the Int range is rejected rather than
    // wrapped.
    val n = parseLong(m) ?: return null
    return n.takeIf { it in range.first.toLong()..range.last.toLong() }?.toInt()
}
/**
 * Only bare true or false pass; the string "true" returns null.
 */
private fun parseBoolean(m: JsonElement?): Boolean? {
    val p = m as? JsonPrimitive
    return p?.takeIf { !it.isString && it.content in listOf("true", "false") }
            ?.content
            ?.toBooleanStrictOrNull()
}
/**
 * Only JSON strings pass; a number or boolean returns null even though its content is text.
 */
private fun parseString(m: JsonElement?): String? {
    val p = m as? JsonPrimitive
    return p?.takeIf { it.isString }?.content
}

/**
 * A label is 1 to 64 UTF-16 units long and has no leading or trailing character from
 * isWhitespaceChar's set. It contains no C0 control, DEL, C1 control, U+2028 or U+2029, so " name"
 * fails while "my name" passes.
 */
fun isValidLabel(s: String): Boolean =
    s.length in 1..64 &&
            s ==
            s
                    .trimSpaces() &&
            s.none { it.code < 32 || it.code in 127 until 160 || it == '\u2028' || it == '\u2029' }

// Trims with a fixed set of whitespace characters that includes U+FEFF.
private fun String.trimSpaces(): String {
    // For an empty or all-whitespace string, start ends past end and substring returns "".
    var start = 0
    var end = length - 1
    while (start <=end && get(start).isWhitespaceChar()) start++
    while (end >=
        start && get(
            end,
        ).isWhitespaceChar()
    ) {
        end--
    }
    return substring(start, end + 1)
}

/**
 * Covers the listed characters plus U+2000 through U+200A; other characters, such as U+200B, are
 * not treated as whitespace.
 */
private fun Char.isWhitespaceChar(): Boolean =
    when (this) {
        '\t', '\n', '\u000B', '\u000C', '\r', ' ', '\u00A0', '\u1680',
        '\u2028', '\u2029', '\u202F', '\u205F', '\u3000', '\uFEFF',
        ->
                true

        else -> this in '\u2000'..'\u200A'
    }

/**
 * Unknown quality names return false. Otherwise the preset's height must fit the plan, so "4k"
 * needs maxVideoHeight 2160, and the plan must allow at least 15 FPS.
 */
fun supportsLimits(
    plan: SessionPlanLimits,
    quality: String,
): Boolean {
    val height = qualityResolutions[quality] ?: return false
    return height <= plan.maxVideoHeight && 15 <= plan.maxFps
}

fun clampQuality(
    quality: String,
    fps: Int,
    planLimits: SessionPlanLimits?,
): Pair<String, Int> {
    // Without limits there is nothing to clamp.
    if (planLimits == null) return quality to fps
    val height = qualityResolutions[quality]
    // Only known presets above the plan height are lowered, to "2k" when the plan allows 1440 or
    // more, else to "1080p"; unknown names pass through. For example, "4k" at 60 FPS on a 1080/30
    // plan becomes ("1080p", 30).
    val next =
        if (height != null && height > planLimits.maxVideoHeight) {
            if (planLimits.maxVideoHeight>= 1440) "2k" else "1080p"
        } else {
            quality
        }
    val nextFps = fps.coerceAtMost(planLimits.maxFps)
    return next to nextFps
}

private fun createRow(
    label: ResourceString,
    free: ResourceString?,
    pro: ResourceString?
): AccountPlanComparisonRow = AccountPlanComparisonRow(label, Icon(free), Icon(pro))
/**
 * Null and empty names both use the generic text.
 */
fun buildNameLabel(name: String?): ResourceString =
    if (!name.isNullOrEmpty()) ResourceString(R.string.account_named_pro, listOf(name)) else ResourceString(R.string.account_generic_pro)
/**
 * Returns blank texts when state is missing or validUntil is not an ISO-8601 instant. Trial plans
 * get a day count and a renewal notice; other plans get copyHeader and a billing notice.
 */
fun buildPlanStatus(
    state: String?,
    autoRenew: Boolean?,
    validUntil: String?,
    isTrial: Boolean,
    now: Instant,
    notificationTitle: ResourceString? = null,
    copyHeader: ResourceString? = null,
    storeManaged: Boolean = true,
): PlanStatus {
    val kicker = if (isTrial) activeLabel else inactiveLabel
    val expiry =
        validUntil?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
    // An unparseable validUntil is treated like a missing one and yields blank texts.
    if (state == null || expiry == null) return PlanStatus(kicker, LiteralText(""), LiteralText(""))
    // A fixed UTC+8 offset is used for both display and the year comparison, regardless of the
    // device zone.
    val zone = ZoneOffset.ofHours(8)
    // One date format is used when the expiry falls in the same year as now in that zone, and the
    // other for a different year.
    val date =
        DateTimeValue(
            Instant.ofEpochMilli(expiry),
            zone,
            if (Instant.ofEpochMilli(expiry).atOffset(zone).year ==
                now.atOffset(
                    zone,
                ).year
            ) {
                R.string.token_date_format
            } else {
                R.string.account_task_date_format
            },
        )
    // A title equal to an empty literal counts as no title, which selects the resource variants
    // without a title argument.
    val title = notificationTitle?.takeUnless { it.equals(LiteralText("")) }
    if (isTrial) {
        // Remaining days are rounded up and never negative: 36 hours left gives 2 days, and a past
        // expiry gives 0.
        val days = ceil((expiry - now.toEpochMilli()) / 86_400_000.0).toLong().coerceAtLeast(0)
        val notice =
            when {
                autoRenew == true -> if (title == null) R.string.account_plan_auto_renew else R.string.account_plan_auto_renew_title
                !storeManaged -> if (title == null) R.string.account_plan_after_expire else R.string.account_plan_after_expire_title
                autoRenew == false -> R.string.account_plan_manual
                else -> R.string.account_plan_auto_renew_unknown
            }
        return PlanStatus(
            kicker,
            PluralText(listOf(days), R.plurals.account_plan_days, days.toInt()),
            ResourceString(
                notice,
                listOfNotNull(date, title),
            ),
        )
    }
    return PlanStatus(
        kicker,
        copyHeader ?: LiteralText(""),
        when {
            // A billing-retry state takes precedence over autoRenew.
            state == "billing-retry" -> ResourceString(R.string.account_plan_retry_manual)
            // Follows the same title rule as the trial branch: the date is always an argument, and
            // the title follows only when present.
            autoRenew == true -> ResourceString(if (title == null) 2131690559 else 2131690560, listOfNotNull(date, title))
            autoRenew == false -> ResourceString(2131690561, listOf(date))
            else -> ResourceString(2131690571, listOf(date))
        },
    )
}

/**
 * Returning Nothing lets callers use it after ?: and as a when branch value of any type.
 */
internal fun throwInvalidPlan(): Nothing = throw PlanArgumentException("套餐响应结构无效。")
}
