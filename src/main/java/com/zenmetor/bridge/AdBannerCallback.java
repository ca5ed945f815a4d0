package com.zenmetor.bridge;

public final class AdBannerCallback {
    public final AdBannerManager manager;

    public AdBannerCallback(AdBannerManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * Forwards the status together with the captured manager; nothing is checked here.
     */
    public final void onInitialized(t1.b_2 status) {
        AdBannerManager$initialize$1.onInitializationComplete(manager, status);
    }
}
