/*
 * Turns raw cloud server replies into CloudResponse values and builds the URLs and payloads for
 * cloud requests. A reply goes through processResponse into parseResponse, which sends JSON
 * objects to parseJsonResult and JSON arrays to parseJsonResponse and treats any other text as a
 * plain result. Errors found there are rewrapped with the HTTP status and the raw text, and
 * credential failures are forced to status 409. createServiceUrl chooses a base address from
 * CloudSettings according to the JWT setting and the fixed path lists, then joins it with joinUrl.
 * The three lists are matched by substring for routing, JWT exemption and the auth requirement.
 */
package velroro;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import app.settings.CloudSettings;

import kotlin.jvm.internal.Intrinsics;

import http.HttpClientFactory;

import kotlin.TuplesKt;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import com.bd.android.shared.BDUtils;

import cloudmodel.CloudError;
import cloudmodel.CloudResponse;

import app.json.JsonArrayUtilsKt;
import app.json.JsonArrayWrapper;
import app.json.JsonObjectUtilsKt;
import app.json.JsonObjectWrapper;

import analytics.EventDispatcher;

import analytics.EventPayload;

public final class CloudCommUtils {

    /**
     * The only instance; the constructor is private.
     */
    public static final CloudCommUtils instance = new CloudCommUtils();

    /**
     * Starts as null and is exposed through getCachedResponse.
     */
    private static String cachedResponse = null;

    /**
     * Matching is a case-sensitive substring test, so "connect" also matches any endpoint that
     * contains it, such as "uconnect/deepfake".
     */
    private static final java.util.List<String> connectServicePaths = CollectionsKt.listOf(
            "connect", "lid", "ncc", "katastif", "strongdns", "_ServerStatus", "services/scam_alert"
    );

    /**
     * Endpoints containing any of these keep the caller's base URL even when JWT is enabled. This
     * check runs before the connect check, so "uconnect/deepfake" never reaches connect routing.
     */
    private static final java.util.List<String> noJwtPaths = CollectionsKt.listOf(
            "dcr", "default_app_settings", "bdnc/config", "karma/input", "uconnect/deepfake"
    );

    /**
     * An endpoint containing any of these makes isAuthRequired return false.
     */
    private static final java.util.List<String> bypassPaths = CollectionsKt.listOf(
            "karma/input", "default_app_settings", "bucket-testing", "bdnc/config", "uconnect/deepfake"
    );

    private CloudCommUtils() {
    }

    // ========================================================================
    // URL construction & validation
    // ========================================================================

    private String joinUrl(String base, String path) {
        if (StringsKt.endsWith(base, "/", false)) {
            if (StringsKt.startsWith(path, "/", false)) {
                path = path.substring(1);
                Intrinsics.checkNotNullExpressionValue(path, "substring(...)");
            }
        } else if (!StringsKt.startsWith(path, "/", false)) {
            path = "/" + path;
        }
        String joined = base + path;
        if (StringsKt.endsWith(joined, "/", false)) {
            joined = joined.substring(0, joined.length() - 1);
            Intrinsics.checkNotNullExpressionValue(joined, "substring(...)");
        }
        return joined;
    }

    private CloudResponse parseJsonResponse(String serverResponse) {
        // Scans the array elements in order, and the first element with an "error" object or
        // status "error" decides the outcome. If neither appears, the whole text becomes the
        // result.
        JsonArrayWrapper result = new JsonArrayWrapper(serverResponse);
        int size = result.getSize();
        for (int i = 0; i < size; i++) {
            JsonObjectWrapper result2 = result.getObject(i);
            JsonObjectWrapper result3 = result2.getObject("error");
            if (result3 != null) {
                // The code defaults to 0 when absent. String.valueOf turns a missing "data" value
                // into the text "null".
                return new CloudResponse(null, new CloudError(JsonObjectWrapper.getInt$default(result3, "code", 0, 2, null), JsonObjectWrapper.getString$default(result3, "message", null, 2, null), String.valueOf(result3.get("data"))));
            }
            if (Intrinsics.areEqual(JsonObjectWrapper.getString$default(result2, "status", null, 2, null), "error")) {
                return new CloudResponse(null, new CloudError(JsonObjectWrapper.getInt$default(result2, "code", 0, 2, null), JsonObjectWrapper.getString$default(result2, "message", null, 2, null), String.valueOf(result2.get("data"))));
            }
        }
        return new CloudResponse(serverResponse, null);
    }

    private boolean isConnectService(String endpoint) {
        java.util.List<String> list = connectServicePaths;
        if (Objects.nonNull(list) && list.isEmpty()) {
            return false;
        }
        for (String str : list) {
            if (StringsKt.contains(endpoint, str, false)) {
                return true;
            }
        }
        return false;
    }

    private boolean isNoJwtService(String endpoint) {
        java.util.List<String> list = noJwtPaths;
        if (Objects.nonNull(list) && list.isEmpty()) {
            return false;
        }
        for (String str : list) {
            if (StringsKt.contains(endpoint, str, false)) {
                return true;
            }
        }
        return false;
    }

    // ========================================================================
    // Public API
    // ========================================================================

    public final CloudResponse processResponse(String serverResponse, boolean isSuccess, int size, int statusCode) {
        // A null reply gets the fixed error -107 with the caller's status and no raw text.
        if (serverResponse == null) {
            CloudResponse cloudResponse = new CloudResponse(null, new CloudError(-107, "Error while reading server response", null));
            cloudResponse.setStatusCode(statusCode);
            return cloudResponse;
        }
        CloudResponse parseResponse = parseResponse(serverResponse);
        CloudError error = parseResponse.getError();
        if (error != null) {
            // Error code 32004, or a 409 on a call flagged as successful, is treated as bad
            // credentials, and the status is forced to 409 whatever statusCode held. For example,
            // a 32004 error arriving with status 200 leaves as 409. The size value is only logged.
            if (error.getCode() == 32004 || (isSuccess && statusCode == 409)) {
                BDUtils.logDebugError("BdCloudCommWrapper", "Wrong credentials for request: (" + size + ")");
                CloudResponse cloudResponse2 = new CloudResponse(null, error);
                cloudResponse2.setStatusCode(409);
                cloudResponse2.setRawResponse(serverResponse);
                return cloudResponse2;
            }
            // Every other error keeps the real status code.
            CloudResponse cloudResponse3 = new CloudResponse(null, parseResponse.getError());
            cloudResponse3.setStatusCode(statusCode);
            cloudResponse3.setRawResponse(serverResponse);
            return cloudResponse3;
        }
        // For a non-error reply, the parsed object is reused with the status and raw text
        // attached.
        if (parseResponse.getBody() != null) {
            parseResponse.setStatusCode(statusCode);
            parseResponse.setRawResponse(serverResponse);
            return parseResponse;
        }
        CloudResponse cloudResponse4 = new CloudResponse(serverResponse, null);
        cloudResponse4.setStatusCode(statusCode);
        cloudResponse4.setRawResponse(serverResponse);
        return cloudResponse4;
    }

    public final String createServiceUrl(String baseUrl, String endpoint, boolean isFullUrl) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        // Full URLs skip routing entirely. A null endpoint is joined as empty, which drops the
        // base URL's trailing slash.
        if (isFullUrl) {
            return joinUrl(baseUrl, endpoint == null ? "" : endpoint);
        }
        // Here an empty endpoint returns the base unchanged, trailing slash included, unlike the
        // isFullUrl branch.
        if (endpoint == null || endpoint.length() == 0) {
            return baseUrl;
        }
        CloudSettings cloudSettings = CloudSettings.instance;
        // With JWT on and the endpoint not exempt, the base is replaced. For example, "lid/check"
        // goes to getConnectUrl, "foo/bar" goes to getGpnUrl, and "bdnc/config" keeps the caller's
        // base.
        if (cloudSettings.isJwtEnabled() && !isNoJwtService(endpoint)) {
            if (isConnectService(endpoint)) {
                BDUtils.logDebugDebug("CloudCommUtils", "createServiceURL: JWT is enabled and is connect service");
                baseUrl = cloudSettings.getConnectUrl();
            } else {
                BDUtils.logDebugDebug("CloudCommUtils", "createServiceURL: JWT is enabled and is NOT connect service");
                baseUrl = cloudSettings.getGpnUrl();
            }
        } else {
            BDUtils.logDebugDebug("CloudCommUtils", "createServiceURL: JWT is not enabled or is JWT service URL or is connect service default URL");
        }
        String fullUrl = joinUrl(baseUrl, endpoint);
        BDUtils.logDebugDebug("CloudCommUtils", "createServiceURL: fullUrl: " + fullUrl);
        return fullUrl;
    }

    public final CloudResponse parseResponse(String serverResponse) {
        Intrinsics.checkNotNullParameter(serverResponse, "serverResponse");
        // Objects are tested before arrays. Plain text is returned without raw text set here;
        // processResponse attaches it afterwards.
        if (JsonObjectUtilsKt.isValidObject(serverResponse)) {
            CloudResponse parseJsonResult = parseJsonResult(serverResponse);
            parseJsonResult.setRawResponse(serverResponse);
            return parseJsonResult;
        }
        if (JsonArrayUtilsKt.isValidArray(serverResponse)) {
            CloudResponse parseJsonResponse = parseJsonResponse(serverResponse);
            parseJsonResponse.setRawResponse(serverResponse);
            return parseJsonResponse;
        }
        return new CloudResponse(serverResponse, null);
    }

    // ========================================================================
    // JSON parsing
    // ========================================================================

    public final CloudResponse parseJsonResult(String serverResponse) {
        Intrinsics.checkNotNullParameter(serverResponse, "serverResponse");
        // Precedence is an "error" object first, then a top-level status of "error", then the
        // "result" field as its toString text. Only when none of these apply does the whole reply
        // become the result.
        JsonObjectWrapper result = new JsonObjectWrapper(serverResponse);
        JsonObjectWrapper result2 = result.getObject("error");
        if (result2 != null) {
            return new CloudResponse(null, new CloudError(JsonObjectWrapper.getInt$default(result2, "code", 0, 2, null), JsonObjectWrapper.getString$default(result2, "message", null, 2, null), String.valueOf(result2.get("data"))));
        }
        if (Intrinsics.areEqual(JsonObjectWrapper.getString$default(result, "status", null, 2, null), "error")) {
            return new CloudResponse(null, new CloudError(JsonObjectWrapper.getInt$default(result, "code", 0, 2, null), JsonObjectWrapper.getString$default(result, "message", null, 2, null), String.valueOf(result.get("data"))));
        }
        Object obj = result.get("result");
        if (obj != null) {
            return new CloudResponse(obj.toString(), null);
        }
        return new CloudResponse(serverResponse, null);
    }

    // ========================================================================
    // Token utilities
    // ========================================================================

    public final String getCachedResponse() {
        return cachedResponse;
    }

    public static String stripUserToken(CloudCommUtils utils, String payload, boolean forceStrip, int varargFlags, Object other) {
        // Bit 2 of the flags forces forceStrip to false; utils must be non-null.
        return utils.stripUserToken(payload, (varargFlags & 2) != 0 ? false : forceStrip);
    }

    public final String stripUserToken(String payload, boolean forceStrip) {
        Intrinsics.checkNotNullParameter(payload, "payload");
        // The payload is returned untouched unless JWT is enabled or stripping is forced.
        if (!CloudSettings.instance.isJwtEnabled() && !forceStrip) {
            return payload;
        }
        // The leftmost match wins, so a user_token pair loses its following comma, or its
        // preceding comma when it comes last. For example, {"user_token":"x", "a":1} becomes {
        // "a":1} here and {"a":1} after the next step. A value that holds an escaped quote is not
        // matched.
        String replaced = new Regex("\"user_token\"\\s*:\\s*\"[^\"]*\"\\s*,?|,?\\s*\"user_token\"\\s*:\\s*\"[^\"]*\"").replace(payload, "");
        String replaced2 = new Regex("\\{\\s+").replace(replaced, "{");
        String replaced3 = new Regex("\\s+\\}").replace(replaced2, "}");
        // Runs of two or more whitespace characters anywhere in the payload, including inside
        // string values, collapse to a single space.
        return new Regex("\\s{2,}").replace(replaced3, " ");
    }

    // ========================================================================
    // Authentication helpers
    // ========================================================================

    public final boolean isAuthRequired(String endPoint) {
        // A null, empty or blank endpoint needs no auth; any other endpoint needs it unless it
        // contains a bypass path. For example, "api/bdnc/config/v2" returns false.
        if (endPoint == null || endPoint.length() == 0 || StringsKt.isBlank(endPoint)) {
            return false;
        }
        java.util.List<String> list = bypassPaths;
        boolean z = false;
        if (Objects.nonNull(list) && list.isEmpty()) {
            return true;
        }
        Iterator<String> iterator = list.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            if (StringsKt.contains(endPoint, iterator.next(), false)) {
                z = true;
                break;
            }
        }
        return !z;
    }

    public static void sendAuthenticationEvent(CloudCommUtils utils, String failType, String failSubtype, int mask, Object other) {
        // Bit 1 clears failType and bit 2 clears failSubtype before delegating.
        if ((mask & 1) != 0) {
            failType = null;
        }
        if ((mask & 2) != 0) {
            failSubtype = null;
        }
        utils.sendAuthenticationEvent(failType, failSubtype);
    }

    public final void sendAuthenticationEvent(String failType, String failSubtype) {
        // The status depends on failType alone. A subtype without a type still reports "success"
        // but adds the subreason.
        String status = (failType != null ? "wrong_credentials" : "success");
        Map params = MapsKt.mutableMapOf(
                TuplesKt.to("authentication_type", "jwt_validation"),
                TuplesKt.to("authentication_status", status)
        );
        if (failType != null) {
            params.put("authentication_fail_reason", failType);
        }
        if (failSubtype != null) {
            params.put("authentication_fail_subreason", failSubtype);
        }
        // The redirect URL is added only when HttpClientFactory reports one.
        String redirectUrl = HttpClientFactory.getRedirectUrl();
        if (redirectUrl != null) {
            params.put("redirect_url", redirectUrl);
        }
        EventDispatcher.INSTANCE.dispatch(new EventPayload("m_account_authenticated", params));
    }

    // ========================================================================
    // Server name validation
    // ========================================================================

    public final String validateServerName(String urlServer) {
        Intrinsics.checkNotNullParameter(urlServer, "urlServer");
        if (urlServer.length() == 0) {
            // For empty input, the configured server URL is returned and the fact is logged.
            BDUtils.logDebugError("CloudCommUtils", "validateServerName Server URL is empty");
            return CloudSettings.instance.getServerUrl();
        }
        String normalized = StringsKt.startsWith(urlServer, "http", false) ? urlServer : "https://" + urlServer;
        if (StringsKt.endsWith(normalized, "/", false)) {
            normalized = normalized.substring(0, normalized.length() - 1);
            Intrinsics.checkNotNullExpressionValue(normalized, "substring(...)");
        }
        return normalized;
    }
}
