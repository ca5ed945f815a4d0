/*
 * Renders subscription state into the premium badges, home banner, plan prices and paywall, and
 * routes plan choice, purchase and management to subscriptionManager. subscriptionState and
 * selectedPremiumPlan are kept on the activity between calls, so the banner button and Subscribe
 * act on what was last rendered or chosen. Both the ad-free flag and the stream's speed end in
 * updateAdContext.
 */
package com.zenmetor.bridge

import android.view.View
import android.widget.TextView

/**
 * Plan cards and price labels are keyed by plan, so selection and prices can loop over the same
 * plans.
 */
private val planCards = mapOf(
    PremiumPlan.MONTHLY to R.id.planCardMonthly,
    PremiumPlan.QUARTERLY to R.id.planCardQuarterly,
    PremiumPlan.YEARLY to R.id.planCardYearly,
)

private val planPrices = mapOf(
    PremiumPlan.MONTHLY to R.id.planPriceMonthly,
    PremiumPlan.QUARTERLY to R.id.planPriceQuarterly,
    PremiumPlan.YEARLY to R.id.planPriceYearly,
)

/** Badges, home banner, plan prices and the debug toggle from the subscription state; ads follow it. */
internal fun MainActivity.renderPremiumState(state: SubscriptionState) {
    // Stored so that onHomePremiumAction decides from the state last rendered.
    subscriptionState = state
    val premiumBg = if (state.isAdFree) R.drawable.bg_premium_active else R.drawable.bg_premium_locked
    for (id in listOf(R.id.settingsPremiumBadge, R.id.safetyPremiumBadge)) {
        val badge = findViewById<TextView>(id)
        badge.setBackgroundResource(premiumBg)
        badge.text = if (state.isAdFree) "PREMIUM" else "FREE"
    }
    findViewById<TextView>(R.id.settingsPremiumStatus).text = state.activePlanLabel
    findViewById<View>(R.id.homePremiumBannerCard).setBackgroundResource(premiumBg)
    findViewById<TextView>(R.id.homePremiumTitle).text = if (state.isAdFree) "Premium active" else "Premium"
    findViewById<TextView>(R.id.homePremiumSubtitle).text =
        if (state.isAdFree) state.activePlanLabel else "No ads and every safety feature"
    findViewById<TextView>(R.id.homePremiumActionBtn).text = if (state.isAdFree) "Manage" else "Upgrade"
    planPrices.forEach { (plan, id) ->
        val price = state.priceByPlan[plan] ?: plan.fallbackPrice
        // A plan missing from priceByPlan shows its fallbackPrice. Blank parts are dropped, so an
        // empty badge leaves no trailing space.
        findViewById<TextView>(id).text = listOf(price, plan.periodLabel, plan.badge).filter { it.isNotBlank() }.joinToString(" ")
    }
    findViewById<View>(R.id.paywallDebugToggleBtn).visibility =
        if (subscriptionManager.isDebuggableApp()) View.VISIBLE else View.GONE
    updateAdContext()
}

internal fun MainActivity.openPaywall() {
    // Repaints the plan cards so the last chosen plan is highlighted each time the paywall opens.
    selectPremiumPlan(selectedPremiumPlan)
    setPaywallOpen(true)
}

internal fun MainActivity.selectPremiumPlan(plan: PremiumPlan) {
    selectedPremiumPlan = plan
    planCards.forEach { (p, id) ->
        findViewById<View>(id).setBackgroundResource(if (p == plan) R.drawable.bg_premium_active else R.drawable.bg_card)
    }
}

/** Home banner button: the paywall, or Play's subscription page once premium. */
internal fun MainActivity.onHomePremiumAction() {
    if (subscriptionState.isAdFree) subscriptionManager.openManageSubscription(this) else openPaywall()
}

internal fun MainActivity.subscribeToSelectedPlan() {
    subscriptionManager.launchPurchase(this, selectedPremiumPlan, MainActivityFunction(this, 5))
}

internal fun MainActivity.toggleDebugPremiumPreview() {
    val on = subscriptionManager.toggleDebugAdFreePreview()
    findViewById<TextView>(R.id.paywallStatusText).text = if (on) "Debug ad-free preview on" else "Debug ad-free preview off"
}

/** Subscription messages arrive on any thread; they are shown on the UI thread (ActivityRunnable 1–3). */
internal fun MainActivity.postSubscriptionMessage(message: String, kind: Int): Any {
    runOnUiThread(ActivityRunnable(this, message, kind))
    // The Any return type is met with Unit, so callers get no result.
    return Unit
}

/** Ads hide above 15 km/h: each new speed of the service's latest sample reaches the ad context. */
internal fun MainActivity.onSpeedForAds(state: BridgeLiveState) {
    // A missing sample or speed counts as 0 km/h.
    val speedKmh = state.latestCell?.optDouble("speedKmh", 0.0) ?: 0.0
    // The comparison is exact, so an unchanged speed skips updateAdContext while any change,
    // however small, recomputes it.
    if (speedKmh == currentSpeedKmh) return
    currentSpeedKmh = speedKmh
    updateAdContext()
}
