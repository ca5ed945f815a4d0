// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.navigation.model;

/** The kind of a turn; roundabout kinds that enter and exit carry the exit number. */
public final class Maneuver {
    public static final int TYPE_TURN_SLIGHT_LEFT = 5;
    public static final int TYPE_TURN_SLIGHT_RIGHT = 6;
    public static final int TYPE_TURN_NORMAL_LEFT = 7;
    public static final int TYPE_TURN_NORMAL_RIGHT = 8;
    public static final int TYPE_TURN_SHARP_LEFT = 9;
    public static final int TYPE_TURN_SHARP_RIGHT = 10;
    public static final int TYPE_U_TURN_RIGHT = 12;
    public static final int TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW = 32;
    public static final int TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW = 34;
    public static final int TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW_WITH_ANGLE = 35;
    public static final int TYPE_STRAIGHT = 36;
    public static final int TYPE_DESTINATION = 39;

    private final int type;

    private Maneuver(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    private static boolean hasExitNumber(int type) {
        return type >= TYPE_ROUNDABOUT_ENTER_AND_EXIT_CW && type <= TYPE_ROUNDABOUT_ENTER_AND_EXIT_CCW_WITH_ANGLE;
    }

    public static final class Builder {
        private final int type;
        private boolean exitNumberSet;

        /**
         * Any type is accepted here, unlike the library's Builder, which rejects a type it does
         * not define.
         */
        public Builder(int type) {
            this.type = type;
        }

        public Builder setRoundaboutExitNumber(int roundaboutExitNumber) {
            if (!hasExitNumber(type)) {
                throw new IllegalArgumentException("Maneuver does not include roundaboutExitNumber");
            }
            if (roundaboutExitNumber < 1) {
                throw new IllegalArgumentException("Maneuver must include a valid exit number");
            }
            // The exit number is checked but not kept, unlike the library, whose Maneuver returns
            // it from getRoundaboutExitNumber.
            exitNumberSet = true;
            return this;
        }

        public Maneuver build() {
            if (hasExitNumber(type) && !exitNumberSet) {
                throw new IllegalArgumentException("Maneuver missing roundaboutExitNumber");
            }
            return new Maneuver(type);
        }
    }
}
