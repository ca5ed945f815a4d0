// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.model;

import java.util.TimeZone;

/** A point in time with the zone it is shown in (the stand-in host shows none, so nothing is kept). */
public final class DateTimeWithZone {
    private DateTimeWithZone() {
    }

    public static DateTimeWithZone create(long timeSinceEpochMillis, TimeZone timeZone) {
        return new DateTimeWithZone();
    }
}
