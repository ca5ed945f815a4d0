/*
 * Relays the Mobile Ads initialization callback to the static
 * AdBannerManager.onInitializationComplete, passing along the manager captured at construction and
 * the status unchanged.
 */
package com.zenmetor.bridge;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdBannerCallback implements OnInitializationCompleteListener {
    /**
     * This manager is the first argument of every relayed call.
     */
    public final AdBannerManager manager;

    public AdBannerCallback(AdBannerManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void onInitializationComplete(InitializationStatus status) {
        AdBannerManager.onInitializationComplete(manager, status);
    }
}
