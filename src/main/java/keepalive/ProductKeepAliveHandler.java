/*
 * Builds and dispatches the daily keep-alive telemetry event through the singleton INSTANCE.
 * scheduleKeepAlive registers a periodic task, isKeepAliveDue checks the time stored in
 * KeepAliveStore against a 20-hour limit, and sendKeepAlive builds the events and records the send
 * time after each dispatch. Managed sensors get one event for every installed product id plus the
 * current one, with subscription and provider fields. Other sensors get a single event with only
 * the common properties. fillProperties always runs last, so extra properties from KeepAliveStore
 * override any key written before them.
 */
package keepalive;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import com.bd.android.connect.subscriptions.SubscriptionManager;
import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.crash.ICrashReporter;
import com.bd.android.shared.extensions.CommonExtensionsKt;
import com.bd.android.shared.scheduler.BDTaskScheduler;

import app.login.ConnectLoginManager;
import app.login.DeviceIdentity;

import analytics.EventDispatcher;

import analytics.EventPayload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import time.Clock;

import app.karma.KarmaManager;

import telemetry.fields.TelemetryHelper;

import w8.KeepAliveStore;

public final class ProductKeepAliveHandler {

    public static final ProductKeepAliveHandler INSTANCE = new ProductKeepAliveHandler();

    private ProductKeepAliveHandler() {
    }

    /**
     * Writes the root state, sensor name and protection mode, then copies the stored extra
     * properties. Because the extras go in after every other field, an extra with the same key as
     * sensor_name or a subscription field replaces that field.
     */
    private final void fillProperties(Context context, Map<String, Object> map, String productId) {
        map.put("is_root", String.valueOf(BDUtils.isRooted()));
        map.put("sensor_name", productId);
        map.put("advanced_protection_mode_state", BDUtils.isAdvancedProtectionEnabled(context).name());
        for (Map.Entry<String, String> entry : getExtraProperties().entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Does nothing unless productId is among the subscription manager's app ids. An empty
     * commercial id and an empty feature list are left out. Features are joined with commas, so a
     * list of a and b becomes "a,b". subscription_type is always written for a known product. The
     * method always returns Unit.INSTANCE.
     */
    private final Unit addSubscriptionInfo(Map<String, Object> map, SubscriptionManager subscriptionManager, String productId) {
        if (subscriptionManager.getAppIds().contains(productId)) {
            String subscriptionDetails = subscriptionManager.getSubscriptionDetails(productId);
            int remainingDays = subscriptionManager.getRemainingDays(productId);
            String subscriptionType = TelemetryHelper.markInvalid(subscriptionDetails, remainingDays);
            String subscriptionLevel = TelemetryHelper.getSubscriptionInfo(subscriptionManager, productId);
            String bundleId = subscriptionManager.getLicenseKey(productId);
            String commercialId = subscriptionManager.getCommercialId(productId);
            if (!CommonExtensionsKt.isNotNullOrEmpty(commercialId)) {
                commercialId = null;
            }
            List<String> features = subscriptionManager.getServices(productId);
            if (features == null || features.isEmpty()) {
                features = null;
            }
            String joinedFeatures = features != null ? CollectionsKt.joinToString(features, ",", "", "", -1, "...", null) : null;
            if (commercialId != null) {
                map.put("commercial_id", commercialId);
            }
            if (joinedFeatures != null) {
                map.put("features", joinedFeatures);
            }
            map.put("subscription_type", subscriptionType);
            if (subscriptionLevel != null) {
                map.put("subscription_level", subscriptionLevel);
            }
            if (bundleId != null) {
                map.put("bundle_id", bundleId);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * @return the user group id when logged in, otherwise the sensor name from Karma
     */
    private final String getProductId() {
        ConnectLoginManager.Companion companion = ConnectLoginManager.Companion;

        String productId;
        if (companion.isInitialized()) {
            productId = companion.getInstance().getPushUserId();

        } else {
            productId = KarmaManager.companion.getDefaultSensorName();
        }
        return productId;
    }

    private final Map<String, String> getExtraProperties() {
        Map<String, String> map = KeepAliveStore.INSTANCE.getExtraProperties();
        // A missing map becomes an empty one, so the loop in fillProperties never sees null.
        return map == null ? MapsKt.emptyMap() : map;
    }

    public final boolean isKeepAliveDue() {
        KeepAliveStore keepAliveStore = KeepAliveStore.INSTANCE;
        long lastDailyKeepAlive = keepAliveStore.getLastKeepAliveTime();
        long now = Clock.currentTimeMillis();
        long notSentLongEnough = now - lastDailyKeepAlive;
        boolean shouldSend;

        // 20 hours in milliseconds is 72,000,000, which fits in an int.
        long limit = 60 * 60 * 1000 * 20;

        // Because of Math.abs, a clock moved back by 20 hours or more also counts as due. Example:
        // a last send 90 minutes ago gives 5,400,000 ms, which is below the limit, so the send is
        // skipped and the log reports 90 minutes.
        shouldSend = Math.abs(notSentLongEnough) >= limit;
        if (!shouldSend) {
            String message = "Skipping keep alive - last sent " + (notSentLongEnough / 1000 / 60) + " minutes ago";
            BDUtils.logDebugDebug("ProductKeepAliveHandler", message);
            ICrashReporter iCrashReporter = SharedUtils.getCrashReporter();
            if (iCrashReporter != null) {
                iCrashReporter.log(message);
            }
        }

        return shouldSend;
    }

        public final void scheduleKeepAlive(Context context) {

        int id = 112;

        BDTaskScheduler bdTaskScheduler = BDTaskScheduler.getInstance(context);
        String eventName = "com.lantavia.karma.intent.action.DAILY_KEEP_ALIVE_ALARM";

        // The interval of 86,400 seconds and the window of 14,400 seconds are passed to the
        // scheduler in seconds.
        long intervalInSeconds = TimeUnit.HOURS.toSeconds(24);
        long window = TimeUnit.HOURS.toSeconds(4);
        bdTaskScheduler.schedulePeriodicTask(id, eventName, null, intervalInSeconds, window, true, false);

    }

    public final void sendKeepAlive(Context context) {

        // When Karma is not initialized, nothing is sent and the last send time is left unchanged.
        if (!KarmaManager.companion.hasDefaultSensorName()) {
            String message = "Karma is not initialized, skipping keep alive";
            BDUtils.logDebugError("ProductKeepAliveHandler" , message);
            ICrashReporter iCrashReporter = SharedUtils.getCrashReporter();
            if(iCrashReporter!=null)
                iCrashReporter.log(message);
            return;
        }

        if (DeviceIdentity.isProviderManaged()) {
            // Managed sensors need subscription data, so the whole send is abandoned, and the send
            // time is not updated, if the manager is not ready.
            if (!SubscriptionManager.isInitialized()) {
                String message2 = "SubscriptionManager is not initialized for keep alive";
                BDUtils.logDebugError("ProductKeepAliveHandler" , message2);
                return;
            }

            SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
            String vendorId; String organizationName; String currentProductId;
            vendorId = DeviceIdentity.getProviderId();

            String appId;
            ConnectLoginManager.Companion companion = ConnectLoginManager.Companion;
            if (companion.isInitialized()) {
                appId = companion.getInstance().getPushAppId();
            } else {
                // Falls back to a fixed app id when login is not initialized. This id feeds the
                // product filter below.
                appId = "com.lantavia";
            }

            organizationName = DeviceIdentity.getOrganizationName();
            currentProductId = getProductId();


            Collection<String> installedProducts = subscriptionManager.getAppIds();
            Iterable productsToFilter = installedProducts;

            Collection result = new ArrayList();
            for (Object element : productsToFilter) {
                String it = (String) element;
                // only non-empty products except the one we are providing
                if (it != null && it.length() != 0 && !StringsKt.startsWith(it, appId, false)) {
                    result.add(element);
                }
            }
            List installedProductList = (List) result;
            // The set keeps the installed order and removes duplicates. The current id is appended
            // last unless it is already installed, so the set always holds at least one id.
            LinkedHashSet productIdList = new LinkedHashSet();
            productIdList.addAll(installedProductList);
            productIdList.add(currentProductId);

            for (String productId : (LinkedHashSet<String>) productIdList) {

                ProductKeepAliveHandler keepAliveScheduler = INSTANCE;
                String eventName = "bd_product_keep_alive";

                // ConcurrentHashMap rejects null values, which is why each optional field is
                // checked before it is put.
                Map<String, Object> properties = new ConcurrentHashMap<>();
                // Only the current product's event lists the installed services, and only when the
                // set holds more than one id. Example: installed ids a and b plus a current id c
                // give three events, and the event for c carries installed_services [a, b].
                if (Intrinsics.areEqual(productId, currentProductId) && productIdList.size() > 1) {
                    List installedServices = installedProductList.isEmpty() ? null : installedProductList;
                    if (installedServices != null) {
                        properties.put("installed_services", installedServices);
                    }
                }
                // Subscription fields are added only for installed ids, so a current id missing
                // from that list gets none.
                if (installedProductList.contains(productId)) {
                    keepAliveScheduler.addSubscriptionInfo(properties, subscriptionManager, productId);
                }
                if (vendorId != null) {
                    properties.put("provider_id", vendorId);
                }
                if (organizationName != null) {
                    properties.put("organization_name", organizationName);
                }
                keepAliveScheduler.fillProperties(context, properties, productId);


                EventPayload eventPayload = new EventPayload(eventName, properties);
                EventDispatcher.INSTANCE.dispatch(eventPayload);
                // The send time is stored after every dispatch, so in the end it holds the time of
                // the last event sent.
                KeepAliveStore.INSTANCE.setLastKeepAliveTime(Clock.currentTimeMillis());
            }
        }
        else {

            // Chooses the id the same way as getProductId.
            String productId;
            ConnectLoginManager.Companion companion = ConnectLoginManager.Companion;
            if (companion.isInitialized()) {
                productId = companion.getInstance().getPushUserId();
            }
            else {
                productId = KarmaManager.companion.getDefaultSensorName();
            }
            // Only the common properties are sent here. No subscription or provider fields are
            // added.
            ConcurrentHashMap map = new ConcurrentHashMap<String, Object>();
            this.fillProperties(context, map, productId);
            String eventName = "bd_product_keep_alive";
            EventPayload eventPayload = new EventPayload(eventName, map);
            EventDispatcher.INSTANCE.dispatch(eventPayload);
            KeepAliveStore.INSTANCE.setLastKeepAliveTime(Clock.currentTimeMillis());
        }
    }
}
