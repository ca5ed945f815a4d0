// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation;

import androidx.car.app.navigation.model.Trip;

/** Tells the host when navigation runs and what the trip is (the cluster shows it). */
public class NavigationManager {
    private NavigationManagerCallback callback;
    private boolean navigating;
    private Trip trip;

    /** Created by CarContext. */
    public NavigationManager() {
    }

    public void setNavigationManagerCallback(NavigationManagerCallback callback) {
        this.callback = callback;
    }

    public void navigationStarted() {
        if (navigating) {
            return;
        }
        if (callback == null) {
            throw new IllegalStateException("No callback has been set");
        }
        navigating = true;
    }

    public void navigationEnded() {
        navigating = false;
        trip = null;
    }

    public void updateTrip(Trip trip) {
        if (!navigating) {
            throw new IllegalStateException("Navigation is not started");
        }
        this.trip = trip;
    }

    /** Not in the library: read by the stand-in host. */
    public boolean isNavigating() {
        return navigating;
    }

    /** Not in the library: the last trip sent while navigating, read by the stand-in host. */
    public Trip getTrip() {
        return trip;
    }
}
