package com.zenmetor.bridge

/**
 * A snapshot of the user's premium entitlement.
 */
data class SubscriptionState(
    val isAdFree: Boolean = false,
    val activePlanLabel: String = "Free (Ad-Supported)",
    val isDebugOverride: Boolean = false,
    val playProductsReady: Boolean = false,
    // Price shown per plan; defaults to each plan's fallback price.
    val priceByPlan: Map<PremiumPlan, String> = PremiumPlan.entries.associateWith { it.fallbackPrice }
)
