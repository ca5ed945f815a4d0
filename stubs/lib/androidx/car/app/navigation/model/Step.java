// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarText;

/** One instruction of a route. */
public final class Step {
    private final CarText cue;
    private final Maneuver maneuver;

    private Step(Builder builder) {
        cue = builder.cue;
        maneuver = builder.maneuver;
    }

    public CarText getCue() {
        return cue;
    }

    public Maneuver getManeuver() {
        return maneuver;
    }

    public static final class Builder {
        private final CarText cue;
        private Maneuver maneuver;

        public Builder(CharSequence cue) {
            this.cue = CarText.create(cue);
        }

        public Builder setManeuver(Maneuver maneuver) {
            this.maneuver = maneuver;
            return this;
        }

        public Step build() {
            return new Step(this);
        }
    }
}
