package com.zenmetor.bridge;

import org.maplibre.android.offline.OfflineRegion;

/** Runs the step selected by {@code kind} on {@code target} with {@code tileLimit}. */
public final class OfflineRegionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final long tileLimit;

    public OfflineRegionRunnable(Object owner, long value, int kind) {
        super();
        this.kind = kind;
        target = owner;
        tileLimit = value;
    }

    @Override
    public final void run() {
        // Kind 0 needs target to be a NativeMapController and any other kind an
        // OfflineRegionObserver, or the cast throws. The limit goes unchanged to either.
        switch (kind) {
            case 0: {
                OfflineRegionProgressObserver.reportTileLimit(((NativeMapController)target), tileLimit);
                return;
            }
            default: {
                ((OfflineRegion.OfflineRegionObserver)target).mapboxTileCountLimitExceeded(tileLimit);
            }
        }
    }
}
