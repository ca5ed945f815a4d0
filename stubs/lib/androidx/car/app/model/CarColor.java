// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.model;

/** A colour the host resolves by its type. */
public final class CarColor {
    public static final CarColor PRIMARY = new CarColor();
    public static final CarColor RED = new CarColor();

    private CarColor() {
    }
}
