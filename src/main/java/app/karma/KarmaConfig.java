/*
 * Immutable value holding the settings that KarmaManager.applyConfig copies into shared state. The
 * six-argument constructor assigns the fields directly. The masked constructor fills in defaults
 * for omitted optional arguments, and the two-argument constructor calls it with every optional
 * bit set. equals, hashCode and toString cover all six fields in the same order.
 */
package app.karma;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class KarmaConfig {
    private final String appContext;
    private final String appDisplayName;
    private final String kURL;
    private final boolean productKeepAlive;
    private final String sensorName;
    private final int syncIntervalMinutes;

    /**
     * Mask 60 is 4+8+16+32, so all four optional bits are set: interval 15, kURL null, keep-alive
     * true and app context null. The 0, null and false passed here are discarded.
     */
    public KarmaConfig(String str, String str2) {
        this(str, str2, 0, null, false, null, 60, null);
    }

    public KarmaConfig(String str, String str2, int i2, String str3, boolean z, String str4) {
        this.appContext = str4;
        this.kURL = str3;
        this.productKeepAlive = z;
        this.sensorName = str;
        this.appDisplayName = str2;
        this.syncIntervalMinutes = i2;
    }

    /**
     * Each bit of i3 marks one optional argument as omitted: 4 the interval, 8 kURL, 16 the
     * keep-alive flag and 32 the app context. An unset bit keeps the value passed in.
     */
    public KarmaConfig(String str, String str2, int i2, String str3, boolean z, String str4, int i3, DefaultConstructorMarker defaultConstructorMarker) {
        this(str, str2, (i3 & 4) != 0 ? 15 : i2, (i3 & 8) != 0 ? null : str3, (i3 & 16) != 0 ? true : z, (i3 & 32) != 0 ? null : str4);
    }

    public final String getSensorName() {
        return this.sensorName;
    }

    public final String getAppDisplayName() {
        return this.appDisplayName;
    }

    public final int getSyncIntervalMinutes() {
        return this.syncIntervalMinutes;
    }

    public final String getKURL() {
        return this.kURL;
    }

    public final boolean isProductKeepAlive() {
        return this.productKeepAlive;
    }

    public final String getAppContext() {
        return this.appContext;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KarmaConfig)) {
            return false;
        }
        KarmaConfig karmaConfig = (KarmaConfig) other;
        if (!Intrinsics.areEqual(this.sensorName, karmaConfig.sensorName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.appDisplayName, karmaConfig.appDisplayName)) {
            return false;
        }
        if (this.syncIntervalMinutes != karmaConfig.syncIntervalMinutes) {
            return false;
        }
        if (!Intrinsics.areEqual(this.kURL, karmaConfig.kURL)) {
            return false;
        }
        if (this.productKeepAlive != karmaConfig.productKeepAlive) {
            return false;
        }
        return Intrinsics.areEqual(this.appContext, karmaConfig.appContext);
    }

    public int hashCode() {
        // Folds the fields with the multiplier 31 in the order equals compares them; the two
        // nullable strings hash to 0 when null, while sensorName and appDisplayName are hashed
        // directly.
        int hashCode = ((((this.sensorName.hashCode() * 31) + this.appDisplayName.hashCode()) * 31) + this.syncIntervalMinutes) * 31;
        String str = this.kURL;
        int hashCode2 = str == null ? 0 : str.hashCode();
        int iHashCode = (Boolean.hashCode(this.productKeepAlive) + ((hashCode + hashCode2) * 31)) * 31;
        String str2 = this.appContext;
        return iHashCode + (str2 != null ? str2.hashCode() : 0);
    }

    public String toString() {
        return "KarmaConfig(sensorName=" + this.sensorName + ", appDisplayName=" + this.appDisplayName + ", syncIntervalMinutes=" + this.syncIntervalMinutes + ", kURL=" + this.kURL + ", productKeepAlive=" + this.productKeepAlive + ", appContext=" + this.appContext + ")";
    }
}
