/*
 * Server environments, persisted by constant name. getEntries returns a wrapper built once from
 * values().
 */
package app.settings;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Environment2 {
    PRODUCTION,
    BETA,
    NONE;

    public static EnumEntries<Environment2> getEntries() {
        return $ENTRIES;
    }

    static {
        $ENTRIES = EnumEntriesKt.enumEntries((Environment2[])values());
    }

    private static final EnumEntries $ENTRIES;

}
