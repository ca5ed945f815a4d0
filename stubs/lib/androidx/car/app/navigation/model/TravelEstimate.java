// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;

/** Distance, time and arrival to a step or a destination (the stand-in host shows none, so nothing is kept). */
public final class TravelEstimate {
    private TravelEstimate() {
    }

    public static final class Builder {
        public Builder(Distance remainingDistance, DateTimeWithZone arrivalTimeAtDestination) {
        }

        public Builder setRemainingTimeSeconds(long remainingTimeSeconds) {
            return this;
        }

        public TravelEstimate build() {
            return new TravelEstimate();
        }
    }
}
