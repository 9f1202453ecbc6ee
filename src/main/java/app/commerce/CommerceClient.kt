package app.commerce

import account.BodyReader
import account.HttpResponseData
import app.controller.ControllerCoroutine
import app.coroutines.ArcSuspendLambda
import app.http.executeRequest
import app.remote.ui.ControllerCallback
import app.remote.ui.SwitchLambda
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import java.time.Instant
import java.util.concurrent.CancellationException

class CommerceClient(
  private val configuration: ProductCode,
  private val tokenSupplier: suspend () -> String,
  private val requestRunner: SessionTokenManager = SessionTokenManager(),
) {
  private val httpClient = BodyReader()

  companion object {
  }

  suspend fun fetchCampaign(): CampaignResult? {
  val response = try {
  executeRequest(httpClient, "${configuration.baseUrl}/v1/membership/campaign", "GET", null)
} catch (error: CancellationException) {
  throw error
} catch (_: Exception) {
  return null
}

if (response.status in 200 until 300) {
  return CampaignResult(
  campaign =
  try {
  MembershipCampaign.parse(response.body)
} catch (_: Throwable) {
  null
}
,
)
}

return if (response.status in 500 until 600) {
  null
} else {
  CampaignResult(campaign = null)
}
  }

  suspend fun fetchPromo(): MembershipPromoCopy? {
  val response = try {
  executeRequest(httpClient, "${configuration.baseUrl}/v1/membership/promo", "GET", null)
} catch (error: CancellationException) {
  throw error
} catch (_: Exception) {
  return null
}

if (response.status == 404) {
  return MembershipPromoCopy.DEFAULT
}
if (response.status in 200 until 300) {
  return try {
  MembershipPromoCopy.parse(response.body)
} catch (_: Throwable) {
  MembershipPromoCopy.DEFAULT
}
}

return null
  }

  private suspend fun validateToken(token: String, authenticated: Boolean): String {
  val authToken = if (authenticated) tokenSupplier() else null
  if (authToken != null) {
  // Tokens must be 24..8192 characters without control characters or spaces.
  if (!(authToken.length in 24..8192 && authToken.all { it > ' ' && it != '\u007f' })) {
  CommerceChecks.fail("invalid-commerce-token")
}
}
  val request =
  ControllerCoroutine(this@CommerceClient, token, null, 22)
  val response: HttpResponseData = if (authToken == null) {
  request.invoke(null)
} else {
  requestRunner.executeWithRetry(authToken, SwitchLambda(11), SwitchLambda(12), ArcSuspendLambda(request, null, 15))
}
  if (response.status in 200 until 300) {
  return response.body
}
  if (response.status == 401) {
  CommerceChecks.fail("commerce-auth-required")
}
  if (response.status != 429) {
  CommerceChecks.fail("commerce-http-failed")
}
  CommerceChecks.fail("commerce-rate-limited")
  }

  suspend fun fetchCatalogAndEntitlement(onProducts: ControllerCallback): MobileCommerceSnapshot {
  val catalogResponse = validateToken("/v1/catalog", false)
  val catalogRoot = CommerceChecks.parseResponse(catalogResponse, "invalid-commerce-catalog-response")
  CommerceChecks.requireExactKeys(catalogRoot, "invalid-commerce-catalog-response", setOf("schemaVersion", "products"))
  if (CommerceChecks.getLong(catalogRoot, "schemaVersion") != 1L) {
  CommerceChecks.fail("invalid-commerce-catalog-response")
}
  val products = catalogRoot.get("products") as? JsonArray ?: CommerceChecks.fail("invalid-commerce-catalog-response")
  if (products.size > 100) {
  CommerceChecks.fail("invalid-commerce-catalog-response")
}
  val seenProducts = mutableSetOf<String>()
  val catalog = products.map { rawProduct ->
  val item = rawProduct as? JsonObject ?: CommerceChecks.fail("invalid-commerce-catalog-response")
  CommerceChecks.requireExactKeys(item, "invalid-commerce-catalog-response", setOf("provider", "providerProductId", "planId", "entitlementCode", "displayName", "currency", "amountMinor"))
  val product =
  MobileCommerceProduct(
    provider = CommerceChecks.getRequiredString(item, "provider"),
    providerProductId =
  CommerceChecks.getRequiredString(item, "providerProductId"),
    planId = CommerceChecks.getRequiredString(item, "planId"),
    entitlementCode =
  CommerceChecks.getRequiredString(item, "entitlementCode"),
    displayName =
  CommerceChecks.getRequiredString(item, "displayName"),
    currency = CommerceChecks.getRequiredString(item, "currency"),
    amountMinor = CommerceChecks.getLong(item, "amountMinor"),
  )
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
  onProducts(catalog)

  val entitlementResponse = validateToken("/v1/entitlements/me", true)
  val policyResponse = validateToken("/v1/resource-policy/me", true)

  val entitlementRoot = CommerceChecks.parseResponse(entitlementResponse, "invalid-commerce-entitlement-response")
  CommerceChecks.requireExactKeys(entitlementRoot, "invalid-commerce-entitlement-response", setOf("schemaVersion", "entitlement"))
  if (CommerceChecks.getLong(entitlementRoot, "schemaVersion") != 1L) {
  CommerceChecks.fail("invalid-commerce-entitlement-response")
}
  val rawEntitlement = entitlementRoot.get("entitlement") as? JsonObject ?: CommerceChecks.fail("invalid-commerce-entitlement-response")
  CommerceChecks.requireExactKeys(rawEntitlement, "invalid-commerce-entitlement-response", setOf("entitlementCode", "status", "hasAccess", "validFrom", "validUntil", "revision", "updatedAt"))
  val status = runCatching {
  EntitlementStatus.valueOf(CommerceChecks.getRequiredString(rawEntitlement, "status").uppercase())
}.getOrElse { CommerceChecks.fail("invalid-commerce-entitlement-response") }
  val entitlement =
  MobileCommerceEntitlement(
    code =
  CommerceChecks.getRequiredString(rawEntitlement, "entitlementCode"),
    status = status,
    hasAccess =
  (rawEntitlement.get("hasAccess") as? JsonPrimitive)
  ?.takeIf { !it.isString }
  ?.booleanOrNull
?: CommerceChecks.reject("invalid-commerce-response"),
    validFrom = CommerceChecks.getOptionalString(rawEntitlement, "validFrom"),
    validUntil = CommerceChecks.getOptionalString(rawEntitlement, "validUntil"),
    revision = CommerceChecks.getLong(rawEntitlement, "revision"),
    updatedAt =
  CommerceChecks.getRequiredString(rawEntitlement, "updatedAt"),
  )
  // Access must agree with the status, and only granted access carries a validity window.
  if (!(
  CommerceChecks.keyPattern.matches(entitlement.code) &&
  entitlement.revision in 0L..<9007199254740992L &&
  entitlement.hasAccess == (entitlement.status in setOf(EntitlementStatus.ACTIVE, EntitlementStatus.GRACE, EntitlementStatus.CONFLICT)) &&
  CommerceChecks.isInstant(entitlement.updatedAt) &&
  (if (entitlement.hasAccess) {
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
  CommerceChecks.requireExactKeys(policyRoot, "invalid-commerce-resource-policy-response", setOf("schemaVersion", "policy"))
  if (CommerceChecks.getLong(policyRoot, "schemaVersion") != 1L) {
  CommerceChecks.fail("invalid-commerce-resource-policy-response")
}
  val rawPolicy = policyRoot.get("policy") as? JsonObject ?: CommerceChecks.fail("invalid-commerce-resource-policy-response")
  CommerceChecks.requireExactKeys(rawPolicy, "invalid-commerce-resource-policy-response", setOf("entitlementCode", "maxHosts", "maxConcurrentRemoteSessions"))
  val policy =
  MobileCommerceResourcePolicy(
    entitlementCode =
  CommerceChecks.getRequiredString(rawPolicy, "entitlementCode"),
    maxHosts = CommerceChecks.getLong(rawPolicy, "maxHosts"),
    maxConcurrentRemoteSessions =
  CommerceChecks.getLong(rawPolicy, "maxConcurrentRemoteSessions"),
  )
  if (!(
  policy.entitlementCode == "personal" &&
  policy.maxHosts in 1..10000L &&
  policy.maxConcurrentRemoteSessions in 1..8L
)) {
  CommerceChecks.fail("invalid-commerce-resource-policy-response")
}
  return MobileCommerceSnapshot(catalog, entitlement, policy)
  }
}
