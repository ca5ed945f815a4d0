// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

/** What the host's cluster shows of a trip in progress (the stand-in host has no cluster, so nothing is kept). */
public final class Trip {
    private Trip() {
    }

    public static final class Builder {
        public Builder addDestination(Destination destination, TravelEstimate destinationTravelEstimate) {
            return this;
        }

        public Builder addStep(Step step, TravelEstimate stepTravelEstimate) {
            return this;
        }

        public Builder setCurrentRoad(CharSequence currentRoad) {
            return this;
        }

        public Trip build() {
            return new Trip();
        }
    }
}
