/*
 * Wraps one cloud reply, holding the HTTP status and raw body text, and parses that text on demand
 * into JSON-RPC style pieces: the error object, its code and message, the result object or array,
 * or a plain non-JSON string. Construction is not passive: it checks the reply for credential
 * failures, posts an InvalidCredentials event on the EventBus and dispatches an
 * m_account_authenticated analytics event when one is found. Every getter reparses mJsonResponse,
 * so nothing parsed is kept and malformed text yields null after a logged error.
 */
package com.bd.android.shared.velroro;

import android.util.Log;

import analytics.EventDispatcher;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.eventbus.Events;
import com.bd.android.shared.logging.FileLogging;

import analytics.EventPayload;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.settings.CloudSettings;

public class BdCloudCommResponse {
    private static final String tag = "cloudcomm";
    private static final String JSONException = "JSONException: ";
    private static final String JKEY_DATA = "data";
    private static final String JKEY_CODE = "code";
    private static final String JKEY_MESSAGE = "message";
    private static final String JKEY_REASON = "reason";
    private static final String REASON_INVALID_TOKENS = "INVALID_TOKENS";
    private static final String REASON_DEVICE_REMOVED = "DEVICE_REMOVED";
    /**
     * Codes treated as a removed device, and only when JWT is enabled; see
     * parseWrongCredentialsError.
     */
    private static final int DEVICE_NOT_FOUND_ERROR_CODE = 1003;
    private static final int DEVICE_REMOVED_ERROR_CODE_JWT = -32603;

    /**
     * Raw body as received; when it is null every parsing getter returns null.
     */
    private String mJsonResponse;
    private int mHttpResultCode;

    /**
     * Pair of fail reason and authentication type that the constructor copies into the
     * InvalidCredentials event and the analytics fields.
     */
    static final class AuthError {
        final String reason, type;

        AuthError(String reason, String type) {
            this.reason = reason;
            this.type = type;
        }
    }

    /**
     * Walks the error object and then each nested "data" object in turn, returning on the first
     * level whose code matches: 32004 takes a looked-up reason, -10 and, with JWT on, -32603 or
     * 1003 map to fixed reasons. Returns null once a level lacks "code" or no deeper "data" object
     * exists; e.g. {"code":-32000,"data":{"code":1003}} with jwtEnabled matches at the second
     * level and yields DEVICE_REMOVED.
     */
    static AuthError parseWrongCredentialsError(JSONObject errorJson, boolean jwtEnabled) {
        while (true) {
            if (errorJson == null) {
                return null;
            }
            if (!errorJson.has(JKEY_CODE)) {
                return null;
            }

            int errorCode = errorJson.optInt(JKEY_CODE);

            if (errorCode == 32004) {
                JSONObject data = errorJson.optJSONObject(JKEY_DATA);
                // data.reason wins over this level's own reason; when neither exists the reason is
                // null, which still produces an AuthError.
                String reason = (data != null && data.has(JKEY_REASON)) ? data.optString(JKEY_REASON) : (errorJson.has(JKEY_REASON) ? errorJson.optString(JKEY_REASON) : null);
                return new AuthError(reason, "nimbus_token_validation");
            }

            if (errorCode == -10) {
                return new AuthError("NO_JWT_ACCESS_TOKEN", "jwt_validation");
            }

            if (jwtEnabled && (errorCode == DEVICE_REMOVED_ERROR_CODE_JWT || errorCode == DEVICE_NOT_FOUND_ERROR_CODE)) {
                return new AuthError(REASON_DEVICE_REMOVED, "jwt_validation");
            }

            // No match at this level, descend into the nested "data" object
            errorJson = errorJson.optJSONObject(JKEY_DATA);
        }
    }

    /**
     * Constructor for CloudResponse
     *
     * @param httpCode     HTTP response code
     * @param jsonResponse Json content of the response
     */

    public BdCloudCommResponse(int httpCode, String jsonResponse) {
        // Delegates with 0 as the logged value, so this path runs the same credential checks.
        this(0, httpCode, jsonResponse);
    }

    /**
     * Constructor for CloudResponse
     *
     * @param localLoginCredentialsError value included in log messages
     * @param httpCode     HTTP response code
     * @param jsonResponse Json content of the response
     */

    public BdCloudCommResponse(int localLoginCredentialsError, int httpCode, String jsonResponse) {
        // Both fields must be set first because the three lookups below parse mJsonResponse.
        this.mHttpResultCode = httpCode;
        this.mJsonResponse = jsonResponse;

        JSONObject error = getErrorResponse();
        String errorMessage = getErrorMessageFromJsonRPC();
        int errorCode = getErrorCodeFromJsonRPC();

        // The branches are exclusive and checked in order: a 401 with JWT on counts as invalid
        // tokens whatever the body; otherwise a JSON error object goes through
        // parseWrongCredentialsError; otherwise a bare 409 maps to INVALID_JWT_TOKEN. An error
        // object that matches nothing leaves eventData empty.
        boolean jwtEnabled = CloudSettings.instance.isJwtEnabled();
        Map<String, String> eventData = new HashMap<>();
        if (jwtEnabled && httpCode == 401) {
            FileLogging.logToFile("token blocklist (401) for (" + localLoginCredentialsError + ") with response: " + jsonResponse);
            EventBus.getDefault().post(new Events.InvalidCredentials(REASON_INVALID_TOKENS));
            // A plain-text 401 body becomes the subreason; a JSON-looking or empty body falls back
            // to INVALID_TOKENS.
            String strErrorReason = getPlainStringBody();
            putWrongCredentialsFields(eventData, "jwt_validation", REASON_INVALID_TOKENS, strErrorReason == null ? REASON_INVALID_TOKENS : strErrorReason, errorCode);
        } else if (error != null) {
            FileLogging.logToFile("server error for (" + localLoginCredentialsError + ") with response code=" + httpCode + " and response: " + jsonResponse);
            AuthError authError = parseWrongCredentialsError(error, jwtEnabled);
            if (authError != null) {
                EventBus.getDefault().post(new Events.InvalidCredentials(authError.reason));
                putWrongCredentialsFields(eventData, authError.type, authError.reason, errorMessage, errorCode);
            }
        } else if (httpCode == HttpURLConnection.HTTP_CONFLICT) {
            EventBus.getDefault().post(new Events.InvalidCredentials("INVALID_JWT_TOKEN"));
            putWrongCredentialsFields(eventData, "jwt_validation", "INVALID_JWT_TOKEN", errorMessage, errorCode);
        }

        // Only a credential failure fills the map, so the analytics event goes out at most once
        // per response and never for ordinary replies.
        if (!eventData.isEmpty()) {
            EventDispatcher.INSTANCE.dispatch(new EventPayload("m_account_authenticated", eventData));
        }
    }

    /**
     * Subreason and code are skipped when null; the code is written as decimal text.
     */
    private void putWrongCredentialsFields(Map<String, String> eventData, String type, String reason, String subReason, Integer errorCode) {
        eventData.put("authentication_type", type);
        eventData.put("authentication_status", "wrong_credentials");
        eventData.put("authentication_fail_reason", reason);
        if (subReason != null) eventData.put("authentication_fail_subreason", subReason);
        if (errorCode != null) eventData.put("authentication_fail_code", String.valueOf(errorCode));
        BDUtils.logDebugError("EVENTBUS", "BDCloudCommResponse posted an Invalid Credentials event with reason: `" + reason + "` and subReason: `" + subReason + "` and errorCode: `" + errorCode + "`");
    }

    /**
     * Gets the JsonRPC error code
     *
     * @return error code or -101 if error code is not found
     */

    public int getErrorCodeFromJsonRPC() {
        // -101 is returned when there is no error object and also when the resolved code is 0,
        // which optInt gives for a missing or non-numeric "code".
        int errorCode = -101;

        JSONObject error = getErrorResponse();

        if (error == null) {
            return errorCode;
        }

        errorCode = error.optInt(JKEY_CODE);

        JSONObject data = error.optJSONObject(JKEY_DATA);

        if (data == null) {
            return errorCode != 0 ? errorCode : -101;
        }

        // Check if there's an error_code
        if (data.has(JKEY_CODE)) {
            // A code inside data overrides the outer one: {"code":-32000,"data":{"code":1003}}
            // gives 1003, while {"code":5,"data":{}} keeps 5.
            errorCode = data.optInt(JKEY_CODE);
        }

        return errorCode != 0 ? errorCode : -101;
    }

    /**
     * Gets the JsonRPC error messages
     *
     * @return error message
     */

    public String getErrorMessageFromJsonRPC() {
        JSONObject error = getErrorResponse();

        if (error == null) {
            return "error_response_null";
        }

        String errorMsg = error.optString(JKEY_MESSAGE);

        // Once a data object exists only its message is used and the outer one is ignored, so
        // {"message":"x","data":{}} returns msg_response_null; the three sentinels separate no
        // error object, no data with an empty message, and data without a message.
        JSONObject data = error.optJSONObject(JKEY_DATA);

        if (data == null) {
            return (errorMsg == null || errorMsg.isEmpty()) ? "data+msg_response_null" : errorMsg;
        }

        // Check if there's an error_message
        String dataMsg = data.optString(JKEY_MESSAGE);

        return dataMsg.isEmpty() ? "msg_response_null" : dataMsg;
    }

    /**
     * Retrieves the error object from the JsonRPC response, if existing
     *
     * @return error JSON object or null
     */

    public JSONObject getErrorResponse() {

        if (mJsonResponse == null) {
            return null;
        }

        JSONObject jsonResult = null;

        // When "error" exists but is not an object, getJSONObject throws after jsonResult is set,
        // so the catch wraps its string form under a new "error" key; e.g. {"error":"denied"}
        // gives {"error":"denied"}, which has no "code" and so makes getErrorCodeFromJsonRPC
        // return -101. A body that is not a JSON object leaves jsonResult null and returns null.
        try {
            jsonResult = new JSONObject(mJsonResponse);

            if (!jsonResult.has("error")) {
                return null;
            }

            return jsonResult.getJSONObject("error");
        } catch (JSONException e) {
            if (jsonResult != null) {
                try {
                    return new JSONObject().put("error", jsonResult.getString("error"));
                } catch (JSONException ef) {
                    BDUtils.logDebugError(tag, JSONException + Log.getStackTraceString(ef));
                }
            }
            BDUtils.logDebugError(tag, "JSONException for json: " + mJsonResponse + " error: " + e);
        }

        return null;
    }

    /**
     * Gets the HTTP result code of the response
     *
     * @return HTTP response code
     */

    public int getHttpResponseCode() {
        return mHttpResultCode;
    }


    /**
     * Method used to convert a JsonRPC response into a JSON array
     *
     * @return arrayresult
     */

    public JSONArray getJSONArrayResponse() {
        // Succeeds only when the whole body is a JSON array; an object body logs and returns null.
        if (mJsonResponse == null) {
            return null;
        }

        try {
            return new JSONArray(mJsonResponse);
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, JSONException + Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Gets the RAW JsonRPC response
     *
     * @return JsonRPC response
     * @see JSONObject
     */

    public JSONObject getJsonRpcResponse() {
        if (mJsonResponse == null) {
            return null;
        }

        try {
            // Parsed afresh on every call, so edits to the returned object never reach
            // mJsonResponse.
            return new JSONObject(mJsonResponse);
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, JSONException + Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Method used when cloud returns plain string (otherwise Nimbus style of response i.e. error/result)
     *
     * @return plain string value or null
     */

    public String getPlainStringBody() {
        if (mJsonResponse == null) {
            return null;
        }

        String s = mJsonResponse.trim();
        if (s.isEmpty()) {
            return null;
        }
        // This should be plain string response, not a valid JSON response
        if (s.charAt(0) != '{' && s.charAt(0) != '[') {
            return s;
        }
        return null;
    }

    /**
     * Method used when cloud returns plain text
     *
     * @return plain text
     */

    public String getPlainTextResponse() {
        // Returns the body untrimmed, null included.
        return mJsonResponse;
    }

    /**
     * Method used to extract result list from JsonRPC Response
     *
     * @return result array or null
     * @see JSONArray
     */

    public JSONArray getResultListResponse() {
        if (mJsonResponse == null) {
            return null;
        }
        try {
            JSONObject jobj = new JSONObject(mJsonResponse);
            // optJSONArray gives null when "result" is missing or not an array, so that case and
            // an unparseable body both return null.
            return jobj.optJSONArray("result");
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, JSONException + Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Used to extract json response from JsonRPC response
     *
     * @return JSONObject
     * @see JSONObject
     */

    public JSONObject getResultResponse() {
        if (mJsonResponse == null) {
            return null;
        }

        try {
            JSONObject jobj = new JSONObject(mJsonResponse);
            // Null both when "result" is missing or not an object and when the body does not
            // parse.
            return jobj.optJSONObject("result");
        } catch (JSONException e) {
            BDUtils.logDebugError(tag, "JSONException for json: " + mJsonResponse + " error: " + e);
        }
        return null;
    }
}
