/*
 * Keeps the process-wide settings taken from a KarmaConfig in static fields, and every caller
 * reads them through the Companion's getters. The Companion is a LazyValue whose factory builds a
 * KarmaManager from a Context. EventManager.init resolves an instance and calls applyConfig. That
 * call must come before getDefaultSensorName or getBdDisplayName, because both throw while their
 * field is still null, and hasDefaultSensorName lets callers test first.
 */
package app.karma;

import android.content.Context;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.TimeUnit;

import lazy.LazyValue;

import w8.KarmaSettings;

public final class KarmaManager {
    public static String defaultSensorName;
    public static String bdDisplayName;
    private static String appContext;
    private static boolean productKeepAlive;
    public static final Companion companion = new Companion(null);
    /**
     * Stays -1 until applyConfig copies in the configured interval; no shown code changes
     * syncTimeUnit, so the interval is always read as minutes.
     */
    private static int syncIntervalMinutes = -1;
    private static TimeUnit syncTimeUnit = TimeUnit.MINUTES;
    private final Context context;

    public KarmaManager(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    private KarmaManager(Context context) {
        this.context = context;
    }

    public static final String getAppContext() {
        return companion.getAppContext();
    }

    public static final boolean isProductKeepAlive() {
        return companion.isProductKeepAlive();
    }

    public static final int getSyncIntervalMinutes() {
        return companion.getSyncIntervalMinutes();
    }

    public static final TimeUnit getSyncTimeUnit() {
        return companion.getSyncTimeUnit();
    }

    /**
     * Although this is an instance method, it writes only static state, so the most recent config
     * applied replaces earlier values for all callers. The two name setters reject null, so a
     * config with a null sensor or display name fails here with a NullPointerException before the
     * later fields are copied.
     */
    public final void applyConfig(KarmaConfig karmaConfig) {
        Intrinsics.checkNotNullParameter(karmaConfig, "karmaConfig");
        KarmaManager.companion.setDefaultSensorName(karmaConfig.getSensorName());
        KarmaManager.companion.setBdDisplayName(karmaConfig.getAppDisplayName());
        KarmaSettings.INSTANCE.setKURL(karmaConfig.getKURL());
        KarmaManager.syncIntervalMinutes = karmaConfig.getSyncIntervalMinutes();
        KarmaManager.productKeepAlive = karmaConfig.isProductKeepAlive();
        KarmaManager.appContext = karmaConfig.getAppContext();
    }

    public static final class Companion extends LazyValue<KarmaManager, Context> {
        private Companion() {
            // Factory handed to LazyValue: it casts its argument to Context and builds a
            // KarmaManager through the marker constructor.
            super(new Function1() {
                @Override
                public final Object invoke(Object obj) {
                    return new KarmaManager((Context) obj, null);
                }
            });
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String getAppContext() {
            return KarmaManager.appContext;
        }

        public final boolean isProductKeepAlive() {
            return KarmaManager.productKeepAlive;
        }

        public final int getSyncIntervalMinutes() {
            return KarmaManager.syncIntervalMinutes;
        }

        public final TimeUnit getSyncTimeUnit() {
            return KarmaManager.syncTimeUnit;
        }

        public final String getBdDisplayName() {
            String str = KarmaManager.bdDisplayName;
            if (str != null) {
                return str;
            }
            // The helper throws UninitializedPropertyAccessException, so the null return is never
            // reached.
            Intrinsics.throwUninitializedPropertyAccessException("bdDisplayName");
            return null;
        }

        public final void setBdDisplayName(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            KarmaManager.bdDisplayName = str;
        }

        public final String getDefaultSensorName() {
            String str = KarmaManager.defaultSensorName;
            if (str != null) {
                return str;
            }
            Intrinsics.throwUninitializedPropertyAccessException("defaultSensorName");
            return null;
        }

        public final void setDefaultSensorName(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            KarmaManager.defaultSensorName = str;
        }

        public final boolean hasDefaultSensorName() {
            return KarmaManager.defaultSensorName != null;
        }
    }
}
