// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app;

/** A short message the host shows over the car screen. */
public final class CarToast {
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;

    private final CarContext carContext;
    private final CharSequence text;
    private final int duration;

    private CarToast(CarContext carContext, CharSequence text, int duration) {
        this.carContext = carContext;
        this.text = text;
        this.duration = duration;
    }

    public static CarToast makeText(CarContext carContext, CharSequence text, int duration) {
        return new CarToast(carContext, text, duration);
    }

    public void show() {
        carContext.getCarService(AppManager.class).showToast(text, duration);
    }
}
