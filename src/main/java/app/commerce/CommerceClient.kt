/*
 * Fetches commerce data over HTTP: public campaign and promo content, a validated product catalog,
 * and the signed-in user's entitlement and resource policy. Every call goes through
 * executeRequest, which opens a connection through the connector on the IO dispatcher and returns
 * the status with the body. Campaign and promo fetches turn failures into null or default results.
 * validateToken and fetchCatalogAndEntitlement throw through CommerceChecks.fail on any HTTP or
 * schema mismatch. Authenticated requests take a token from tokenSupplier and run through
 * requestRunner's retry.
 */
package app.commerce

import app.commerce.CommerceChecks.getLong
import app.commerce.CommerceChecks.getOptionalString
import app.commerce.CommerceChecks.getString
import app.commerce.CommerceChecks.requireExactKeys
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * configuration.code is the URL prefix for every request path, and by default the retry manager
 * reads its token from the same tokenSupplier.
 */
class CommerceClient internal constructor(
  private val configuration: ProductCode,
  private val tokenSupplier: suspend () -> String,
  private val requestRunner: SessionTokenManager = SessionTokenManager({ tokenSupplier() }, {}),
  private val connector: ConnectionOpener = ConnectionOpener(),
) {
  companion object {
  }

  /** One request to the commerce origin; [bearer] null sends no Authorization header. */
  private suspend fun executeRequest(url: String, method: String, bearer: String?): PaymentHttpResponse = withContext(Dispatchers.IO) {
  // The cast throws ClassCastException if the connector returns a connection that is not HTTP.
  val connection = connector.resolve(URL(url)) as HttpURLConnection
  try {
  connection.requestMethod = method
  connection.connectTimeout = 7_000
  connection.readTimeout = 30_000
  connection.useCaches = false
  // Redirects are not followed, so a 3xx comes back as a plain status and falls into each caller's
  // non-2xx branch.
  connection.instanceFollowRedirects = false
  connection.setRequestProperty("Accept", "application/json")
  if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
  val status = connection.responseCode
  // Non-2xx bodies are read from errorStream, which can be null when the server sent no body.
  val stream = if (status in 200..299) connection.inputStream else connection.errorStream
  PaymentHttpResponse(status, ConnectionOpener.readResponseBody(connector, stream))
} finally {
  // Runs even when reading the body throws, so the connection is released on every path.
  connection.disconnect()
}
  }

  // Returns null on transport errors or a 5xx status, so a caller can tell an outage from having
  // no campaign. Other non-2xx statuses and unparsable bodies yield a CampaignResult with a null
  // campaign.
  suspend fun fetchCampaign(): CampaignResult? {
  val response = try {
  executeRequest("${configuration.code}/v1/membership/campaign", "GET", null)
} catch (error: CancellationException) {
  throw error
} catch (_: Exception) {
  return null
}

if (response.statusCode in 200 until 300) {
  return CampaignResult(
  campaign =
  try {
  MembershipCampaignParser.parse(response.body)
} catch (_: Throwable) {
  null
}
,
)
}

return if (response.statusCode in 500 until 600) {
  null
} else {
  CampaignResult(campaign = null)
}
  }

  // A 404 or an unparsable 2xx body yields MembershipPromoCopy.DEFAULT; transport errors and every
  // other status return null.
  suspend fun fetchPromo(): MembershipPromoCopy? {
  val response = try {
  executeRequest("${configuration.code}/v1/membership/promo", "GET", null)
} catch (error: CancellationException) {
  throw error
} catch (_: Exception) {
  return null
}

if (response.statusCode == 404) {
  return MembershipPromoCopy.DEFAULT
}
if (response.statusCode in 200 until 300) {
  return try {
  parsePromoBanner(response.body)
} catch (_: Throwable) {
  MembershipPromoCopy.DEFAULT
}
}

return null
  }

  // Sends a GET to configuration.code plus the given path and returns the body on 2xx. With
  // authenticated set, it asks tokenSupplier for a token, checks its shape, and sends it as a
  // bearer through the retry manager. Otherwise it sends no Authorization header. Failures map to
  // commerce-auth-required for 401, commerce-rate-limited for 429 and commerce-http-failed for any
  // other status.
  private suspend fun validateToken(token: String, authenticated: Boolean): String {
  val authToken = if (authenticated) tokenSupplier() else null
  if (authToken != null) {
  // Tokens must be 24..8192 characters without control characters or spaces.
  if (!(authToken.length in 24..8192 && authToken.all { it > ' ' && it != '\u007f' })) {
  CommerceChecks.fail("invalid-commerce-token")
}
}
  val request: suspend (String?) -> PaymentHttpResponse = { bearer ->
  executeRequest("${configuration.code}$token", "GET", bearer)
}
  // Unauthenticated calls skip the retry manager and are sent exactly once.
  val response: PaymentHttpResponse = if (authToken == null) {
  request.invoke(null)
} else {
  requestRunner.executeWithRetry(authToken, { it.statusCode }, { it.body }, request)
}
  if (response.statusCode in 200 until 300) {
  return response.body
}
  if (response.statusCode == 401) {
  CommerceChecks.fail("commerce-auth-required")
}
  // fail never returns, so reaching the last line means the status was 429.
  if (response.statusCode != 429) {
  CommerceChecks.fail("commerce-http-failed")
}
  CommerceChecks.fail("commerce-rate-limited")
  }

  // Loads and validates the catalog, hands it to onProducts, then loads the entitlement and
  // resource policy and returns all three. Any response that breaks its schema throws, so a
  // snapshot holds only checked data.
  suspend fun fetchCatalogAndEntitlement(onProducts: (List<MobileCommerceProduct>) -> Unit): MobileCommerceSnapshot {
  val catalogResponse = validateToken("/v1/catalog", false)
  val catalogRoot = CommerceChecks.parseResponse(catalogResponse, "invalid-commerce-catalog-response")
  // Exact key sets reject both missing and unexpected fields.
  catalogRoot.requireExactKeys("invalid-commerce-catalog-response", setOf("schemaVersion", "products"))
  if (catalogRoot.getLong("schemaVersion") != 1L) {
  CommerceChecks.fail("invalid-commerce-catalog-response")
}
  val products = catalogRoot.get("products") as? JsonArray ?: CommerceChecks.fail("invalid-commerce-catalog-response")
  // At most 100 products are accepted.
  if (products.size > 100) {
  CommerceChecks.fail("invalid-commerce-catalog-response")
}
  val seenProducts = mutableSetOf<String>()
  val catalog = products.map { rawProduct ->
  val item = rawProduct as? JsonObject ?: CommerceChecks.fail("invalid-commerce-catalog-response")
  item.requireExactKeys("invalid-commerce-catalog-response", setOf("provider", "providerProductId", "planId", "entitlementCode", "displayName", "currency", "amountMinor"))
  val product =
  MobileCommerceProduct(
    /* amountMinor = */ item.getLong("amountMinor"),
    /* provider = */ item.getString("provider"),
    /* providerProductId = */ item.getString("providerProductId"),
    /* planId = */ item.getString("planId"),
    /* entitlementCode = */ item.getString("entitlementCode"),
    /* displayName = */ item.getString("displayName"),
    /* currency = */ item.getString("currency"),
  )
  // amountMinor must be non-negative and below 2^53. seenProducts.add returns false for a repeated
  // provider and product id pair, so a duplicate fails the whole catalog.
  if (!(
  CommerceChecks.slugPattern.matches(product.provider) &&
  CommerceChecks.tokenPattern.matches(product.providerProductId) &&
  CommerceChecks.keyPattern.matches(product.planId) &&
  CommerceChecks.keyPattern.matches(product.entitlementCode) &&
  product.displayName == product.displayName.trim().toString() &&
  product.displayName.length in 1..96 &&
  product.currency in setOf("", "") &&
  product.amountMinor in 0L..<9007199254740992L &&
  seenProducts.add(product.provider + "" + product.providerProductId)
)) {
  CommerceChecks.fail("invalid-commerce-catalog-response")
}
  product
}
  // Runs before any authenticated request, so the caller sees the catalog even if the entitlement
  // or policy call then throws.
  onProducts(catalog)

  // Both authenticated requests complete before either response is parsed.
  val entitlementResponse = validateToken("/v1/entitlements/me", true)
  val policyResponse = validateToken("/v1/resource-policy/me", true)

  val entitlementRoot = CommerceChecks.parseResponse(entitlementResponse, "invalid-commerce-entitlement-response")
  entitlementRoot.requireExactKeys("invalid-commerce-entitlement-response", setOf("schemaVersion", "entitlement"))
  if (entitlementRoot.getLong("schemaVersion") != 1L) {
  CommerceChecks.fail("invalid-commerce-entitlement-response")
}
  val rawEntitlement = entitlementRoot.get("entitlement") as? JsonObject ?: CommerceChecks.fail("invalid-commerce-entitlement-response")
  rawEntitlement.requireExactKeys("invalid-commerce-entitlement-response", setOf("entitlementCode", "status", "hasAccess", "validFrom", "validUntil", "revision", "updatedAt"))
  val status = runCatching {
  // Status text is matched case-insensitively by uppercasing it; an unknown name fails the
  // response.
  EntitlementStatus.valueOf(rawEntitlement.getString("status").uppercase())
}.getOrElse { CommerceChecks.fail("invalid-commerce-entitlement-response") }
  val entitlement =
  MobileCommerceEntitlement(
    entitlementCode =
  rawEntitlement.getString("entitlementCode"),
    status = status,
    hasAccess =
  (rawEntitlement.get("hasAccess") as? JsonPrimitive)
  ?.takeIf { !it.isString }
  ?.booleanOrNull
?: CommerceChecks.reject("invalid-commerce-response"),
    validFrom = rawEntitlement.getOptionalString("validFrom"),
    validUntil = rawEntitlement.getOptionalString("validUntil"),
    revision = rawEntitlement.getLong("revision"),
    updatedAt =
  rawEntitlement.getString("updatedAt"),
  )
  // Access must agree with the status, and only granted access carries a validity window.
  if (!(
  CommerceChecks.keyPattern.matches(entitlement.entitlementCode) &&
  entitlement.revision in 0L..<9007199254740992L &&
  entitlement.hasAccess == (entitlement.status in setOf(EntitlementStatus.ACTIVE, EntitlementStatus.GRACE, EntitlementStatus.CANCELED)) &&
  CommerceChecks.isInstant(entitlement.updatedAt) &&
  (if (entitlement.hasAccess) {
  // Granted access needs both bounds to be instants with validUntil strictly later, so equal
  // bounds fail.
  entitlement.validFrom != null &&
  entitlement.validUntil != null &&
  CommerceChecks.isInstant(entitlement.validFrom) &&
  CommerceChecks.isInstant(entitlement.validUntil) &&
  Instant.parse(entitlement.validUntil) > Instant.parse(entitlement.validFrom)
} else {
  entitlement.validFrom == null &&
  entitlement.validUntil == null
}
)
)) {
  CommerceChecks.fail("invalid-commerce-entitlement-response")
}

  val policyRoot = CommerceChecks.parseResponse(policyResponse, "invalid-commerce-resource-policy-response")
  policyRoot.requireExactKeys("invalid-commerce-resource-policy-response", setOf("schemaVersion", "policy"))
  if (policyRoot.getLong("schemaVersion") != 1L) {
  CommerceChecks.fail("invalid-commerce-resource-policy-response")
}
  val rawPolicy = policyRoot.get("policy") as? JsonObject ?: CommerceChecks.fail("invalid-commerce-resource-policy-response")
  rawPolicy.requireExactKeys("invalid-commerce-resource-policy-response", setOf("entitlementCode", "maxHosts", "maxConcurrentRemoteSessions"))
  val policy =
  MobileCommerceResourcePolicy(
    entitlementCode =
  rawPolicy.getString("entitlementCode"),
    maxHosts = rawPolicy.getLong("maxHosts"),
    maxConcurrentRemoteSessions =
  rawPolicy.getLong("maxConcurrentRemoteSessions"),
  )
  // The policy must be for the personal entitlement, with 1 to 10000 hosts and 1 to 8 concurrent
  // remote sessions.
  if (!(
  policy.entitlementCode == "personal" &&
  policy.maxHosts in 1..10000L &&
  policy.maxConcurrentRemoteSessions in 1..8L
)) {
  CommerceChecks.fail("invalid-commerce-resource-policy-response")
}
  // The snapshot carries the catalog already passed to onProducts.
  return MobileCommerceSnapshot(catalog, entitlement, policy)
  }
}
