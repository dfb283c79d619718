package app.cache;

/** The current time, in milliseconds since the epoch. */
public final class Clock {
    private Clock() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }
}
