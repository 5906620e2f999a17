/*
 * Turns named events with key-value data into enriched records that are handed to EventsRepo on a
 * background thread. On first use, init sets up the events database, repository, helpers and
 * settings. It then applies the KarmaConfig through KarmaManager, sets common telemetry fields,
 * optionally schedules keep-alive and registers a listener with EventDispatcher. The listener and
 * the public send methods skip work while sending is disabled unless forced, then queue a block on
 * AsyncExecutor. That block runs buildEventData before the repository call, so init must run
 * before any event is built.
 */
package app.karma;

import android.content.Context;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.bd.android.connect.subscriptions.SubscriptionManager;
import com.bd.android.shared.BDUtils;
import com.lantavia.karma.cache.EventsDB;

import app.login.ConnectLoginManager;
import app.login.DeviceIdentity;

import analytics.EventDispatcher;
import analytics.EventListener;
import analytics.EventPayload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.collections.MapsKt;

import keepalive.ProductKeepAliveHandler;

import telemetry.fields.CommonFields;
import telemetry.fields.TelemetryHelper;

import w8.KarmaHelper;
import w8.KarmaSettings;

public final class EventManager {
    public static final Companion companion = new Companion(null);
    private static boolean initialized;
    public static String productVersion;
    private static boolean started;
    private final EventListener eventListener;
    private EventsRepo eventsRepo;

    public final boolean isEnabled() {
        return KarmaSettings.INSTANCE.isEnabled();
    }

    public final void setEnabled(boolean enabled) {
        KarmaSettings.INSTANCE.setEnabled(enabled);
    }

    public static final void init(Context context, KarmaConfig karmaConfig, boolean verboseLogging) {
        companion.init(context, karmaConfig, verboseLogging);
    }

    /**
     * Fills omitted arguments: bit 8 of i2 marks force as omitted, and it then becomes false.
     */
    public static void storeEvent$default(EventManager eventManager, String str, String str2, ConcurrentHashMap concurrentHashMap, boolean z, int i2, Object obj) {
        if ((i2 & 8) != 0) {
            z = false;
        }
        eventManager.storeEvent(str, str2, concurrentHashMap, z);
    }

    /**
     * Queues the event for EventsRepo.sendEvent and returns at once, so the repository call
     * happens after this method has returned.
     */
    public final void storeEvent(String eventName, String sensorName, ConcurrentHashMap<String, Object> eventData, boolean force) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(sensorName, "sensorName");
        if (!force && !isEnabled()) {
            return;
        }
        // eventData may be null and then becomes an empty map; the copy keeps later changes by the
        // caller away from the queued block, and the sensorName argument overwrites any
        // sensor_name already in the data.
        final Map mutableMap = MapsKt.toMutableMap(eventData != null ? eventData : MapsKt.emptyMap());
        mutableMap.put("sensor_name", sensorName);
        AsyncExecutor.executeAsync(this.eventsRepo, new Function1() {
            @Override
            public final Object invoke(Object obj) {
                return EventManager.storeEvent$lambda$2$lambda$1(EventManager.this, eventName, mutableMap, (EventsRepo) obj);
            }
        });
    }

    private static final Unit storeEvent$lambda$2$lambda$1(EventManager eventManager, String str, Map map, EventsRepo executeAsync) {
        Intrinsics.checkNotNullParameter(executeAsync, "$this$ioThread");
        // Runs on a pool thread, so product version, fingerprint and subscription state are read
        // when the block runs, not when storeEvent was called.
        executeAsync.sendEvent(str, eventManager.buildEventData(str, map));
        return Unit.INSTANCE;
    }

    public static final boolean isInitialized() {
        return initialized;
    }

    public static final void setInitialized(boolean z) {
        initialized = z;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String getProductVersion() {
            String str = EventManager.productVersion;
            if (str != null) {
                return str;
            }
            Intrinsics.throwUninitializedPropertyAccessException("BD_PRODUCT_VERSION");
            return null;
        }

        public final void setProductVersion(String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            EventManager.productVersion = str;
        }

        public final void init(Context context, KarmaConfig karmaConfig, boolean verboseLogging) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(karmaConfig, "karmaConfig");
            if (EventManager.isInitialized() && EventManager.isStarted()) {
                return;
            }
            EventManager.setStarted(false);
            // Setup inside this branch runs only on the first call; a call after a completed init
            // returns at the guard above, so the listener is registered once.
            if (!EventManager.isInitialized()) {
                String runningAppVersionName = BDUtils.getRunningAppVersionName(context);
                Intrinsics.checkNotNullExpressionValue(runningAppVersionName, "getRunningAppVersionName(...)");
                setProductVersion(runningAppVersionName);
                // The database must be initialised before getInstance supplies the DAO that
                // EventsRepo is built on.
                EventsDB.Companion eventsDb = EventsDB.Companion;
                eventsDb.init(context);
                EventsRepo.Companion.init(eventsDb.getInstance().eventsDao(), context);
                KarmaHelper.INSTANCE.init(context);
                KarmaSettings.INSTANCE.init(context);
            }
            // The config has to be applied first: the next lines read the app context and display
            // name, and getBdDisplayName throws while no config has set it.
            KarmaManager.companion.resolve(context).applyConfig(karmaConfig);
            CommonFields.Companion.setVerboseLogging(verboseLogging);
            String appContext = KarmaManager.companion.getAppContext();
            CommonFields.Companion.init(context, KarmaManager.companion.getBdDisplayName(), appContext);
            // Keep-alive is on unless the config turned it off; the two-argument KarmaConfig
            // defaults it to true.
            if (KarmaManager.isProductKeepAlive()) {
                ProductKeepAliveHandler.INSTANCE.scheduleKeepAlive(context);
            }
            EventDispatcher eventDispatcher = EventDispatcher.INSTANCE;
            // Constructed after EventsRepo.Companion.init, so the new instance captures the set-up
            // repository; its listener forwards dispatched events to storeEvent.
            EventListener eventListener = new EventManager().getEventListener();
            eventDispatcher.register(eventListener);
            EventManager.setInitialized(true);
            EventManager.setStarted(true);
        }
    }

    public EventManager() {
        this.eventsRepo = EventsRepo.Companion.requireInstance();
        this.eventListener = new EventListener() {
            @Override
            public void onEvent(EventPayload event) {
                Intrinsics.checkNotNullParameter(event, "event");
                ConcurrentHashMap concurrentHashMap = new ConcurrentHashMap();
                for (Map.Entry<String, Object> entry : event.getData().entrySet()) {
                    // ConcurrentHashMap rejects null values, so null entries become empty strings;
                    // for example, data {a=null, sensor_name=s} becomes {a=, sensor_name=s}.
                    concurrentHashMap.put(entry.getKey(), ObjectUtils.firstNonNull(entry.getValue(), ""));
                }
                // Read from the original data, so a sensor_name that is null or not a String falls
                // back to the configured default, which throws if no config was applied.
                Object obj = event.getData().get("sensor_name");
                String str = obj instanceof String ? (String) obj : null;
                if (str == null) {
                    str = KarmaManager.companion.getDefaultSensorName();
                }
                // force is false, so dispatched events are dropped while sending is disabled.
                EventManager.this.storeEvent(event.getName(), str, concurrentHashMap, false);
            }
        };
    }

    public final EventListener getEventListener() {
        return this.eventListener;
    }

    /**
     * Same as storeEvent$default: bit 8 defaults force to false.
     */
    public static void sendEvent$default(EventManager eventManager, String str, String str2, ConcurrentHashMap concurrentHashMap, boolean z, int i2, Object obj) {
        if ((i2 & 8) != 0) {
            z = false;
        }
        eventManager.sendEvent(str, str2, concurrentHashMap, z);
    }

    /**
     * Same gating and data shaping as storeEvent; only the repository method differs, recordEvent
     * instead of sendEvent.
     */
    public final void sendEvent(String eventName, String sensorName, ConcurrentHashMap<String, Object> eventData, boolean force) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(sensorName, "sensorName");
        if (force || isEnabled()) {
            final Map mutableMap = MapsKt.toMutableMap(eventData != null ? eventData : MapsKt.emptyMap());
            mutableMap.put("sensor_name", sensorName);
            AsyncExecutor.executeAsync(this.eventsRepo, new Function1() {
                @Override
                public final Object invoke(Object obj) {
                    return EventManager.sendEvent$lambda$1$lambda$0(EventManager.this, eventName, mutableMap, (EventsRepo) obj);
                }
            });
        }
    }

    private static final Unit sendEvent$lambda$1$lambda$0(EventManager eventManager, String str, Map map, EventsRepo executeAsync) {
        Intrinsics.checkNotNullParameter(executeAsync, "$this$ioThread");
        executeAsync.recordEvent(str, eventManager.buildEventData(str, map));
        return Unit.INSTANCE;
    }

    /**
     * Bits 8, 16, 32 and 64 mark settingAdditionalValue, extraData, displayText and force as
     * omitted; the three strings then default to null and force to false. For example, i2=120
     * keeps only the first three arguments.
     */
    public static void sendSettingChanged$default(EventManager eventManager, String str, String str2, String str3, String str4, String str5, String str6, boolean z, int i2, Object obj) {
        if ((i2 & 8) != 0) {
            str4 = null;
        }
        if ((i2 & 16) != 0) {
            str5 = null;
        }
        if ((i2 & 32) != 0) {
            str6 = null;
        }
        if ((i2 & 64) != 0) {
            z = false;
        }
        eventManager.sendSettingChanged(str, str2, str3, str4, str5, str6, z);
    }

    public final void sendSettingChanged(String feature, String settingName, String settingNewValue, String settingAdditionalValue, String extraData, String displayText, final boolean force) {
        Intrinsics.checkNotNullParameter(feature, "feature");
        Intrinsics.checkNotNullParameter(settingName, "settingName");
        Intrinsics.checkNotNullParameter(settingNewValue, "settingNewValue");
        if (force || isEnabled()) {
            // Copied into finals so that the anonymous Function1 can capture them for the pool
            // thread.
            final String str = feature;
            final String str2 = settingName;
            final String str3 = settingNewValue;
            final String str4 = settingAdditionalValue;
            final String str5 = extraData;
            final String str6 = displayText;
            AsyncExecutor.executeAsync(this.eventsRepo, new Function1() {
                @Override
                public final Object invoke(Object obj) {
                    return EventManager.sendSettingChanged$lambda$4(str, str2, str3, str4, str5, str6, EventManager.this, (EventsRepo) obj);
                }
            });
        }
    }

    private static final Unit sendSettingChanged$lambda$4(String str, String str2, String str3, String str4, String str5, String str6, EventManager eventManager, EventsRepo executeAsync) {
        Intrinsics.checkNotNullParameter(executeAsync, "$this$ioThread");
        // A null result from buildSettingMap means nothing is recorded and only a debug line is
        // logged. Otherwise the map goes through the same enrichment as other events, under the
        // fixed name m_setting_changed.
        Map<String, Object> buildSettingMap = executeAsync.buildSettingMap(str, str2, str3, str4, str5, str6);
        if (buildSettingMap != null) {
            executeAsync.recordEvent("m_setting_changed", eventManager.buildEventData("m_setting_changed", buildSettingMap));
        } else {
            BDUtils.logDebugDebug("ECManager", "Event is already added to db");
        }
        return Unit.INSTANCE;
    }

    private final Map<String, Object> buildEventData(String eventName, Map<String, ? extends Object> eventData) {
        if (eventData == null) {
            eventData = MapsKt.emptyMap();
        }
        // Enrichment order is product version, then fingerprint, then subscription info. Each
        // helper returns a new mutable copy, so the caller's map is never modified;
        // addSubscriptionInfo also takes eventName so that it can leave keep-alive events out.
        return addSubscriptionInfo(eventName, addFingerprint(addProductVersion(eventData)));
    }

    private final Map<String, Object> addProductVersion(Map<String, ? extends Object> eventData) {
        Map<String, Object> mutableMap;
        if (eventData == null || (mutableMap = MapsKt.toMutableMap(eventData)) == null) {
            mutableMap = new LinkedHashMap<>();
        }
        // getProductVersion throws UninitializedPropertyAccessException if init never stored the
        // running app version.
        mutableMap.put("bd_product_version", companion.getProductVersion());
        return mutableMap;
    }

    private final Map<String, Object> addSubscriptionInfo(String eventName, Map<String, ? extends Object> eventData) {
        Map<String, Object> map;
        String str;
        Map<String, Object> mutableMap;
        if (eventData == null || (mutableMap = MapsKt.toMutableMap(eventData)) == null) {
            map = new LinkedHashMap<>();
        } else {
            map = mutableMap;
        }
        // app_id is the event's sensor_name, or the configured default sensor name when that is
        // absent; for example, sensor_name=s gives app_id=s.
        String str2 = (String) map.get("sensor_name");
        if (str2 == null) {
            str = KarmaManager.companion.getDefaultSensorName();
        } else {
            str = str2;
        }
        String appId = str;
        map.put("app_id", str);
        // Subscription fields are added only when all of these hold: the event is not
        // bd_product_keep_alive, subscriptions are enabled and know this appId, the sensor is
        // registered and the login manager is initialised.
        if (!Intrinsics.areEqual(eventName, "bd_product_keep_alive") && SubscriptionManager.isInitialized() && SubscriptionManager.getInstance().getAppIds().contains(appId) && DeviceIdentity.isSensorRegistered() && ConnectLoginManager.Companion.isInitialized()) {
            SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
            Object obj = null;
            // A subscription_type already in the caller's data is kept. Otherwise the type, passed
            // with the remaining days through markInvalid, is filled in from the subscription
            // manager, and so is bundle_id.
            if ((eventData != null ? eventData.get("subscription_type") : null) == null) {
                map.put("subscription_type", TelemetryHelper.markInvalid(subscriptionManager.getSubscriptionDetails(appId), subscriptionManager.getRemainingDays(appId)));
                map.put("bundle_id", subscriptionManager.getLicenseKey(appId));
            }
            if (eventData != null) {
                obj = eventData.get("subscription_level");
            }
            // subscription_level is added only if it is absent, the manager has a level for this
            // app and the helper returns a non-null string.
            if (obj == null && subscriptionManager.getSubscriptionFlag(appId)) {
                String subscriptionInfo = TelemetryHelper.getSubscriptionInfo(subscriptionManager, appId);
                if (subscriptionInfo != null) {
                    map.put("subscription_level", subscriptionInfo);
                }
            }
        }
        return map;
    }

    private final Map<String, Object> addFingerprint(Map<String, ? extends Object> eventData) {
        Map<String, Object> mutableMap;
        if (eventData == null || (mutableMap = MapsKt.toMutableMap(eventData)) == null) {
            mutableMap = new LinkedHashMap<>();
        }
        // fingerprint is added only when the sensor is registered and the login manager is
        // initialised; otherwise the map is copied without changes.
        if (DeviceIdentity.isSensorRegistered()) {
            ConnectLoginManager.Companion loginManager = ConnectLoginManager.Companion;
            if (loginManager.isInitialized()) {
                mutableMap.put("fingerprint", loginManager.getInstance().getAccessToken());
            }
        }
        return mutableMap;
    }

    public static final boolean isStarted() {
        return started;
    }

    public static final void setStarted(boolean z) {
        started = z;
    }
}
