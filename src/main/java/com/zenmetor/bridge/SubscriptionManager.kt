/*
 * Keeps an ad-free subscription entitlement in step with Google Play Billing, SharedPreferences
 * and the signed-in user's Firestore document. A Play connection is opened first; once it is
 * ready, product details are turned into per-plan offers and existing purchases are checked.
 * launchPurchase opens checkout for a resolved offer, and Play's purchase updates come back
 * through onPurchasesUpdated. From there handlePurchase acknowledges the purchase, and
 * grantEntitlement writes the flag, label and token before mirroring them to Firestore. Every
 * state change goes back to the caller as a fresh SubscriptionState built by currentState, which
 * reads the cached prefs and offers.
 */
package com.zenmetor.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Google Play Billing subscription manager for the Ad-Free Premium product
 * ([SUBSCRIPTION_PRODUCT_ID]) and its per-plan fallback products.
 *
 * ### Local cache + Firestore sync
 *   • SharedPreferences `ad_free_premium` flag toggled by Play callbacks.
 *   • Mirrored to the signed-in user's Firestore document.
 *
 * ### Production safety
 *   • When no offer is resolved for a plan, the launch flow refuses with a
 *     message instead of granting entitlement.
 */
class SubscriptionManager(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onStateChanged: (SubscriptionState) -> Any?,
) {
    /**
     * Holds the ad-free flag, plan label, purchase token and debug override. currentState reads
     * only this cache, never Play directly.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Written only inside the synchronized block in querySubscriptionOffers. launchPurchase reads
     * it under the same lock. An empty map means no Play offer has resolved yet.
     */
    private val resolvedOffers = mutableMapOf<PremiumPlan, ResolvedOffer>()
    /**
     * Pending purchases are enabled, so a purchase can arrive in the PENDING state and reach that
     * branch of handlePurchase without granting anything.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(ResultCallback(this, 0))
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build()
        )
        .build()

    /**
     * Set by launchPurchase and reused by later purchase callbacks to talk to that caller. Until
     * the first launchPurchase it is null, so those messages are dropped.
     */
    private var pendingStatusCallback: ((String) -> Any?)? = null
    /**
     * Set once by destroy and never cleared. After that, connection, offer queries and restores
     * return early.
     */
    private var destroyed = false

    /**
     * Open the Play Store subscription management page for this product.
     */
    fun openManageSubscription(activity: Activity) {
        // runCatching keeps a failed startActivity from crashing the caller, for example when no
        // app can handle the URL. The failure is only logged.
        runCatching {
            val sku = SUBSCRIPTION_PRODUCT_ID
            val pkg = activity.packageName
            val uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=$sku&package=$pkg")
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        }.onFailure { Log.w(TAG, "openManageSubscription failed: ${it.message}") }
    }

    /**
     * Example: the stored flag is false in a debuggable build with the override on, so owned is
     * true and the label is "Ad-Free Preview (Debug)". When the stored flag is true, the debug
     * override never changes the label. A stored label that is blank falls back to the generic
     * Google Play label.
     */
    fun currentState(): SubscriptionState {
        val persisted = prefs.getBoolean(KEY_AD_FREE, false)
        val debug = isDebuggableApp() && prefs.getBoolean(KEY_DEBUG_OVERRIDE, false)
        val owned = persisted || debug
        val planLabel = when {
            debug && !persisted -> "Ad-Free Preview (Debug)"
            persisted -> prefs.getString(KEY_PLAN_LABEL, null)?.takeIf { it.isNotBlank() }
                ?: "Ad-Free Premium (Google Play)"
            else -> "Free (Ad-Supported)"
        }
        // Every plan gets a price: the Play-formatted one once resolved, otherwise the plan's
        // fallbackPrice.
        val optionMap = PremiumPlan.entries.associateWith { plan ->
            resolvedOffers[plan]?.formattedPrice ?: plan.fallbackPrice
        }
        // playProductsReady turns true as soon as at least one plan has a resolved offer.
        return SubscriptionState(
            isAdFree = owned,
            activePlanLabel = planLabel,
            isDebugOverride = debug,
            playProductsReady = resolvedOffers.isNotEmpty(),
            priceByPlan = optionMap,
        )
    }

    /**
     * Reads the debuggable bit from the installed application's flags, so the result follows the
     * build type.
     */
    fun isDebuggableApp(): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * In a non-debuggable build this returns false and writes nothing. Otherwise it flips the
     * stored override, notifies listeners and returns the new value.
     */
    fun toggleDebugAdFreePreview(): Boolean {
        if (!isDebuggableApp()) return false
        val newValue = !prefs.getBoolean(KEY_DEBUG_OVERRIDE, false)
        prefs.edit().putBoolean(KEY_DEBUG_OVERRIDE, newValue).apply()
        notifyStateChanged()
        return newValue
    }

    /** Begin a Play Billing connection; if already connected, refresh offers and purchases. */
    fun startConnection() {
        if (destroyed) return
        runCatching {
            // When the client is already connected, calling startConnection again is skipped and
            // offers and purchases are refreshed directly.
            if (billingClient.isReady) {
                querySubscriptionOffers()
                restorePurchases(silent = true)
                return
            }
            // Offers and purchases are loaded only after setup reports OK. A disconnect is only
            // logged, so reconnecting waits for the next startConnection call, such as the one
            // made by launchPurchase.
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (destroyed) return
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.i(TAG, "BillingClient ready")
                        querySubscriptionOffers()
                        restorePurchases(silent = true)
                    } else {
                        Log.w(TAG, "Billing setup returned ${billingResult.responseCode}: ${billingResult.debugMessage}")
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Log.w(TAG, "Billing service disconnected")
                }
            })
        }.onFailure { Log.w(TAG, "startConnection error: ${it.message}") }
    }

    /**
     * Query Google Play for the subscription products and cache the resolved
     * per-plan offers so the UI can display Play-formatted prices. Plans
     * without a resolved offer fall back to [PremiumPlan.fallbackPrice].
     */
    fun querySubscriptionOffers() {
        // Returns without any message when the client is not connected; currentState then keeps
        // showing fallback prices.
        if (destroyed || !billingClient.isReady) return
        // The suspending queryProductDetails extension runs on the IO dispatcher.
        // notifyStateChanged below is therefore called from that thread too.
        scope.launch(Dispatchers.IO) {
            runCatching {
                // distinct drops repeated IDs, for example if a plan's fallbackProductId equals
                // SUBSCRIPTION_PRODUCT_ID.
                val products = listOf(
                    SUBSCRIPTION_PRODUCT_ID,
                    PremiumPlan.MONTHLY.fallbackProductId,
                    PremiumPlan.QUARTERLY.fallbackProductId,
                    PremiumPlan.YEARLY.fallbackProductId,
                ).distinct().map { productId ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
                val queryParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build()
                val result = billingClient.queryProductDetails(queryParams)
                if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val details = result.productDetailsList.orEmpty()
                    // The map is cleared and rebuilt only on an OK response, so offers missing
                    // from this reply disappear. A failed query keeps the previous offers.
                    synchronized(resolvedOffers) {
                        resolvedOffers.clear()
                        details.forEach { productDetail ->
                            val offers = productDetail.subscriptionOfferDetails.orEmpty()
                            // For the main product, each plan is matched to the offer whose
                            // basePlanId equals the plan's. The price comes from the first pricing
                            // phase in that offer's list.
                            if (productDetail.productId == SUBSCRIPTION_PRODUCT_ID) {
                                PremiumPlan.entries.forEach { plan ->
                                    val tier = offers.find { it.basePlanId == plan.basePlanId }
                                    if (tier != null) {
                                        val price = tier.pricingPhases.pricingPhaseList.firstOrNull()?.formattedPrice
                                            ?: plan.fallbackPrice
                                        resolvedOffers[plan] = ResolvedOffer(
                                            details = productDetail,
                                            offerToken = tier.offerToken,
                                            formattedPrice = price,
                                        )
                                    }
                                }
                            } else {
                                // A fallback product fills its plan from its first offer, and only
                                // when the plan is still empty. The main-product branch assigns
                                // without checking, so the main product's offer wins whatever
                                // order Play returns the products in.
                                PremiumPlan.entries.find { it.fallbackProductId == productDetail.productId }
                                    ?.let { plan ->
                                        offers.firstOrNull()?.let { tier ->
                                            if (!resolvedOffers.containsKey(plan)) {
                                                val price = tier.pricingPhases.pricingPhaseList.firstOrNull()?.formattedPrice
                                                    ?: plan.fallbackPrice
                                                resolvedOffers[plan] = ResolvedOffer(
                                                    details = productDetail,
                                                    offerToken = tier.offerToken,
                                                    formattedPrice = price,
                                                )
                                            }
                                        }
                                    }
                            }
                        }
                    }
                    Log.i(TAG, "Queried ${resolvedOffers.size} Play subscription offer(s)")
                    // Listeners rebuild their state so Play-formatted prices replace the fallback
                    // ones.
                    notifyStateChanged()
                } else {
                    Log.w(TAG, "queryProductDetails code=${result.billingResult.responseCode}: ${result.billingResult.debugMessage}")
                }
            }.onFailure { Log.w(TAG, "querySubscriptionOffers failed: ${it.message}") }
        }
    }

    /** Restore purchases — also wires up state sync and Firestore mirror. */
    fun restorePurchases(silent: Boolean = false, onMessage: ((String) -> Any?)? = null) {
        if (destroyed) return
        // While disconnected, nothing in prefs or Firestore changes.
        if (!billingClient.isReady) {
            if (!silent) onMessage?.invoke("Google Play Billing is unavailable on this device right now.")
            return
        }
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        // A non-OK reply leaves the cached entitlement unchanged.
        billingClient.queryPurchasesAsync(params) { result, purchases ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                if (!silent) onMessage?.invoke("Unable to check Play purchases (${result.responseCode}).")
                return@queryPurchasesAsync
            }
            val expected = setOf(
                SUBSCRIPTION_PRODUCT_ID,
                PremiumPlan.MONTHLY.fallbackProductId,
                PremiumPlan.QUARTERLY.fallbackProductId,
                PremiumPlan.YEARLY.fallbackProductId,
            )
            // Only a PURCHASED purchase counts here. If the account holds only a PENDING purchase,
            // it is treated as having none and the entitlement is cleared below.
            val valid = purchases.firstOrNull { purchase ->
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    purchase.products.any { productId -> productId in expected }
            }
            if (valid != null) {
                // notifyUser is false so the activation text goes out through onMessage rather
                // than pendingStatusCallback.
                handlePurchase(valid, notifyUser = false)
                if (!silent) onMessage?.invoke("Restored Ad-Free Premium subscription!")
            } else {
                // Clears flag, label and token but leaves the debug override, so a debug preview
                // survives a failed restore.
                prefs.edit()
                    .putBoolean(KEY_AD_FREE, false)
                    .remove(KEY_PLAN_LABEL)
                    .remove(KEY_PURCHASE_TOKEN)
                    .apply()
                syncEntitlementToFirestore(false, "Free (Ad-Supported)")
                notifyStateChanged()
                if (!silent) onMessage?.invoke("No active Play subscription found for this account.")
            }
        }
    }

    /**
     * Launch Play Billing's subscription flow for the chosen [plan] using its
     * resolved offer.
     *
     * When the offer hasn't been resolved we surface a clear actionable
     * message instead of granting any fallback entitlement.
     */
    fun launchPurchase(
        activity: Activity,
        plan: PremiumPlan,
        onMessage: (String) -> Any?,
    ) {
        // Stored before any check, so even a rejected attempt makes this caller the target of
        // later purchase updates.
        pendingStatusCallback = onMessage
        val offer = synchronized(resolvedOffers) { resolvedOffers[plan] }

        // The purchase is not queued. The user is asked to retry after the connection comes up.
        if (!billingClient.isReady) {
            startConnection()
            onMessage("Connecting to Google Play Billing... please try again in a moment.")
            return
        }

        // A refresh is started so a retry can find the offer once Play returns it. No entitlement
        // is granted on this path.
        if (offer == null) {
            querySubscriptionOffers()
            onMessage(
                "Play Store product '$SUBSCRIPTION_PRODUCT_ID' (${plan.basePlanId}, ${plan.fallbackPrice}) is not live on Google Play yet. Publish the subscription in Play Console to accept real payments."
            )
            return
        }

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(offer.details)
            .setOfferToken(offer.offerToken)
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()
        val launch = billingClient.launchBillingFlow(activity, flowParams)
        // Only a failure to open checkout is reported here. The purchase outcome arrives later
        // through onPurchasesUpdated.
        if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
            // Play's debug message is preferred. When it is blank, the response code is put into a
            // generic message.
            val msg = launch.debugMessage.ifBlank { "Unable to open Google Play checkout (code ${launch.responseCode})." }
            onMessage(msg)
        }
    }

    /** Tear down the BillingClient connection. */
    fun destroy() {
        // The flag is set before the connection ends, so a setup callback that arrives late
        // returns without querying.
        destroyed = true
        runCatching { billingClient.endConnection() }
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    private fun handlePurchase(purchase: Purchase, notifyUser: Boolean) {
        // Only PURCHASED and PENDING are handled. Any other state is ignored without a message.
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                val expected = setOf(
                    SUBSCRIPTION_PRODUCT_ID,
                    PremiumPlan.MONTHLY.fallbackProductId,
                    PremiumPlan.QUARTERLY.fallbackProductId,
                    PremiumPlan.YEARLY.fallbackProductId,
                )
                // A purchase whose products are all outside the four known IDs is ignored.
                val matches = purchase.products.isNotEmpty() && purchase.products.any { it in expected }
                if (!matches) return

                // Play Billing refunds purchases that are not acknowledged in time, so entitlement
                // is granted only after acknowledgment succeeds. If it fails, nothing is stored; a
                // later restore still sees isAcknowledged false and tries again.
                if (!purchase.isAcknowledged) {
                    val ackParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    billingClient.acknowledgePurchase(ackParams) { ackResult ->
                        if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "Subscription purchase acknowledged")
                            grantEntitlement(purchase, notifyUser)
                        } else {
                            Log.w(TAG, "acknowledgePurchase failed: ${ackResult.responseCode} ${ackResult.debugMessage}")
                            if (notifyUser) pendingStatusCallback?.invoke("Purchase received — acknowledgment retrying.")
                        }
                    }
                } else {
                    grantEntitlement(purchase, notifyUser)
                }
            }
            // A pending payment grants nothing. The entitlement arrives only when a later update
            // reports PURCHASED.
            Purchase.PurchaseState.PENDING -> {
                if (notifyUser) pendingStatusCallback?.invoke("Payment pending confirmation from Google Play...")
            }
        }
    }

    private fun grantEntitlement(purchase: Purchase, notifyUser: Boolean) {
        // Yearly is checked first, then quarterly, then monthly. Example: a purchase whose only
        // product is SUBSCRIPTION_PRODUCT_ID gets the generic label whatever base plan was bought,
        // because base plans are not in the products list.
        val planLabel = when {
            purchase.products.contains(PremiumPlan.YEARLY.fallbackProductId) -> "Ad-Free 1 Year (Google Play)"
            purchase.products.contains(PremiumPlan.QUARTERLY.fallbackProductId) -> "Ad-Free 3 Months (Google Play)"
            purchase.products.contains(PremiumPlan.MONTHLY.fallbackProductId) -> "Ad-Free 1 Month (Google Play)"
            else -> "Ad-Free Premium (Google Play)"
        }
        // apply updates the in-memory prefs right away, so the currentState call in
        // notifyStateChanged already sees the grant.
        prefs.edit()
            .putBoolean(KEY_AD_FREE, true)
            .putString(KEY_PLAN_LABEL, planLabel)
            .putString(KEY_PURCHASE_TOKEN, purchase.purchaseToken)
            .apply()
        syncEntitlementToFirestore(true, planLabel)
        notifyStateChanged()
        if (notifyUser) {
            pendingStatusCallback?.invoke("Ad-Free Premium activated! All ads removed.")
        }
    }

    /** Mirror entitlement state to Firestore so cross-device restores stay in sync. */
    private fun syncEntitlementToFirestore(adFree: Boolean, planLabel: String) {
        runCatching {
            // runCatching is inline, so this return leaves the whole method. A signed-out user
            // gets no Firestore write at all.
            val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
            // merge writes only these three fields and keeps the rest of the user document. The
            // returned Task is not observed, so only exceptions thrown while starting the write
            // are caught.
            FirebaseFirestore.getInstance().collection("users").document(uid).set(
                mapOf(
                    "adFreePremium" to adFree,
                    "adFreePlanLabel" to planLabel,
                    "subscriptionUpdatedAt" to com.google.firebase.firestore.FieldValue.serverTimestamp(),
                ),
                com.google.firebase.firestore.SetOptions.merge(),
            )
        }.onFailure {
            Log.w(TAG, "Firestore subscription sync skipped: ${it.message}")
        }
    }

    /**
     * Builds a complete new state each time rather than passing along only what changed.
     */
    private fun notifyStateChanged() {
        onStateChanged(currentState())
    }

    companion object {
        private const val TAG = "SubscriptionManager"
        private const val PREFS_NAME = "zenmetor_prefs"
        private const val KEY_AD_FREE = "ad_free_premium"
        private const val KEY_PLAN_LABEL = "ad_free_plan_label"
        private const val KEY_PURCHASE_TOKEN = "ad_free_purchase_token"
        private const val KEY_DEBUG_OVERRIDE = "ad_free_debug_override"
        /**
         * Public because the product ID also appears in messages and in the manage-subscription
         * URL.
         */
        const val SUBSCRIPTION_PRODUCT_ID = "zenmetor_adfree_premium"

        /** The billing client's purchase listener (ResultCallback) hands each update here. */
        @JvmStatic
        fun onPurchasesUpdated(manager: SubscriptionManager, billingResult: BillingResult, purchases: List<Purchase>?): Unit = with(manager) {
            // Every branch reports through pendingStatusCallback, so a user who never called
            // launchPurchase gets no text.
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // An OK reply with no purchases still gets a completion message, but nothing
                    // is granted.
                    if (!purchases.isNullOrEmpty()) {
                        // notifyUser is true, so pending, acknowledgment-retry and activation
                        // messages reach the caller.
                        purchases.forEach { handlePurchase(it, notifyUser = true) }
                    } else {
                        pendingStatusCallback?.invoke("Purchase completed.")
                    }
                }
                BillingClient.BillingResponseCode.USER_CANCELED ->
                    pendingStatusCallback?.invoke("Purchase canceled.")
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    pendingStatusCallback?.invoke("Subscription already owned — restoring now...")
                    // Restores with messages on, sending the outcome to the same callback that
                    // started the purchase.
                    restorePurchases(silent = false, onMessage = pendingStatusCallback)
                }
                else -> {
                    // Any other code falls back to Play's debug message, or to the numeric code
                    // when that message is blank.
                    val msg = billingResult.debugMessage.ifBlank {
                        "Billing error (${billingResult.responseCode})"
                    }
                    pendingStatusCallback?.invoke(msg)
                }
            }
        }
    }
}
