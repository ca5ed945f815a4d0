/*
 * Serves as a success listener for Play services tasks, a native ad listener and a Billing
 * purchases listener, with owner's type set by the path in use. onNativeAdLoaded always casts
 * owner to AdBannerManager and onPurchasesUpdated to SubscriptionManager, ignoring kind, while
 * onSuccess chooses among eight AuthManager forwarders by kind. An owner of the wrong type throws
 * ClassCastException on the first callback.
 */
package com.zenmetor.bridge;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

/**
 * Forwards task successes, loaded native ads and purchase updates to their handlers;
 * the success handler is selected by {@code kind}.
 */
public final class ResultCallback implements OnSuccessListener<Object>, NativeAd.OnNativeAdLoadedListener, PurchasesUpdatedListener {
    public final int kind;
    /**
     * Held as Object because its type changes with the kind and the callback: an AuthManager-side
     * function object, an AdBannerManager or a SubscriptionManager.
     */
    public final Object owner;

    public ResultCallback(Object owner, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onNativeAdLoaded(NativeAd ad) {
        // The ad is handed over as received; this class keeps no reference to it.
        AdBannerManager.onHomeNativeAdLoaded(((AdBannerManager)owner), ad);
    }

    @Override  // com.android.billingclient.api.PurchasesUpdatedListener
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The billing result and purchase list pass through without being inspected, so any check
        // of the response code happens in SubscriptionManager.
        SubscriptionManager.onPurchasesUpdated(((SubscriptionManager)owner), billingResult, purchases);
    }

    @Override  // com.google.android.gms.tasks.OnSuccessListener
    public void onSuccess(Object result) {
        // There is no case 1, so kind 1, like any value above 7 or below 0, reaches the default
        // branch and casts owner to SignInStepFunction.
        switch (kind) {
            case 0:
                AuthManager.forwardCredentialResult((GoogleSignInFunction) owner, result);
                return;
            case 2:
                AuthManager.forwardVerifyPhoneResult((AuthFlowFunction) owner, result);
                return;
            case 3:
                AuthManager.forwardDeleteAccountResult((AuthResultFunction) owner, result);
                return;
            case 4:
                AuthManager.forwardFallbackResult((GoogleSignInFunction) owner, result);
                return;
            case 5:
                AuthManager.forwardSignInResult((AuthFlowFunction) owner, result);
                return;
            case 6:
                AuthManager.forwardProfileSyncResult((SignInFunction) owner, result);
                return;
            case 7:
                AuthManager.forwardEmailSignInResult((AuthFlowFunction) owner, result);
                return;
            default:
                AuthManager.forwardAutoVerifyResult((SignInStepFunction) owner, result);
                return;
        }
    }
}
