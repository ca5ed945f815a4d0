// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

/** What a navigation template shows of the route. */
public interface NavigationInfo {
}
