// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

import androidx.car.app.model.CarText;

/** Where a trip goes. */
public final class Destination {
    private final CarText name;
    private final CarText address;

    private Destination(Builder builder) {
        name = builder.name;
        address = builder.address;
    }

    public CarText getName() {
        return name;
    }

    public CarText getAddress() {
        return address;
    }

    public static final class Builder {
        private CarText name;
        private CarText address;

        public Builder setName(CharSequence name) {
            this.name = CarText.create(name);
            return this;
        }

        public Builder setAddress(CharSequence address) {
            this.address = CarText.create(address);
            return this;
        }

        public Destination build() {
            return new Destination(this);
        }
    }
}
