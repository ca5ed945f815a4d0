// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app;

import android.graphics.Rect;

/** Receives the surface the host gives an app that draws its own map. */
public interface SurfaceCallback {
    default void onSurfaceAvailable(SurfaceContainer surfaceContainer) {
    }

    default void onVisibleAreaChanged(Rect visibleArea) {
    }

    default void onStableAreaChanged(Rect stableArea) {
    }

    default void onSurfaceDestroyed(SurfaceContainer surfaceContainer) {
    }
}
