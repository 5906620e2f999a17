/*
 * Holds the device and app attributes sent with telemetry as one process-wide instance.
 * Companion.init stores the application context and builds the instance with only bdDisplayName
 * and appContext given. The mask constructor fills the rest from Build, the device locale and the
 * verboseLogging flag. Each collectFields call refreshes the changeable fields in populateDevice,
 * serializes the instance through Gson and org.json into an ordered map, and adds the prefixed
 * metadata from TelemetryHelper. Until init or setInstance runs, collectFields returns null.
 */
package telemetry.fields;

import android.content.Context;
import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.bd.android.shared.BDUtils;
import com.google.gson.Gson;

import app.login.DeviceIdentity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.settings.CloudSettings;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class CommonFields {
    @SerializedName("sensor_id")
    @Expose
    private String sensorId;
    @SerializedName("bundle_id")
    @Expose
    private String bundleId;

    @SerializedName("bd_display_name")
    @Expose
    private String bdDisplayName;

    @SerializedName("app_context")
    @Expose
    private String appContext;

    @SerializedName("install_source")
    @Expose
    private String installSource;

    /**
     * Non-null after construction; the mask constructor supplies a fixed literal when bit 32 is
     * set.
     */
    @SerializedName("api_key")
    @Expose
    private String apiKey;

    /**
     * Boxed so it can stay null until populateDevice sets it.
     */
    @SerializedName("jwt_status")
    @Expose
    private Boolean jwtStatus;

    @SerializedName("bd_locale")
    @Expose
    private String bdLocale;

    @SerializedName("os_version")
    @Expose
    private String osVersion;

    @SerializedName("os_type")
    @Expose
    private String osType;

    @SerializedName("device_manufacturer")
    @Expose
    private String deviceManufacturer;

    @SerializedName("device_type")
    @Expose
    private String deviceType;

    @SerializedName("os_build")
    @Expose
    private String osBuild;

    @SerializedName("device_class")
    @Expose
    private String deviceClass;

    @SerializedName("hw_device_id")
    @Expose
    private String hwDeviceId;

    @SerializedName("anon_id")
    @Expose
    private String anonId;

    @SerializedName("cpu_model")
    @Expose
    private String cpuModel;

    @SerializedName("machine_architecture")
    @Expose
    private String machineArchitecture;

    @SerializedName("ram_size")
    @Expose
    private String ramSize;

    /**
     * Built through the mask constructor, it takes the verboseLogging value current at that
     * moment.
     */
    @SerializedName("is_staging")
    @Expose
    private boolean staging;
    /**
     * Null until init or setInstance; while null, populateDevice skips its work and collectFields
     * returns null.
     */
    private static CommonFields instance;
    /**
     * Set by init; populateDevice fills the context-based fields only when it is non-null.
     */
    private static Context applicationContext;
    public static final Companion Companion;
    /**
     * Read only when an instance is built with mask bit 524288 set, so changing it affects only
     * instances created afterwards.
     */
    private static boolean verboseLogging;


    static {
        // Companion is created before verboseLogging is read; the flag starts as the BDUtils
        // setting checked once at class load.
        CommonFields.Companion companion = new CommonFields.Companion((DefaultConstructorMarker) null);
        Companion = companion;
        verboseLogging = BDUtils.isVerboseLoggingEnabled();
    }

    public final static class Companion {
        private Companion() {
        }

        /**
         * The DefaultConstructorMarker argument only selects this overload; its value is not read.
         */
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        public final CommonFields getInstance() {
            return instance;
        }

        public final void setInstance(CommonFields instance) {
            // Delegates to the outer static setter, so Companion and CommonFields share one
            // instance field.
            CommonFields.setInstance(instance);
        }

        public final void setVerboseLogging(boolean verbose) {
            CommonFields.setVerboseLogging(verbose);
        }

        private JSONObject toJson(CommonFields $this$toJson) {
            try {
                // The string from Gson's s is parsed back into a JSONObject; a JSONException from
                // that parse is rethrown unchecked instead of being declared.
                return new JSONObject((new Gson()).toJson($this$toJson));
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }

        /**
         * Copies every top-level key into a LinkedHashMap in the JSONObject's iteration order;
         * nested objects stay JSONObject values, and a null input gives null.
         */
        private Map<String, Object> toMap(JSONObject $this$toMap) {
            if ($this$toMap == null) {
                return null;
            } else {
                try {
                    Map<String, Object> map = new LinkedHashMap<>();
                    Iterator<String> keys = $this$toMap.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        map.put(key, $this$toMap.get(key));
                    }

                    return map;
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
            }
        }

        /**
         * Refreshes the fields that can change after init: jwtStatus and sensorId on every call,
         * and the context-derived ones only when an application context was stored.
         */
        private void populateDevice() {
            CommonFields instance = CommonFields.Companion.getInstance();
            if (instance != null) {
                instance.setJwtStatus(CloudSettings.instance.isJwtEnabled());
                instance.setSensorId(DeviceIdentity.getSensorId());
                Context applicationContext = CommonFields.getApplicationContext();
                if (applicationContext != null) {
                    instance.setDeviceClass(BDUtils.getDeviceType(applicationContext));
                    String deviceIdMd5 = BDUtils.getDeviceIDmd5(applicationContext, false);
                    Intrinsics.checkNotNullExpressionValue(deviceIdMd5, "getDeviceIDmd5(...)");
                    // Locale.ENGLISH keeps upper-casing independent of the device locale, so the
                    // same id always yields the same string.
                    Locale locale = Locale.ENGLISH;
                    Intrinsics.checkNotNullExpressionValue(locale, "ENGLISH");
                    String anonId = deviceIdMd5.toUpperCase(locale);
                    Intrinsics.checkNotNullExpressionValue(anonId, "toUpperCase(...)");
                    instance.setAnonId(anonId);
                    // Derived exactly like anonId, from getDeviceIDmd5 with false, so both fields
                    // hold the same upper-cased value.
                    String hwDeviceIdMd5 = BDUtils.getDeviceIDmd5(applicationContext, false);
                    Intrinsics.checkNotNullExpressionValue(hwDeviceIdMd5, "getDeviceIDmd5(...)");
                    Intrinsics.checkNotNullExpressionValue(locale, "ENGLISH");
                    String hwDeviceId = hwDeviceIdMd5.toUpperCase(locale);
                    Intrinsics.checkNotNullExpressionValue(hwDeviceId, "toUpperCase(...)");
                    instance.setHwDeviceId(hwDeviceId);
                    instance.setInstallSource(BDUtils.getInstallSource(applicationContext, applicationContext.getPackageName()));
                    // osType becomes "Android Go" when the probed package is installed as a system
                    // app, otherwise "Android".
                    instance.setOsType(TelemetryHelper.getAndroidEdition(applicationContext, "com.google.android.gm.lite"));
                }
            }
        }

        public final void init(Context context, String bdDisplayName, String appContext) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(bdDisplayName, "bdDisplayName");
            // Only the application context is kept in the static field.
            CommonFields.setApplicationContext(context.getApplicationContext());
            // Mask 1048563 is all twenty bits (1048575) minus 4 and 8. So bdDisplayName and
            // appContext come from the arguments, and every other field takes its default,
            // ignoring the null and false placeholders. Calling init again replaces the instance.
            this.setInstance(new CommonFields(null, null, bdDisplayName, appContext, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, false, 1048563, null));
        }

        public final Map<String, Object> collectFields() {
            // populateDevice runs first so the serialized fields reflect the current JWT setting,
            // sensor id and device ids.
            this.populateDevice();
            CommonFields instance = CommonFields.Companion.getInstance();
            // A null instance skips toJson and hands null to toMap, which makes this method return
            // null.
            Map<String, Object> fields = this.toMap(instance != null ? this.toJson(instance) : (JSONObject) null);
            if (fields != null) {
                // Metadata entries are put last, so on a key clash the metadata value replaces the
                // field value. Their keys carry the tm_ prefix, so a clash needs a field key
                // starting with it.
                for (Map.Entry<String, Object> entry : TelemetryHelper.getTelemetryMetadata().entrySet()) {
                    fields.put(entry.getKey(), entry.getValue());
                }
                return fields;
            } else {
                return null;
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is erased, so the JSONException is thrown as is; the RuntimeException
            // return type only lets callers write throw sneakyThrow(e).
            throw (T) thrown;
        }
    }

    public CommonFields() {
        // Mask 1048575 sets all twenty bits, so every field, bdDisplayName and appContext
        // included, gets its default.
        this((String) null, (String) null, (String) null, (String) null, (String) null, (String) null,
            (Boolean) null, (String) null, (String) null, (String) null, (String) null, (String) null,
            (String) null, (String) null, (String) null, (String) null, (String) null, (String) null,
            (String) null, false, 1048575, (DefaultConstructorMarker) null);
    }

    /**
     * Each _default helper returns a computed value when its mask bit is set and the passed value
     * otherwise; bit 128 gives the locale from getNonNullLocaleDevice(false).
     */
    private static final String $bdLocale_default(int $mask, String bdLocale) {
        if (($mask & 128) != 0) {
            String locale = BDUtils.getNonNullLocaleDevice(false);
            Intrinsics.checkNotNullExpressionValue(locale, "getNonNullLocaleDevice(...)");
            return locale;
        } else {
            return bdLocale;
        }
    }

    /**
     * Bit 256 takes the release string from Build.VERSION.RELEASE.
     */
    private static final String $osVersion_default(int $mask, String osVersion) {
        if (($mask & 256) != 0) {
            String release = Build.VERSION.RELEASE;
            Intrinsics.checkNotNullExpressionValue(release, "RELEASE");
            return release;
        } else {
            return osVersion;
        }
    }

    /**
     * Bits 1024, 2048 and 4096, here and in the next two helpers, take Build.MANUFACTURER,
     * Build.MODEL and Build.ID.
     */
    private static final String $deviceManufacturer_default(int $mask, String deviceManufacturer) {
        if (($mask & 1024) != 0) {
            String manufacturer = Build.MANUFACTURER;
            Intrinsics.checkNotNullExpressionValue(manufacturer, "MANUFACTURER");
            return manufacturer;
        } else {
            return deviceManufacturer;
        }
    }

    private static final String $deviceType_default(int $mask, String deviceType) {
        if (($mask & 2048) != 0) {
            String model = Build.MODEL;
            Intrinsics.checkNotNullExpressionValue(model, "MODEL");
            return model;
        } else {
            return deviceType;
        }
    }

    private static final String $osBuild_default(int $mask, String osBuild) {
        if (($mask & 4096) != 0) {
            String buildId = Build.ID;
            Intrinsics.checkNotNullExpressionValue(buildId, "ID");
            return buildId;
        } else {
            return osBuild;
        }
    }

    /**
     * The six parameters passed to t_2.e are the ones hashCode uses without a null check; the rest
     * may be null. xApiKey is stored in apiKey and isStaging in staging.
     */
    public CommonFields(String sensorId, String bundleId, String bdDisplayName, String appContext, String installSource, String xApiKey, Boolean jwtStatus, String bdLocale, String osVersion, String osType, String deviceManufacturer, String deviceType, String osBuild, String deviceClass, String hwDeviceId, String anonId, String cpuModel, String machineArchitecture, String ramSize, boolean isStaging) {
        super();
        Intrinsics.checkNotNullParameter(xApiKey, "xApiKey");
        Intrinsics.checkNotNullParameter(bdLocale, "bdLocale");
        Intrinsics.checkNotNullParameter(osVersion, "osVersion");
        Intrinsics.checkNotNullParameter(deviceManufacturer, "deviceManufacturer");
        Intrinsics.checkNotNullParameter(deviceType, "deviceType");
        Intrinsics.checkNotNullParameter(osBuild, "osBuild");
        this.sensorId = sensorId;
        this.bundleId = bundleId;
        this.bdDisplayName = bdDisplayName;
        this.appContext = appContext;
        this.installSource = installSource;
        this.apiKey = xApiKey;
        this.jwtStatus = jwtStatus;
        this.bdLocale = bdLocale;
        this.osVersion = osVersion;
        this.osType = osType;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceType = deviceType;
        this.osBuild = osBuild;
        this.deviceClass = deviceClass;
        this.hwDeviceId = hwDeviceId;
        this.anonId = anonId;
        this.cpuModel = cpuModel;
        this.machineArchitecture = machineArchitecture;
        this.ramSize = ramSize;
        this.staging = isStaging;
    }

    // Default-arguments constructor: each set bit of $mask replaces the matching parameter with its default value
    public CommonFields(String sensorId, String bundleId, String bdDisplayName, String appContext, String installSource, String xApiKey, Boolean jwtStatus, String bdLocale, String osVersion, String osType, String deviceManufacturer, String deviceType, String osBuild, String deviceClass, String hwDeviceId, String anonId, String cpuModel, String machineArchitecture, String ramSize, boolean isStaging, int $mask, DefaultConstructorMarker $constructor_marker) {
        // Bits follow parameter order, doubling each time: 1 sensorId, 2 bundleId, 4
        // bdDisplayName, 8 appContext, 16 installSource, 32 xApiKey, and on up to 524288 for
        // isStaging. Most defaults are null. Bits 128, 256, 1024, 2048 and 4096 call the helpers
        // above, 32 substitutes a fixed key string, and 524288 copies verboseLogging. Example:
        // mask 48 nulls installSource and uses that key string, keeping all other arguments.
        this(($mask & 1) != 0 ? null : sensorId, ($mask & 2) != 0 ? null : bundleId, ($mask & 4) != 0 ? null : bdDisplayName, ($mask & 8) != 0 ? null : appContext, ($mask & 16) != 0 ? null : installSource, ($mask & 32) != 0 ? "YOUR_API_KEY" : xApiKey, ($mask & 64) != 0 ? null : jwtStatus, $bdLocale_default($mask, bdLocale), $osVersion_default($mask, osVersion), ($mask & 512) != 0 ? null : osType, $deviceManufacturer_default($mask, deviceManufacturer), $deviceType_default($mask, deviceType), $osBuild_default($mask, osBuild), ($mask & 8192) != 0 ? null : deviceClass, ($mask & 16384) != 0 ? null : hwDeviceId, ($mask & 32768) != 0 ? null : anonId, ($mask & 65536) != 0 ? null : cpuModel, ($mask & 131072) != 0 ? null : machineArchitecture, ($mask & 262144) != 0 ? null : ramSize, ($mask & 524288) != 0 ? verboseLogging : isStaging);
    }

    public static final Context getApplicationContext() {
        return applicationContext;
    }

    public static final CommonFields getInstance() {
        return instance;
    }

    public static final Map<String, Object> collectFields() {
        return Companion.collectFields();
    }

    public static final void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static final void setInstance(CommonFields commonFields) {
        instance = commonFields;
    }

    public static final void setVerboseLogging(boolean verbose) {
        verboseLogging = verbose;
    }

    @Override
    public String toString() {
        // Labels follow the constructor parameter names, so apiKey prints as xApiKey and staging
        // as isStaging.
        return "CommonFields(sensorId=" + this.sensorId + ", bundleId=" + this.bundleId + ", bdDisplayName=" + this.bdDisplayName + ", appContext=" + this.appContext + ", installSource=" + this.installSource + ", xApiKey=" + this.apiKey + ", jwtStatus=" + this.jwtStatus + ", bdLocale=" + this.bdLocale + ", osVersion=" + this.osVersion + ", osType=" + this.osType + ", deviceManufacturer=" + this.deviceManufacturer + ", deviceType=" + this.deviceType + ", osBuild=" + this.osBuild + ", deviceClass=" + this.deviceClass + ", hwDeviceId=" + this.hwDeviceId + ", anonId=" + this.anonId + ", cpuModel=" + this.cpuModel + ", machineArchitecture=" + this.machineArchitecture + ", ramSize=" + this.ramSize + ", isStaging=" + this.staging + ")";
    }

    @Override
    public int hashCode() {
        // A 31-multiplier chain over all twenty fields in declaration order, with null fields
        // adding 0. It covers the same fields as equals, so equal instances hash alike.
        int result = this.sensorId == null ? 0 : this.sensorId.hashCode();
        result = result * 31 + (this.bundleId == null ? 0 : this.bundleId.hashCode());
        result = result * 31 + (this.bdDisplayName == null ? 0 : this.bdDisplayName.hashCode());
        result = result * 31 + (this.appContext == null ? 0 : this.appContext.hashCode());
        result = result * 31 + (this.installSource == null ? 0 : this.installSource.hashCode());
        result = result * 31 + this.apiKey.hashCode();
        result = result * 31 + (this.jwtStatus == null ? 0 : this.jwtStatus.hashCode());
        result = result * 31 + this.bdLocale.hashCode();
        result = result * 31 + this.osVersion.hashCode();
        result = result * 31 + (this.osType == null ? 0 : this.osType.hashCode());
        result = result * 31 + this.deviceManufacturer.hashCode();
        result = result * 31 + this.deviceType.hashCode();
        result = result * 31 + this.osBuild.hashCode();
        result = result * 31 + (this.deviceClass == null ? 0 : this.deviceClass.hashCode());
        result = result * 31 + (this.hwDeviceId == null ? 0 : this.hwDeviceId.hashCode());
        result = result * 31 + (this.anonId == null ? 0 : this.anonId.hashCode());
        result = result * 31 + (this.cpuModel == null ? 0 : this.cpuModel.hashCode());
        result = result * 31 + (this.machineArchitecture == null ? 0 : this.machineArchitecture.hashCode());
        result = result * 31 + (this.ramSize == null ? 0 : this.ramSize.hashCode());
        return result * 31 + Boolean.hashCode(this.staging);
    }

    /**
     * Setters exist only for the fields populateDevice refreshes; the others are fixed at
     * construction.
     */
    public final void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public final void setInstallSource(String installSource) {
        this.installSource = installSource;
    }

    public final void setJwtStatus(Boolean jwtStatus) {
        this.jwtStatus = jwtStatus;
    }

    public final void setOsType(String osType) {
        this.osType = osType;
    }

    public final void setDeviceClass(String deviceClass) {
        this.deviceClass = deviceClass;
    }

    public final void setHwDeviceId(String hwDeviceId) {
        this.hwDeviceId = hwDeviceId;
    }

    public final void setAnonId(String anonId) {
        this.anonId = anonId;
    }

    @Override
    public boolean equals(Object that) {
        // Compares the twenty fields in declaration order with t_2.a and stops at the first
        // mismatch; the primitive staging is compared with ==.
        if (this == that) {
            return true;
        } else if (!(that instanceof CommonFields)) {
            return false;
        } else {
            CommonFields other = (CommonFields)that;
            if (!Intrinsics.areEqual(this.sensorId, other.sensorId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.bundleId, other.bundleId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.bdDisplayName, other.bdDisplayName)) {
                return false;
            } else if (!Intrinsics.areEqual(this.appContext, other.appContext)) {
                return false;
            } else if (!Intrinsics.areEqual(this.installSource, other.installSource)) {
                return false;
            } else if (!Intrinsics.areEqual(this.apiKey, other.apiKey)) {
                return false;
            } else if (!Intrinsics.areEqual(this.jwtStatus, other.jwtStatus)) {
                return false;
            } else if (!Intrinsics.areEqual(this.bdLocale, other.bdLocale)) {
                return false;
            } else if (!Intrinsics.areEqual(this.osVersion, other.osVersion)) {
                return false;
            } else if (!Intrinsics.areEqual(this.osType, other.osType)) {
                return false;
            } else if (!Intrinsics.areEqual(this.deviceManufacturer, other.deviceManufacturer)) {
                return false;
            } else if (!Intrinsics.areEqual(this.deviceType, other.deviceType)) {
                return false;
            } else if (!Intrinsics.areEqual(this.osBuild, other.osBuild)) {
                return false;
            } else if (!Intrinsics.areEqual(this.deviceClass, other.deviceClass)) {
                return false;
            } else if (!Intrinsics.areEqual(this.hwDeviceId, other.hwDeviceId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.anonId, other.anonId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.cpuModel, other.cpuModel)) {
                return false;
            } else if (!Intrinsics.areEqual(this.machineArchitecture, other.machineArchitecture)) {
                return false;
            } else if (!Intrinsics.areEqual(this.ramSize, other.ramSize)) {
                return false;
            } else {
                return this.staging == other.staging;
            }
        }
    }
}
