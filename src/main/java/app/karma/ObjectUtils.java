/*
 * Returns the first of two values that is non-null, throwing a NullPointerException when both are
 * null.
 */
package app.karma;

import java.util.Objects;

public final class ObjectUtils {

    public static Object firstNonNull(Object primary, Object fallback) {
        if (primary != null) {
            return primary;
        }
        Objects.requireNonNull(fallback, "defaultObj");
        return fallback;
    }
}
