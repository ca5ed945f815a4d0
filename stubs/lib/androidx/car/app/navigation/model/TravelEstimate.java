// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

import androidx.car.app.model.DateTimeWithZone;
import androidx.car.app.model.Distance;

/** Distance, time and arrival to a step or a destination. */
public final class TravelEstimate {
    public static final long REMAINING_TIME_UNKNOWN = -1L;

    private final Distance remainingDistance;
    private final DateTimeWithZone arrivalTimeAtDestination;
    private final long remainingTimeSeconds;

    private TravelEstimate(Builder builder) {
        remainingDistance = builder.remainingDistance;
        arrivalTimeAtDestination = builder.arrivalTimeAtDestination;
        remainingTimeSeconds = builder.remainingTimeSeconds;
    }

    public Distance getRemainingDistance() {
        return remainingDistance;
    }

    public DateTimeWithZone getArrivalTimeAtDestination() {
        return arrivalTimeAtDestination;
    }

    public long getRemainingTimeSeconds() {
        return remainingTimeSeconds;
    }

    public static final class Builder {
        private final Distance remainingDistance;
        private final DateTimeWithZone arrivalTimeAtDestination;
        private long remainingTimeSeconds = REMAINING_TIME_UNKNOWN;

        public Builder(Distance remainingDistance, DateTimeWithZone arrivalTimeAtDestination) {
            this.remainingDistance = remainingDistance;
            this.arrivalTimeAtDestination = arrivalTimeAtDestination;
        }

        public Builder setRemainingTimeSeconds(long remainingTimeSeconds) {
            this.remainingTimeSeconds = remainingTimeSeconds;
            return this;
        }

        public TravelEstimate build() {
            return new TravelEstimate(this);
        }
    }
}
