// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.model;

/** A button of a template. */
public final class Action {
    private final CarText title;
    private final OnClickListener onClickListener;

    private Action(Builder builder) {
        title = builder.title;
        onClickListener = builder.onClickListener;
    }

    public CarText getTitle() {
        return title;
    }

    /** Not in the library: the stand-in host presses the button through it. */
    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public static final class Builder {
        private CarText title;
        private OnClickListener onClickListener;

        public Builder setTitle(CharSequence title) {
            this.title = CarText.create(title);
            return this;
        }

        /** The stand-in host draws nothing, so the colour is not kept. */
        public Builder setBackgroundColor(CarColor backgroundColor) {
            return this;
        }

        public Builder setOnClickListener(OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public Action build() {
            return new Action(this);
        }
    }
}
