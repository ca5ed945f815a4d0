// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.Template;

/** The template of a navigation app: its map surface with actions and routing info on top. */
public final class NavigationTemplate implements Template {
    private final ActionStrip actionStrip;
    private final CarColor backgroundColor;
    private final NavigationInfo navigationInfo;
    private final TravelEstimate destinationTravelEstimate;

    private NavigationTemplate(Builder builder) {
        actionStrip = builder.actionStrip;
        backgroundColor = builder.backgroundColor;
        navigationInfo = builder.navigationInfo;
        destinationTravelEstimate = builder.destinationTravelEstimate;
    }

    public ActionStrip getActionStrip() {
        return actionStrip;
    }

    public CarColor getBackgroundColor() {
        return backgroundColor;
    }

    public NavigationInfo getNavigationInfo() {
        return navigationInfo;
    }

    public TravelEstimate getDestinationTravelEstimate() {
        return destinationTravelEstimate;
    }

    public static final class Builder {
        private ActionStrip actionStrip;
        private CarColor backgroundColor;
        private NavigationInfo navigationInfo;
        private TravelEstimate destinationTravelEstimate;

        public Builder setActionStrip(ActionStrip actionStrip) {
            this.actionStrip = actionStrip;
            return this;
        }

        public Builder setBackgroundColor(CarColor backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setNavigationInfo(NavigationInfo navigationInfo) {
            this.navigationInfo = navigationInfo;
            return this;
        }

        public Builder setDestinationTravelEstimate(TravelEstimate destinationTravelEstimate) {
            this.destinationTravelEstimate = destinationTravelEstimate;
            return this;
        }

        public NavigationTemplate build() {
            return new NavigationTemplate(this);
        }
    }
}
