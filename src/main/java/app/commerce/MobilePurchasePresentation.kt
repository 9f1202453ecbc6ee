/*
 * Holds the immutable state of the mobile purchase screen for one payment provider: the catalog
 * products, the selected product id, the provider phase, the current checkout attempt and attempts
 * parked under other providers. Derived properties decide whether a purchase may start, retry or
 * is running. buildAttempt and resolveOffer turn the selection into a priced PurchaseAttempt.
 * withMessage settles a running phase, and applyCommerce with updateSelection merges a new catalog
 * while keeping or parking an attempt. Every change returns a copy and never mutates this
 * instance.
 */
package app.commerce

import app.remote.ui.LabelProvider
import com.obdavan.remote.controller.R
import app.remote.ui.ResourceString

data class MobilePurchasePresentation @JvmOverloads constructor(
    val available: Boolean,
    val phase: ProviderStatus,
    val products: List<MobileCommerceProduct> = emptyList(),
    val selectedProviderProductId: String? = null,
    val message: LabelProvider? = null,
    val attempt: MobileCheckoutAttempt? = null,
    val provider: String = "wechat-app-pay",
    val parkedAttempts: Map<String, MobileParkedCheckout> = emptyMap(),
) {
    /**
     * True only when the phase allows starting (or awaits confirmation of a quoted price on an
     * existing order) and buildAttempt succeeds, so the selection must resolve to one product with
     * a positive or quoted price.
     */
    val isPurchasable: Boolean
        get() = available &&
            (phase in setOf(ProviderStatus.READY, ProviderStatus.CANCELLED, ProviderStatus.FAILED, ProviderStatus.CLOSED) ||
                (phase == ProviderStatus.AWAITING_PRICE_CONFIRMATION && attempt?.orderId != null && attempt.quotedPrice != null)) &&
            buildAttempt() != null

    /**
     * singleOrNull yields null both when nothing matches and when two products share the same id
     * and provider.
     */
    val selectedProduct: MobileCommerceProduct?
        get() = products.singleOrNull {
            it.providerProductId == selectedProviderProductId && it.provider == provider
        }

    val isInProgress: Boolean
        get() = phase in setOf(
            ProviderStatus.CREATING_ORDER,
            ProviderStatus.AWAITING_PROVIDER,
            ProviderStatus.CONFIRMING,
        )

    /**
     * Retry needs an order already created for the attempt and a settled phase.
     */
    val isRetryable: Boolean
        get() = available && !isInProgress && attempt?.orderId != null &&
            phase in setOf(ProviderStatus.PENDING, ProviderStatus.CANCELLED, ProviderStatus.AWAITING_PRICE_CONFIRMATION)

    // Branches are keyed by the declaration order of ProviderStatus.
    val isEligibleForPurchase: Boolean
        get() = available && when (phase.ordinal) {
            // Ordinals 1 and 8 allow a purchase only when no attempt exists; ordinal 9 also allows
            // an attempt that has no order id yet.
            1, 8 -> attempt == null
            9 -> attempt?.orderId == null
            else -> false
        }

    /**
     * The session check uses identity, so an attempt built from an equal copy of this presentation
     * does not match. Product, price, phase and result must all still equal what this instance
     * would produce now.
     */
    fun matches(attempt: PurchaseAttempt?): Boolean = isPurchasable && attempt?.let {
        it.session === this && it.product != null && it.provider == provider && it.product.providerProductId == selectedProviderProductId &&
            products.singleOrNull { candidate ->
                candidate.providerProductId == it.product.providerProductId
            } == it.product && it.price == resolveOffer(it.product) && it.phase == phase && it.result == this.attempt
    } == true

    fun buildAttempt(): PurchaseAttempt? {
        val product = selectedProduct ?: return null
        val attemptProduct = attempt
        // An attempt for a different product blocks building, so the selection cannot change under
        // an open checkout.
        if (attemptProduct != null && attemptProduct.providerProductId != product.providerProductId) return null
        return resolveOffer(product)?.let { price ->
            PurchaseAttempt(
                session = this,
                provider = provider,
                product = product,
                price = price,
                phase = phase,
                result = attempt,
            )
        }
    }

    /**
     * A non-positive amount gives no price. A quote on the attempt for the same product wins over
     * the catalog amount, and if MobileCheckoutPrice rejects the values, runCatching turns that
     * into null.
     */
    fun resolveOffer(product: MobileCommerceProduct): MobileCheckoutPrice? {
        if (product.amountMinor <= 0) return null
        val attemptPrice = attempt?.takeIf { it.providerProductId == product.providerProductId }?.quotedPrice
        if (attemptPrice != null) return attemptPrice
        return runCatching {
            MobileCheckoutPrice(currency = product.currency, amountMinor = product.amountMinor)
        }.getOrNull()
    }

    /**
     * Example: CONFIRMING with an order id becomes PENDING with the launch-failed text;
     * CREATING_ORDER with no order id returns to READY with the message cleared. A non-null
     * argument then replaces the message in either case.
     */
    fun withMessage(message: ResourceString?): MobilePurchasePresentation {
        val settledPresentation = when {
            isInProgress && attempt?.orderId != null -> copy(
                phase = ProviderStatus.PENDING,
                message = ResourceString(R.string.mobile_purchase_launch_failed),
            )
            isInProgress -> copy(phase = ProviderStatus.READY, message = null)
            else -> this
        }
        return message?.let { settledPresentation.copy(message = it) } ?: settledPresentation
    }

    /**
     * With includeReferralDiscountBackup false the catalog branch in applyCommerce is never taken,
     * so the result is this or a NOT_CONFIGURED copy that keeps the current products.
     */
    fun withCommerce(commerce: MobileCommercePresentation): MobilePurchasePresentation =
        applyCommerce(
            commerce = commerce,
            includeReferralDiscountBackup = false,
            selectEqualPerkWhenAnnualStarts = false,
            targetProvider = provider,
        )

    fun applyCommerce(
        commerce: MobileCommercePresentation,
        includeReferralDiscountBackup: Boolean,
        selectEqualPerkWhenAnnualStarts: Boolean,
        targetProvider: String,
    ): MobilePurchasePresentation {
        val selectPreferredProvider = targetProvider == provider
        // When true, the commerce data is ignored and this instance is returned as is: while a
        // checkout runs, or while an attempt exists and the target is the current provider or
        // purchase is not eligible.
        val shouldApplyCurrentCatalog = isInProgress || (attempt != null && (selectPreferredProvider || !isEligibleForPurchase))
        if (shouldApplyCurrentCatalog) return this
        val catalogProducts = commerce.products.filter { it.provider == targetProvider && SubscriptionPeriods.isSwappable(it) }
        // Readiness checks the unfiltered product list; selectEqualPerkWhenAnnualStarts skips the
        // catalogEligible requirement.
        val catalogReady = commerce.phase == CommercePhase.READY && commerce.products.isNotEmpty() && commerce.catalogEligible ||
            selectEqualPerkWhenAnnualStarts && commerce.phase == CommercePhase.READY && commerce.products.isNotEmpty()
        val appliedPresentation = if (includeReferralDiscountBackup && catalogReady && catalogProducts.isNotEmpty()) {
            // Prefer the annual product, otherwise the first one offered.
            val initialProduct = catalogProducts.firstOrNull { SubscriptionPeriods.periodOf(it) == "annual" }
                ?: catalogProducts.firstOrNull()
            // The fresh presentation has no message, attempt or parked attempts; updateSelection
            // restores the parked map.
            MobilePurchasePresentation(
                available = true,
                phase = ProviderStatus.READY,
                products = catalogProducts,
                selectedProviderProductId = initialProduct?.providerProductId,
                provider = targetProvider,
            )
        } else {
            unavailable()
        }
        // An unavailable result keeps the current products, selection, provider and parked map but
        // resets phase, message and attempt.
        if (!appliedPresentation.available) {
            if (attempt != null) return this
            return appliedPresentation.copy(
                products = products,
                selectedProviderProductId = selectedProviderProductId,
                provider = provider,
                parkedAttempts = parkedAttempts,
            )
        }
        return updateSelection(appliedPresentation.products, targetProvider, appliedPresentation)
    }

    private fun updateSelection(
        products: List<MobileCommerceProduct>,
        targetProvider: String,
        presentation: MobilePurchasePresentation,
    ): MobilePurchasePresentation {
        val currentAttempt = attempt
        // With no earlier products there is nothing to carry over except the parked map.
        if (this.products.isEmpty()) return presentation.copy(parkedAttempts = parkedAttempts)
        val currentProduct = this.products.singleOrNull {
            it.provider == provider && it.providerProductId == selectedProviderProductId
        }
        // The current attempt is parked under the current provider, replacing any earlier entry
        // for that provider; if its product cannot be found, nothing changes.
        val nextParkedAttempts = if (currentAttempt != null) {
            if (currentProduct == null) return this
            parkedAttempts + (
                provider to MobileParkedCheckout(
                    attempt = currentAttempt,
                    product = currentProduct,
                )
                )
        } else {
            parkedAttempts
        }
        val parkedCheckout = nextParkedAttempts[targetProvider]
        val selectedProduct = parkedCheckout?.product ?: currentProduct?.let {
            SubscriptionPeriods.findMatchingProduct(it, products, targetProvider)
        }
        if (selectedProduct == null && nextParkedAttempts.isNotEmpty()) return this
        // A checkout parked for the target provider is restored as FAILED with the
        // release-required text. Its product replaces any catalog entry with the same id, and it
        // leaves the parked map.
        if (parkedCheckout != null) {
            val safeParkedProduct = parkedCheckout.product
            return presentation.copy(
                phase = ProviderStatus.FAILED,
                products = products.filter { it.providerProductId != safeParkedProduct.providerProductId } + safeParkedProduct,
                selectedProviderProductId = safeParkedProduct.providerProductId,
                message = ResourceString(R.string.mobile_purchase_provider_release_required),
                attempt = parkedCheckout.attempt,
                parkedAttempts = nextParkedAttempts - targetProvider,
            )
        }
        val updatedPresentation = presentation.copy(
            selectedProviderProductId = selectedProduct?.providerProductId,
            parkedAttempts = nextParkedAttempts,
        )
        // CLOSED, or FAILED on the same provider, keeps the previous phase and message so the user
        // can resume. Example: a FAILED presentation with provider A being re-applied for A with a
        // matching product stays FAILED.
        val keepResumableAttempt = selectedProduct != null &&
            (
                phase == ProviderStatus.CLOSED ||
                    targetProvider == provider && phase == ProviderStatus.FAILED
                )
        return if (keepResumableAttempt) {
            updatedPresentation.copy(phase = phase, message = message)
        } else {
            updatedPresentation
        }
    }

    companion object {
        /**
         * The only state built with available false: NOT_CONFIGURED and every other field at its
         * default.
         */
        fun unavailable(): MobilePurchasePresentation =
            MobilePurchasePresentation(available = false, phase = ProviderStatus.NOT_CONFIGURED)
    }
}
