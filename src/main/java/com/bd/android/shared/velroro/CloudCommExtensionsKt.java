/*
 * Builds the {"error":{"code","message","data"}} shape that BdCloudCommResponse.getErrorResponse
 * reads from a CloudResponseBody, storing a null message as an empty string.
 */
package com.bd.android.shared.velroro;

import cloudmodel.CloudError;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudCommExtensionsKt {
    public static final JSONObject toJSON(CloudError body) {
        try {
            JSONObject errorObj = new JSONObject();
            errorObj.put("code", body.getCode());
            String message = body.getMessage();
            errorObj.put("message", message != null ? message : "");

            String dataJsonStr = body.getData();
            // data nests as an object when it parses as one, else is kept as its raw string; when
            // it is null or blank no "data" key is added.
            if (dataJsonStr != null && !kotlin.text.StringsKt.isBlank(dataJsonStr)) {
                try {
                    JSONObject dataObj = new JSONObject(dataJsonStr);
                    errorObj.put("data", dataObj);
                } catch (JSONException e) {
                    errorObj.put("data", dataJsonStr);
                }
            }

            return new JSONObject().put("error", errorObj);
        } catch (Throwable thrown) {
            // Any failure, checked JSONException included, leaves unchecked; the returned value is
            // never reached.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
