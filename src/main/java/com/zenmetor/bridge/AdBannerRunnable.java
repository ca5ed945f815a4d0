/*
 * Wraps an AdBannerManager and a kind so one of two static manager steps can be posted as a
 * Runnable. Kind 0 loads ads, and every other kind, including negatives, runs the anchored
 * adaptive banner load.
 */
package com.zenmetor.bridge;

/** Runs the AdBannerManager step selected by {@code kind}. */
public final class AdBannerRunnable implements Runnable {
    public final int kind;
    public final AdBannerManager manager;

    public AdBannerRunnable(AdBannerManager manager, int kind) {
        super();
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Each branch returns at once, so exactly one step runs per call.
        switch (kind) {
            case 0: {
                AdBannerManager.loadAds(manager);
                return;
            }
            default: {
                AdBannerManager.runLoadAnchoredAdaptiveBanner(manager);
                return;
            }
        }
    }
}
