/*
 * Robolectric tests of the paywall, the premium state and where ads appear in MainActivity. Each
 * test first commits the auth-gate skip and then launches the activity. Purchases are injected by
 * reflection: a synthetic Purchase is handed to the listener held by the SubscriptionManager's
 * BillingClient, then the main looper is idled so the resulting UI updates land.
 */
package com.zenmetor.bridge

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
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

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE


    /**
     * createdFromResId gives the drawable resource a view's background was inflated from, which is
     * how highlighted and badge states are told apart.
     */
    private fun backgroundRes(id: Int) = shadowOf(activity.findViewById<View>(id).background).createdFromResId

    /** Test code only: hands a purchase to the listener the app gave the billing stand-in. */
    private fun deliverPurchase(productId: String, acknowledged: Boolean) {
        // Relies on the private field names billingClient and purchasesUpdatedListener; renaming
        // either breaks this helper.
        val field = SubscriptionManager::class.java.getDeclaredField("billingClient").apply { isAccessible = true }
        val client = field.get(activity.subscriptionManager) as BillingClient
        val listener = BillingClient::class.java.getDeclaredField("purchasesUpdatedListener")
            .apply { isAccessible = true }.get(client) as PurchasesUpdatedListener
        // A minimal purchase: the product, a token and the acknowledged flag that decides the
        // outcome in the premium test.
        val json = """{"productId":"$productId","purchaseToken":"tok-1","acknowledged":$acknowledged}"""
        // An OK result with this one purchase is delivered the same way the billing library would
        // report a completed purchase.
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(Purchase(json, "")))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Without a working billing connection the paywall is expected to show fallback prices.
     * Subscribe and restore should both report billing as unavailable, and the app should stay on
     * the free tier.
     */
    @Test
    fun unpaidPaywallShowsFallbackPricesAndSubscribeCannotStart() {
        activity.click(R.id.settingsUpgradePremiumBtn)
        assertTrue(shown(R.id.premiumPaywallOverlay))
        assertTrue(activity.text(R.id.planPriceMonthly).startsWith("₹49"))
        assertTrue(activity.text(R.id.planPriceQuarterly).startsWith("₹120"))
        assertTrue(activity.text(R.id.planPriceYearly).startsWith("₹400"))
        assertFalse(shown(R.id.paywallDebugToggleBtn))

        activity.click(R.id.planCardYearly)
        // The chosen plan card gets the active background, and the others keep the plain card
        // background.
        assertEquals(R.drawable.bg_premium_active, backgroundRes(R.id.planCardYearly))
        assertEquals(R.drawable.bg_card, backgroundRes(R.id.planCardMonthly))
        activity.click(R.id.paywallSubscribeBtn)
        assertTrue(activity.text(R.id.paywallStatusText).contains("Google Play Billing"))
        activity.click(R.id.paywallRestoreBtn)
        assertEquals("Google Play Billing is unavailable on this device right now.", activity.text(R.id.paywallStatusText))
        activity.click(R.id.paywallCloseBtn)
        assertFalse(shown(R.id.premiumPaywallOverlay))

        assertFalse(activity.subscriptionManager.currentState().isAdFree)
        assertEquals("FREE", activity.text(R.id.settingsPremiumBadge))
        assertEquals(R.drawable.bg_premium_locked, backgroundRes(R.id.safetyPremiumBadge))
    }

    @Test
    fun onlyAnAcknowledgedPurchaseTurnsPremiumOnAndRemovesAds() {
        // Waits until the home ad is on screen, so that its removal after the purchase can be
        // observed.
        waitFor { shown(R.id.homeNativeAdContainer) }
        activity.click(R.id.homePremiumActionBtn)
        activity.click(R.id.paywallSubscribeBtn)

        // An unacknowledged purchase should leave the state free and the ad in place, while the
        // status text reports that acknowledgment is retrying.
        deliverPurchase(PremiumPlan.YEARLY.fallbackProductId, acknowledged = false)
        assertEquals("Purchase received — acknowledgment retrying.", activity.text(R.id.paywallStatusText))
        assertFalse(activity.subscriptionManager.currentState().isAdFree)
        assertTrue(shown(R.id.homeNativeAdContainer))

        deliverPurchase(PremiumPlan.YEARLY.fallbackProductId, acknowledged = true)
        assertEquals("Ad-Free Premium activated! All ads removed.", activity.text(R.id.paywallStatusText))
        for (badge in listOf(R.id.settingsPremiumBadge, R.id.safetyPremiumBadge)) {
            assertEquals("PREMIUM", activity.text(badge))
            assertEquals(R.drawable.bg_premium_active, backgroundRes(badge))
        }
        assertEquals("Ad-Free 1 Year (Google Play)", activity.text(R.id.settingsPremiumStatus))
        activity.click(R.id.homePremiumActionBtn)
        // Once premium, the same home button is expected to open the Play subscriptions page
        // rather than the paywall.
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/account/subscriptions"))
        assertFalse(shown(R.id.homeNativeAdContainer))
        // The ad container is expected to be emptied as well as hidden.
        assertEquals(0, activity.findViewById<ViewGroup>(R.id.homeNativeAdContainer).childCount)
        activity.click(R.id.nav_live)
        assertFalse(shown(R.id.anchoredAdWrapper))
    }

    @Test
    fun adsShowOnHomeAndLiveAndHideWhenFastOrInSettings() {
        waitFor { shown(R.id.homeNativeAdContainer) }
        activity.click(R.id.nav_live)
        waitFor { shown(R.id.anchoredAdWrapper) }
        assertFalse(shown(R.id.homeNativeAdContainer))

        // A reported speed of 42 km/h is expected to hide the anchored ad, and 15 km/h to bring it
        // back.
        activity.renderState(BridgeLiveState(latestCell = JSONObject().put("speedKmh", 42.0)))
        assertFalse(shown(R.id.anchoredAdWrapper))
        activity.renderState(BridgeLiveState(latestCell = JSONObject().put("speedKmh", 15.0)))
        assertTrue(shown(R.id.anchoredAdWrapper))

        // Opening settings hides the anchored ad and closing settings restores it; the map tab
        // hides it as well.
        activity.click(R.id.settingsButton)
        assertFalse(shown(R.id.anchoredAdWrapper))
        activity.click(R.id.closeSettingsButton)
        assertTrue(shown(R.id.anchoredAdWrapper))
        activity.click(R.id.nav_map)
        assertFalse(shown(R.id.anchoredAdWrapper))
    }
}
