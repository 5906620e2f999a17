package app.features;

import java.util.concurrent.TimeUnit;

/**
 * Time-window checks.
 */
public final class TimeUtils {
    /**
     * Restart attempts are counted per day.
     */
    private static final long INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);

    private TimeUtils() {
    }

    /**
     * True when last lies within the interval before now.
     */
    public static boolean isWithinInterval(long now, long last) {
        return last <= now && now - last < INTERVAL_MILLIS;
    }
}
