// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the host's cluster shows of a trip in progress. */
public final class Trip {
    private final List<Destination> destinations;
    private final List<TravelEstimate> destinationTravelEstimates;
    private final List<Step> steps;
    private final List<TravelEstimate> stepTravelEstimates;
    private final CarText currentRoad;

    private Trip(Builder builder) {
        destinations = Collections.unmodifiableList(new ArrayList<>(builder.destinations));
        destinationTravelEstimates = Collections.unmodifiableList(new ArrayList<>(builder.destinationTravelEstimates));
        steps = Collections.unmodifiableList(new ArrayList<>(builder.steps));
        stepTravelEstimates = Collections.unmodifiableList(new ArrayList<>(builder.stepTravelEstimates));
        currentRoad = builder.currentRoad;
    }

    public List<Destination> getDestinations() {
        return destinations;
    }

    public List<TravelEstimate> getDestinationTravelEstimates() {
        return destinationTravelEstimates;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public List<TravelEstimate> getStepTravelEstimates() {
        return stepTravelEstimates;
    }

    public CarText getCurrentRoad() {
        return currentRoad;
    }

    public static final class Builder {
        private final List<Destination> destinations = new ArrayList<>();
        private final List<TravelEstimate> destinationTravelEstimates = new ArrayList<>();
        private final List<Step> steps = new ArrayList<>();
        private final List<TravelEstimate> stepTravelEstimates = new ArrayList<>();
        private CarText currentRoad;

        public Builder addDestination(Destination destination, TravelEstimate destinationTravelEstimate) {
            destinations.add(destination);
            destinationTravelEstimates.add(destinationTravelEstimate);
            return this;
        }

        public Builder addStep(Step step, TravelEstimate stepTravelEstimate) {
            steps.add(step);
            stepTravelEstimates.add(stepTravelEstimate);
            return this;
        }

        public Builder setCurrentRoad(CharSequence currentRoad) {
            this.currentRoad = CarText.create(currentRoad);
            return this;
        }

        public Trip build() {
            return new Trip(this);
        }
    }
}
