// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

import androidx.car.app.model.Distance;

/** The current step and the step after it (the distance to it is not kept: the stand-in host shows none). */
public final class RoutingInfo implements NavigationInfo {
    private final Step currentStep;
    private final Step nextStep;

    private RoutingInfo(Builder builder) {
        currentStep = builder.currentStep;
        nextStep = builder.nextStep;
    }

    public Step getCurrentStep() {
        return currentStep;
    }

    public Step getNextStep() {
        return nextStep;
    }

    public static final class Builder {
        private Step currentStep;
        private Step nextStep;

        public Builder setCurrentStep(Step currentStep, Distance currentDistance) {
            this.currentStep = currentStep;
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
