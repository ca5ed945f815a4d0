// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

/** Where a trip goes (the stand-in host has no cluster, so nothing is kept). */
public final class Destination {
    private Destination() {
    }

    public static final class Builder {
        public Builder setName(CharSequence name) {
            return this;
        }

        public Builder setAddress(CharSequence address) {
            return this;
        }

        public Destination build() {
            return new Destination();
        }
    }
}
