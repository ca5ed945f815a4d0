package com.zenmetor.bridge;

/** Runs the NativeMapController step selected by {@code kind}. */
public final class MapRunnable implements Runnable {
    public final int kind;
    public final NativeMapController controller;

    public MapRunnable(NativeMapController target, int kind) {
        super();
        this.kind = kind;
        controller = target;
    }

    @Override
    public final void run() {
        // Only 0 shows the HUD alert banner; every other kind reports the offline cache as
        // cleared.
        switch (kind) {
            case 0: {
                NativeMapController.showHudAlertBanner(controller);
                return;
            }
            default: {
                ClearOfflineRegionsListCallback.reportCacheCleared(controller);
            }
        }
    }
}
