// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation;

/** The host's requests to a navigation app. */
public interface NavigationManagerCallback {
    default void onStopNavigation() {
    }

    default void onAutoDriveEnabled() {
    }
}
