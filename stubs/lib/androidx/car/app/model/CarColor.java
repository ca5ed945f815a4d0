// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.model;

/** A colour the host resolves by its type. */
public final class CarColor {
    public static final int TYPE_PRIMARY = 2;
    public static final int TYPE_RED = 4;

    public static final CarColor PRIMARY = new CarColor(TYPE_PRIMARY);
    public static final CarColor RED = new CarColor(TYPE_RED);

    private final int type;

    private CarColor(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
