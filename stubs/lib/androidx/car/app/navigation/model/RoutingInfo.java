// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

import androidx.car.app.model.Distance;

/** The current step, the distance to it, and the step after it. */
public final class RoutingInfo implements NavigationInfo {
    private final Step currentStep;
    private final Distance currentDistance;
    private final Step nextStep;

    private RoutingInfo(Builder builder) {
        currentStep = builder.currentStep;
        currentDistance = builder.currentDistance;
        nextStep = builder.nextStep;
    }

    public Step getCurrentStep() {
        return currentStep;
    }

    public Distance getCurrentDistance() {
        return currentDistance;
    }

    public Step getNextStep() {
        return nextStep;
    }

    public static final class Builder {
        private Step currentStep;
        private Distance currentDistance;
        private Step nextStep;

        public Builder setCurrentStep(Step currentStep, Distance currentDistance) {
            this.currentStep = currentStep;
            this.currentDistance = currentDistance;
            return this;
        }

        public Builder setNextStep(Step nextStep) {
            this.nextStep = nextStep;
            return this;
        }

        public RoutingInfo build() {
            return new RoutingInfo(this);
        }
    }
}
