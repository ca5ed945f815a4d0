package com.zenmetor.bridge

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PremiumAdsTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        RuntimeEnvironment.getApplication().getSharedPreferences("zenmetor_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("auth_gate_skipped", true).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE


    private fun backgroundRes(id: Int) = shadowOf(activity.findViewById<View>(id).background).createdFromResId

    /** Test code only: hands a purchase to the listener the app gave the billing stand-in. */
    private fun deliverPurchase(productId: String, acknowledged: Boolean) {
        val field = SubscriptionManager::class.java.getDeclaredField("billingClient").apply { isAccessible = true }
        val client = field.get(activity.subscriptionManager) as BillingClient
        val listener = BillingClient::class.java.getDeclaredField("purchasesUpdatedListener")
            .apply { isAccessible = true }.get(client) as PurchasesUpdatedListener
        val json = """{"productId":"$productId","purchaseToken":"tok-1","acknowledged":$acknowledged}"""
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(Purchase(json, "")))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unpaidPaywallShowsFallbackPricesAndSubscribeCannotStart() {
        click(R.id.settingsUpgradePremiumBtn)
        assertTrue(shown(R.id.premiumPaywallOverlay))
        assertTrue(text(R.id.planPriceMonthly).startsWith("₹49"))
        assertTrue(text(R.id.planPriceQuarterly).startsWith("₹120"))
        assertTrue(text(R.id.planPriceYearly).startsWith("₹400"))
        assertFalse(shown(R.id.paywallDebugToggleBtn))

        click(R.id.planCardYearly)
        assertEquals(R.drawable.bg_premium_active, backgroundRes(R.id.planCardYearly))
        assertEquals(R.drawable.bg_card, backgroundRes(R.id.planCardMonthly))
        click(R.id.paywallSubscribeBtn)
        assertTrue(text(R.id.paywallStatusText).contains("Google Play Billing"))
        click(R.id.paywallRestoreBtn)
        assertEquals("Google Play Billing is unavailable on this device right now.", text(R.id.paywallStatusText))
        click(R.id.paywallCloseBtn)
        assertFalse(shown(R.id.premiumPaywallOverlay))

        assertFalse(activity.subscriptionManager.currentState().isAdFree)
        assertEquals("FREE", text(R.id.settingsPremiumBadge))
        assertEquals(R.drawable.bg_premium_locked, backgroundRes(R.id.safetyPremiumBadge))
    }

    @Test
    fun onlyAnAcknowledgedPurchaseTurnsPremiumOnAndRemovesAds() {
        waitFor { shown(R.id.homeNativeAdContainer) }
        click(R.id.homePremiumActionBtn)
        click(R.id.paywallSubscribeBtn)

        deliverPurchase(PremiumPlan.YEARLY.fallbackProductId, acknowledged = false)
        assertEquals("Purchase received — acknowledgment retrying.", text(R.id.paywallStatusText))
        assertFalse(activity.subscriptionManager.currentState().isAdFree)
        assertTrue(shown(R.id.homeNativeAdContainer))

        deliverPurchase(PremiumPlan.YEARLY.fallbackProductId, acknowledged = true)
        assertEquals("Ad-Free Premium activated! All ads removed.", text(R.id.paywallStatusText))
        for (badge in listOf(R.id.settingsPremiumBadge, R.id.safetyPremiumBadge)) {
            assertEquals("PREMIUM", text(badge))
            assertEquals(R.drawable.bg_premium_active, backgroundRes(badge))
        }
        assertEquals("Ad-Free 1 Year (Google Play)", text(R.id.settingsPremiumStatus))
        click(R.id.homePremiumActionBtn)
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/account/subscriptions"))
        assertFalse(shown(R.id.homeNativeAdContainer))
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.homeNativeAdContainer).childCount)
        click(R.id.nav_live)
        assertFalse(shown(R.id.anchoredAdWrapper))
    }

    @Test
    fun adsShowOnHomeAndLiveAndHideWhenFastOrInSettings() {
        waitFor { shown(R.id.homeNativeAdContainer) }
        click(R.id.nav_live)
        waitFor { shown(R.id.anchoredAdWrapper) }
        assertFalse(shown(R.id.homeNativeAdContainer))

        activity.renderState(BridgeLiveState(latestCell = JSONObject().put("speedKmh", 42.0)))
        assertFalse(shown(R.id.anchoredAdWrapper))
        activity.renderState(BridgeLiveState(latestCell = JSONObject().put("speedKmh", 15.0)))
        assertTrue(shown(R.id.anchoredAdWrapper))

        click(R.id.settingsButton)
        assertFalse(shown(R.id.anchoredAdWrapper))
        click(R.id.closeSettingsButton)
        assertTrue(shown(R.id.anchoredAdWrapper))
        click(R.id.nav_map)
        assertFalse(shown(R.id.anchoredAdWrapper))
    }
}
