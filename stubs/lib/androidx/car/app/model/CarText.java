// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.model;

/** A text shown on the car screen. */
public final class CarText {
    private final String text;

    private CarText(CharSequence text) {
        this.text = text.toString();
    }

    public static CarText create(CharSequence text) {
        return new CarText(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
