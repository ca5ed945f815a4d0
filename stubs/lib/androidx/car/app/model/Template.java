// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.model;

/** What a screen hands the host to show. */
public interface Template {
}
