// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.Template;

/** The template of a navigation app: its map surface with actions and routing info on top. */
public final class NavigationTemplate implements Template {
    private final ActionStrip actionStrip;
    private final NavigationInfo navigationInfo;

    private NavigationTemplate(Builder builder) {
        actionStrip = builder.actionStrip;
        navigationInfo = builder.navigationInfo;
    }

    public ActionStrip getActionStrip() {
        return actionStrip;
    }

    public NavigationInfo getNavigationInfo() {
        return navigationInfo;
    }

    public static final class Builder {
        private ActionStrip actionStrip;
        private NavigationInfo navigationInfo;

        public Builder setActionStrip(ActionStrip actionStrip) {
            this.actionStrip = actionStrip;
            return this;
        }

        /** The stand-in host draws nothing, so the colour is not kept. */
        public Builder setBackgroundColor(CarColor backgroundColor) {
            return this;
        }

        public Builder setNavigationInfo(NavigationInfo navigationInfo) {
            this.navigationInfo = navigationInfo;
            return this;
        }

        /** The stand-in host shows no estimate, so it is not kept. */
        public Builder setDestinationTravelEstimate(TravelEstimate destinationTravelEstimate) {
            return this;
        }

        public NavigationTemplate build() {
            return new NavigationTemplate(this);
        }
    }
}
