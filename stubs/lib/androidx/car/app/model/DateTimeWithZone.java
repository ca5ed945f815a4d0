// Stand-in for androidx.car.app (Android Auto host library, not served by any registry here).
package androidx.car.app.model;

import java.util.Date;
import java.util.TimeZone;

/** A point in time with the zone it is shown in. */
public final class DateTimeWithZone {
    private final long timeSinceEpochMillis;
    private final int zoneOffsetSeconds;
    private final String zoneShortName;

    private DateTimeWithZone(long timeSinceEpochMillis, int zoneOffsetSeconds, String zoneShortName) {
        this.timeSinceEpochMillis = timeSinceEpochMillis;
        this.zoneOffsetSeconds = zoneOffsetSeconds;
        this.zoneShortName = zoneShortName;
    }

    public static DateTimeWithZone create(long timeSinceEpochMillis, TimeZone timeZone) {
        boolean daylight = timeZone.inDaylightTime(new Date(timeSinceEpochMillis));
        return new DateTimeWithZone(timeSinceEpochMillis, timeZone.getOffset(timeSinceEpochMillis) / 1000,
                timeZone.getDisplayName(daylight, TimeZone.SHORT));
    }

    public long getTimeSinceEpochMillis() {
        return timeSinceEpochMillis;
    }

    public int getZoneOffsetSeconds() {
        return zoneOffsetSeconds;
    }

    public String getZoneShortName() {
        return zoneShortName;
    }
}
