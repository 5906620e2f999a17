package time;

/**
 * The app's wall clock, in milliseconds since the epoch. Every time read of the app goes through
 * here, so that one clock serves all of them.
 */
public final class Clock {
    private Clock() {
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long now() {
        return currentTimeMillis();
    }
}
