/*
 * Server environments, persisted by constant name. getEntries returns a wrapper built once from
 * values().
 */
package app.settings;

import sl.a_2;
import sl.b_2;

public enum Environment2 {
    PRODUCTION,
    BETA,
    NONE;

    public static a_2<Environment2> getEntries() {
        return $ENTRIES;
    }

    static {
        $ENTRIES = b_2.a((Environment2[])values());
    }

    private static final a_2 $ENTRIES;

}
