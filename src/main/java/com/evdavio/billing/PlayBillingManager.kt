package com.evdavio.billing

import android.app.Activity
import android.content.Context

import app.logging.FileLogger

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Manages Google Play Billing subscription purchases.
 *
 * Lifecycle:
 * 1. [initialize] — connect to Play Billing, query existing purchases
 * 2. [launchPurchaseFlow] — show the subscription purchase UI
 *
 * After purchase, the resulting purchase token is forwarded to [purchaseObserver].
 */
class PlayBillingManager(
    private val context: Context,
) : PurchasesUpdatedListener {

    /**
     * ALL_PRODUCT_IDS decides which products are queried for details and which purchases count as
     * Pro. A product ID left out of it is never priced and never reported to the observer.
     */
    companion object {
        private const val TAG = "PlayBillingManager"

        /** Default product ID. */
        const val PRODUCT_ID_MONTHLY = "evdavio_pro_monthly"
        const val PRODUCT_ID_YEARLY = "evdavio_pro_yearly"

        /** All subscription product IDs the app considers Pro. */
        val ALL_PRODUCT_IDS = listOf(PRODUCT_ID_MONTHLY, PRODUCT_ID_YEARLY)
    }

    /** Notified with the product ID and purchase token when a purchase is available. */
    var purchaseObserver: PurchaseObserver? = null

    /** Cached product details keyed by product ID. */
    private val productDetailsMap = mutableMapOf<String, ProductDetails>()

    /** Whether the user currently has an active Pro subscription according to Play Billing. */
    private val _hasActiveSubscription = MutableStateFlow(false)
    /**
     * Starts false and stays false until a purchase query succeeds or a purchase completes. A
     * failed query leaves the last value in place.
     */
    val hasActiveSubscription: StateFlow<Boolean> = _hasActiveSubscription.asStateFlow()

    /** Whether the billing client is connected and ready. */
    private val _billingReady = MutableStateFlow(false)
    val billingReady: StateFlow<Boolean> = _billingReady.asStateFlow()

    /**
     * Returns the formatted price (e.g. "$5.99") for the given product.
     * Defaults to monthly if no product ID specified.
     */
    fun getFormattedPrice(productId: String = PRODUCT_ID_MONTHLY): String? {
        val details = productDetailsMap[productId] ?: return null
        // Only the first offer is read. Its pricing phases run in time order, so the last one is
        // the recurring price after any trial or intro phase. For example, phases [free P7D, $5.99
        // P1M] give "$5.99".
        return details.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.lastOrNull()
            ?.formattedPrice
    }

    /**
     * Returns the free trial period string (e.g. "7 days") if available, null otherwise.
     */
    fun getFreeTrialPeriod(productId: String = PRODUCT_ID_MONTHLY): String? {
        val details = productDetailsMap[productId] ?: return null
        val offer = details.subscriptionOfferDetails?.firstOrNull() ?: return null
        // A phase priced at 0 micros is taken as the free trial. An offer with no such phase gives
        // null, not a zero-length period.
        val trialPhase = offer.pricingPhases?.pricingPhaseList?.firstOrNull { phase ->
            phase.priceAmountMicros == 0L
        } ?: return null

        // Parse ISO 8601 duration (e.g. "P7D", "P1M")
        val period = trialPhase.billingPeriod
        // The phase's billingPeriod is an ISO 8601 duration such as "P7D", which is turned into
        // readable text here.
        return parseIsoPeriod(period)
    }

    /**
     * Returns true if the given product has a free trial phase defined.
     */
    fun hasFreeTrial(productId: String = PRODUCT_ID_MONTHLY): Boolean {
        val details = productDetailsMap[productId] ?: return false
        val offer = details.subscriptionOfferDetails?.firstOrNull() ?: return false
        return offer.pricingPhases?.pricingPhaseList?.any { it.priceAmountMicros == 0L } == true
    }

    /**
     * Null before initialize and after destroy. Every path that reads it then does nothing.
     */
    private var billingClient: BillingClient? = null

    fun initialize() {
        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // The purchase query and the product details query both wait until setup reports OK.
        startConnection()
    }

    private fun startConnection() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    FileLogger.info(TAG, "Billing client connected")
                    _billingReady.value = true
                    // Query existing purchases and product details
                    queryExistingPurchases()
                    // These two queries run independently and may finish in either order.
                    queryProductDetails()
                } else {
                    FileLogger.error(TAG, "Billing setup failed: ${billingResult.debugMessage}")
                    _billingReady.value = false
                }
            }

            override fun onBillingServiceDisconnected() {
                // No reconnect happens here. queryExistingPurchases reconnects through
                // ensureConnected, but queryProductDetails and launchPurchaseFlow do not.
                FileLogger.warn(TAG, "Billing service disconnected, will retry on next operation")
                _billingReady.value = false
            }
        })
    }

    /**
     * Ensures the billing client is connected before executing the action.
     * If not connected, starts the connection and executes after setup completes.
     */
    private fun ensureConnected(onReady: () -> Unit) {
        // With no client, onReady is dropped without any log.
        val client = billingClient ?: return
        if (client.isReady) {
            onReady()
        } else {
            // If setup does not return OK, onReady is never run and no error is reported.
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        _billingReady.value = true
                        onReady()
                    }
                }
                override fun onBillingServiceDisconnected() {
                    _billingReady.value = false
                }
            })
        }
    }

    /**
     * Launches the Google Play purchase flow for the given subscription product.
     * Must be called from an Activity context. Returns true if the purchase flow was launched.
     */
    fun launchPurchaseFlow(activity: Activity, productId: String = PRODUCT_ID_MONTHLY): Boolean {
        // Product details come only from a successful queryProductDetails. Until that has run,
        // every launch returns false.
        val details = productDetailsMap[productId] ?: run {
            FileLogger.error(TAG, "Cannot launch purchase — product details not loaded for $productId")
            return false
        }

        // The offer token must come from the same offer whose price and trial the getters show.
        // That is always the first offer.
        val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken
        if (offerToken == null) {
            FileLogger.error(TAG, "Cannot launch purchase — no offer token available for $productId")
            return false
        }

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(offerToken)
                .build()
        )

        // Attach the customer handle as Play's obfuscated account id. See CustomerHandle.
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .setObfuscatedAccountId(CustomerHandle.current(context))
            .build()

        val client = billingClient
        if (client == null || !client.isReady) {
            FileLogger.error(TAG, "Cannot launch purchase — billing client not ready")
            return false
        }

        // OK only means the purchase UI was shown. The outcome arrives later in
        // onPurchasesUpdated.
        val result = client.launchBillingFlow(activity, params)
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Callback for PurchasesUpdatedListener — handles new purchase completions
     * and cancellations from the Google Play purchase flow.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Purchases that are not PURCHASED, such as pending ones allowed by
                // enablePendingPurchases, are skipped here. They show up once they complete,
                // either here or in a later queryExistingPurchases.
                purchases?.forEach { purchase ->
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        FileLogger.info(TAG, "Purchase successful: ${purchase.products}")
                        _hasActiveSubscription.value = true

                        // Acknowledge the purchase
                        if (!purchase.isAcknowledged) {
                            // Play refunds subscriptions that are not acknowledged in time.
                            acknowledgePurchase(purchase)
                        }

                        // Determine which product was purchased
                        val activeProductId = purchase.products.firstOrNull { it in ALL_PRODUCT_IDS }

                        // Forward token to observer, marked as a new purchase
                        if (activeProductId != null) {
                            // isNewPurchase = true separates a purchase that just completed from a
                            // token found again by queryExistingPurchases.
                            purchaseObserver?.onPurchaseAvailable(
                                activeProductId, purchase.purchaseToken, isNewPurchase = true
                            )
                        }
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                FileLogger.info(TAG, "Purchase cancelled by user")
            }
            else -> {
                FileLogger.error(TAG, "Purchase failed: ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * Queries active subscriptions to determine if the user has an active Pro subscription.
     * Forwards active purchase tokens to [purchaseObserver].
     */
    fun queryExistingPurchases() {
        ensureConnected {
            val client = billingClient ?: return@ensureConnected
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()

            client.queryPurchasesAsync(params) { billingResult, purchases ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only PURCHASED subscriptions that match a Pro product ID count toward
                    // hasActiveSubscription.
                    val activePurchases = purchases.filter {
                        it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                            it.products.any { productId -> productId in ALL_PRODUCT_IDS }
                    }
                    val hasActive = activePurchases.isNotEmpty()
                    _hasActiveSubscription.value = hasActive
                    FileLogger.info(TAG, "Subscription query: active=$hasActive, purchases=${purchases.size}")

                    // Every active token is forwarded again on each query. The observer can
                    // receive the same token many times and must treat repeats as no-ops.
                    for (purchase in purchases) {
                        // Acknowledge any active unacknowledged purchases
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                            !purchase.isAcknowledged) {
                            // This also covers purchases whose acknowledgement failed earlier or
                            // was never reached.
                            acknowledgePurchase(purchase)
                        }

                        // Forward active purchase tokens
                        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            val matchedProductId = purchase.products.firstOrNull { it in ALL_PRODUCT_IDS }
                            if (matchedProductId != null) {
                                purchaseObserver?.onPurchaseAvailable(
                                    matchedProductId, purchase.purchaseToken, isNewPurchase = false
                                )
                            }
                        }
                    }
                } else {
                    FileLogger.error(TAG, "Failed to query purchases: ${billingResult.debugMessage}")
                }
            }
        }
    }

    /**
     * Acknowledges a purchase with Google Play.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        val client = billingClient ?: return
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // A failed acknowledgement is only logged. The next queryExistingPurchases tries it again.
        client.acknowledgePurchase(params) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                FileLogger.info(TAG, "Purchase acknowledged")
            } else {
                FileLogger.error(TAG, "Failed to acknowledge purchase: ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * Queries Google Play for all subscription product details and caches them by product ID.
     */
    private fun queryProductDetails() {
        val client = billingClient ?: return

        val productList = ALL_PRODUCT_IDS.map { productId ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        client.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The cache is replaced only on success, so a failed query keeps the previous
                // details. An ID Play did not return is left absent, and the getters give null or
                // false for it.
                productDetailsMap.clear()
                for (details in productDetailsList) {
                    productDetailsMap[details.productId] = details
                    FileLogger.info(TAG, "Product details loaded: ${details.productId} — ${details.name}")
                }
                if (productDetailsMap.isEmpty()) {
                    FileLogger.warn(TAG, "No product details found for $ALL_PRODUCT_IDS")
                }
            } else {
                FileLogger.error(TAG, "Failed to query product details: ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * Parses an ISO 8601 duration string into a human-readable period.
     * Handles days (P7D), months (P1M), and years (P1Y); anything else is returned unchanged.
     */
    private fun parseIsoPeriod(isoPeriod: String): String {
        // Match patterns like P7D, P1M, P1Y
        val dayMatch = Regex("""(\d+)D""").find(isoPeriod)
        // Units are tried in the order days, months, years, and the first match wins. For example,
        // "P7D" gives "7 days", "P1M" gives "1 month" and "P2Y" gives "2 years".
        if (dayMatch != null) {
            // Digits too large for an Int make toIntOrNull return null. The parse then moves on to
            // the next unit.
            val days = dayMatch.groupValues[1].toIntOrNull()
            if (days != null) {
                return "$days days"
            }
        }

        val monthMatch = Regex("""(\d+)M""").find(isoPeriod)
        if (monthMatch != null) {
            val months = monthMatch.groupValues[1].toIntOrNull()
            if (months != null) {
                return "$months month${if (months > 1) "s" else ""}"
            }
        }

        val yearMatch = Regex("""(\d+)Y""").find(isoPeriod)
        if (yearMatch != null) {
            // Unlike days and months, an unparsable year returns the input unchanged.
            val years = yearMatch.groupValues[1].toIntOrNull() ?: return isoPeriod
            return "$years year${if (years > 1) "s" else ""}"
        }

        // Any other unit, such as weeks ("P1W"), comes back as the raw ISO string.
        return isoPeriod
    }

    /**
     * Disconnects the billing client.
     */
    fun destroy() {
        // After this the manager stays inert until initialize builds a new client.
        billingClient?.endConnection()
        billingClient = null
    }

    /**
     * Observer notified when a Play Billing purchase token is available.
     */
    interface PurchaseObserver {
        /**
         * Called for every active Pro purchase: once when it completes, and again on each purchase
         * query.
         */
        fun onPurchaseAvailable(productId: String, purchaseToken: String, isNewPurchase: Boolean)
    }
}
