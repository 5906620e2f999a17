/*
 * Sends POST requests to a list of dispatch servers and wraps each outcome in a
 * BdCloudCommResponse. dispatch tries the servers in order and stops at the first HTTP success.
 * For each server, sendRequest delegates to SharedCloudComm when the settings flag is on;
 * otherwise it may answer from the CircuitBreaker's cached response, or it opens an HTTPS
 * connection, writes the payload and reads the reply, retrying when enabled. Results go back into
 * the CircuitBreaker as success or error events keyed by service name and JSON-RPC method.
 * setServers must be called before dispatch. postForm is a separate OkHttp path.
 */
package com.bd.android.shared.velroro;

import android.text.TextUtils;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.zendarex.CircuitBreaker;
import com.bd.android.shared.zendarex.IsServiceAliveResponse;
import com.bd.android.shared.logging.FileLogging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.settings.AppSettings;
import velroro.SharedCloudComm;
import cloudmodel.CloudResponse;

import kotlin.Pair;

/**
 * Sends requests to the dispatch servers, optionally retrying failed attempts.
 */

class BdCloudCommRequester {
    /**
     * Counts dispatch calls across all instances; the id only tags log lines and is passed on to
     * SharedCloudComm.
     */
    private static int requestCount = 0;
    /**
     * Used as both the connect timeout and the read timeout.
     */
    private int timeoutMillis = 30_000;
    private boolean retryEnabled;
    private static final String TAG = "b";
    private CopyOnWriteArrayList<String> servers;
    private String nimbusClientId;
    private String clientUuid;

    /**
     * Requires BdCloudCommPrefs to have been created already, since getInstance() is dereferenced
     * directly.
     */
    BdCloudCommRequester() {
        retryEnabled = false;
        nimbusClientId = BdCloudComm.getNimbusClientId();
        clientUuid = BdCloudCommPrefs.getInstance().getClientUuid();
    }

    /**
     * Failures come back as negative local codes or as the HTTP status of the last attempt, never
     * as an exception from the network calls.
     */
    private BdCloudCommResponse sendRequest(int id, String url, String serviceName, String data, String contentType) {
        if (!BDUtils.isInternetOn(BdCloudCommPrefs.getInstance().getContext())) {
            FileLogging.logToFile("No internet connection in 'ask' method to: " + url + "/" + serviceName);
            BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, "No internet connection in 'ask' method. Service: " + serviceName + ". Payload: " + data + ". Server: " + url);
            // Returns before any circuit-breaker bookkeeping, so an offline device records nothing
            // against the service.
            return new BdCloudCommResponse(-102, "{\"error\":\"No internet connection\"}");
        }
        /*
          use legacy implementation if shared cc is not enabled @AppSettings
         */
        if (AppSettings.INSTANCE.isStatusEnabled()) {
            // In this branch the whole request is handed over: no circuit breaker, retry or
            // logging from this method applies.
            CloudResponse sharedResponse = new SharedCloudComm().requestBlocking(id, url, serviceName, data, contentType, null);
            return new BdCloudCommResponse(sharedResponse.getStatusCode(), sharedResponse.getRawResponse());
        }

        // The JSON-RPC method name is the second key, after serviceName, for every CircuitBreaker
        // call below.
        String method = extractMethodName(data);
        if (serviceName != null) {
            IsServiceAliveResponse isServiceAliveResponse = CircuitBreaker.getInstance().isServiceAlive(serviceName, method);
            if (!isServiceAliveResponse.isServiceAlive()) {
                Pair<Integer, String> lastResponse = isServiceAliveResponse.getLastResponse();
                // A blocked service is short-circuited only when a complete last response is
                // stored; otherwise the request goes out as usual.
                if (lastResponse != null && lastResponse.getSecond() != null && lastResponse.getFirst() != null) {
                    String message = "answer for (" + id + "); --blocked by cloud guardian with last response-- :" + lastResponse.getSecond();
                    FileLogging.logToFile(message);
                    BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, message);
                    return new BdCloudCommResponse(lastResponse.getFirst(), lastResponse.getSecond());
                }
            }
        }

        String fullURL = CloudCommUtils.joinPath(url, serviceName);
        String message = "making POST request (" + id + ") to: " + fullURL;
        FileLogging.logToFile(message);
        StringBuilder sb = new StringBuilder(message);

        String payload;
        // Only the log copy is shortened: a 5000-character payload is logged as its first 1000
        // characters plus "...", 1003 in all, while the full data is still sent.
        if (data.length() > 4096) {
            payload = data.substring(0, 1000) + "...";
        } else
            payload = data;

        sb.append(" \n ").append("with payload: ");
        sb.append(payload);

        BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, sb.toString());

        // The loop decrements before each attempt and repeats while triesLeft is still >= 0, so
        // retry gives 4 attempts (3→2, 1, 0, -1) and no retry gives one (0→-1).
        int triesLeft = retryEnabled ? 3 : 0;
        int errorCode = -1;
        String errorReason = "";

        do {
            triesLeft--;

            // Numbers the attempts 1 to 4 with retry, and 1 without.
            String logAttemptMessage = "attempt #" + ((retryEnabled ? 3 : 0) - triesLeft) + " for query(" + id + ")";
            BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, logAttemptMessage);
            HttpsURLConnection mConn = openConnection(fullURL);
            if (mConn == null) {
                errorReason = "UNKNOWN error while getting HTTP url connection";
                // In a do-while, continue jumps to the loop condition, so this counts as a used
                // attempt and keeps the errorCode of any earlier attempt.
                continue;
            }
            mConn.setDoOutput(true);
            mConn.setDoInput(true);


            if (nimbusClientId != null) {
                mConn.setRequestProperty("X-Nimbus-ClientId", nimbusClientId);
            }

            if (clientUuid != null) {
                mConn.setRequestProperty("X-Nimbus-UUID", clientUuid);
            }
            mConn.setRequestProperty("Content-type", contentType);
            String userAgent = CloudCommUtils.buildUserAgent(BdCloudCommPrefs.getInstance().getContext());
            if (userAgent != null)
                mConn.setRequestProperty("User-Agent", userAgent);

            mConn.setConnectTimeout(timeoutMillis);
            mConn.setReadTimeout(timeoutMillis);

            if (BDUtils.isVerboseLoggingEnabled()) {
                BDUtils.logDebugDebug(TAG, "===========Request Headers============");
                Map<String, List<String>> headers = mConn.getRequestProperties();
                for (String key : headers.keySet()) {
                    List<String> list = headers.get(key);
                    BDUtils.logDebugDebug(TAG, key + " : " + TextUtils.join(",", list));
                }
                BDUtils.logDebugDebug(TAG, "======================================");
            }

            try {
                // Disconnects before rethrowing so each failed write releases its connection
                // before the catches below classify the error.
                try (OutputStream os = mConn.getOutputStream()) {
                    os.write(data.getBytes());
                } catch (Exception e) {
                    mConn.disconnect();
                    throw e;
                }
            } catch (SSLHandshakeException e) {
                errorReason = "ssl handshake exception";
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errorCode = -105;
                continue;
            } catch (SocketTimeoutException e) {
                errorReason = "socket timeout";
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errorCode = -103;
                continue;
            } catch (CancellationException e) {
                errorReason = "cancellation exception";
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errorCode = -111;
                continue;
            } catch (UnknownHostException e) {
                errorReason = "unable to resolve host";
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errorCode = -102;
                continue;
            } catch (ConnectTimeoutException e) {
                errorReason = "connection timeout";
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errorCode = -104;
                continue;
            } catch (IOException e) {
                errorReason = "IO exception when writing to server";
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errorCode = -110;
                continue;
            } catch (Exception e) {
                errorReason = "unknown exception when writing to server";
                BdCloudCommLogger.logToFileInPrivateZone(Log.ERROR, TAG, e.toString());
                errorCode = -101;
                continue;
            }

            int responseCode;
            try {
                responseCode = mConn.getResponseCode();
            } catch (IOException e) {
                errorReason = "IO exception when getting HTTP response code";
                BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
                continue;
            }
            // Holds the HTTP status, so a run that ends on a non-success reply reports that
            // status.
            errorCode = responseCode;

            InputStream in = null;

            int bufferSize = 4096;
            byte[] buffer = new byte[bufferSize];
            int bytesRead;

            // A success reply returns from the method at once, so later attempts and servers are
            // not tried.
            if (SharedUtils.isHttpCodeSuccess(responseCode)) {
                // read the server answer
                try {
                    in = new BufferedInputStream(mConn.getInputStream());
                } catch (IOException e) {
                    errorReason = "IO exception when getting URL input stream";
                    BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
                    continue;
                }

                // read the response
                ByteArrayOutputStream dataOutStream = new ByteArrayOutputStream();
                try {
                    // Reads until end of stream in 4096-byte chunks, with no size limit.
                    while ((bytesRead = in.read(buffer, 0, bufferSize)) != -1) {
                        dataOutStream.write(buffer, 0, bytesRead);
                    }
                    in.close();
                    dataOutStream.close();
                    mConn.disconnect();

                    String responseText = new String(dataOutStream.toByteArray(), StandardCharsets.UTF_8);
                    String answer = "server answer for (" + id + "): " + responseText;
                    BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, TAG, answer);

                    BdCloudCommResponse response = new BdCloudCommResponse(responseCode, responseText);

                    if (serviceName != null) {
                        // A successful HTTP status can still carry a JSON-RPC error body; that
                        // case is recorded as an error event, with the JSON-RPC code and the raw
                        // text.
                        if (response.getErrorResponse() == null) {
                            CircuitBreaker.getInstance().addSuccessEvent(serviceName, method, DateTime.now().getMillis());
                        } else {
                            CircuitBreaker.getInstance().addErrorEvent(serviceName, method, DateTime.now().getMillis(), responseText, response.getErrorCodeFromJsonRPC(), null);
                        }
                    }
                    return response;
                } catch (IOException e) {
                    // The attempt counts as failed with -110, and the loop may retry.
                    errorReason = "IO exception while reading server response";
                    errorCode = -110;
                    mConn.disconnect();
                }
            } else {
                String errorReadLine = "";

                try {
                    in = new BufferedInputStream(mConn.getErrorStream());
                    ByteArrayOutputStream errStream = new ByteArrayOutputStream();

                    // read at most about 1024 bytes of the error body
                    int currentReadSize = 0;
                    int maxReadSize = 1024;
                    // The limit is checked after each read, so the loop stops after the first read
                    // that brings the total to 1024 or more; one 4096-byte read is kept whole, and
                    // the next read is made but dropped.
                    while ((bytesRead = in.read(buffer, 0, bufferSize)) != -1 && currentReadSize < maxReadSize) {
                        currentReadSize += bytesRead;
                        errStream.write(buffer, 0, bytesRead);
                    }
                    in.close();
                    errStream.close();
                    errorReadLine = new String(errStream.toByteArray(), StandardCharsets.UTF_8);

                    errorReadLine = errorReadLine.trim();
                } catch (IOException e) {
                    errorReadLine = "error while reading http status line";
                }

                String errMessage = "server error for (" + id + "): " + errorReadLine;

                FileLogging.logToFile(errMessage);
                // The error body becomes the reason, and errorCode keeps the HTTP status, so a
                // final failed attempt reports both.
                errorReason = errorReadLine;
            }
        } while (triesLeft >= 0);

        JSONObject error = new JSONObject();
        try {
            // Only the last attempt's reason is reported, wrapped as {"error": reason}.
            error.put("error", errorReason);
        } catch (JSONException e) {
            // ignored
        }
        // Unresolved-host failures (-102) are not recorded against the service in the circuit
        // breaker.
        if (serviceName != null && errorCode != -102) {
            CircuitBreaker.getInstance().addErrorEvent(serviceName, method, DateTime.now().getMillis(), errorReason, null, errorCode);
        }
        return new BdCloudCommResponse(errorCode, error.toString());
    }

    /**
     * Returns null on a malformed URL or an open failure; the final cast requires an https URL,
     * and any other scheme throws ClassCastException to the caller.
     */
    private HttpsURLConnection openConnection(String url) {
        URL fullUrl;
        URLConnection urlConn;

        try {
            fullUrl = new URL(url);

        } catch (MalformedURLException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
            return null;
        }

        try {
            urlConn = (URLConnection) FirebasePerfUrlConnection.instrument(fullUrl.openConnection());
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
            return null;
        }

        return (HttpsURLConnection) urlConn;
    }


    private String extractMethodName(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }

        // Takes the first "method" key whose value holds only letters, digits, '-' or '_'; for
        // {"id":1,"method":"get_info","params":{}} it returns get_info. If there is no such key,
        // or the value has other characters, it returns "".
        Pattern pattern = Pattern.compile("\"method\"\\s*:\\s*\"([a-zA-Z0-9-_]*)\".*");
        Matcher matcher = pattern.matcher(data);
        if (matcher.find() && matcher.groupCount() > 0)
            return matcher.group(1);

        return "";
    }

    BdCloudCommResponse sendJson(String serviceName, String data) {
        return dispatch(serviceName, data, "application/json");
    }

    /**
     * If no server succeeds, res is the response from the last server tried; it is null only when
     * the list is empty. A null servers field throws, so setServers must come first.
     */
    BdCloudCommResponse dispatch(String serviceName, String data, String contentType) {
        BdCloudCommResponse res = null;
        // Post-increment: the first dispatch gets id 0.
        int id = requestCount++;

        BDUtils.logDebugDebug("DISPATCH", "Request in BdCloudCommWrapper...");
        BDUtils.logDebugDebug("DISPATCH", " Dispatched request, mServers = " + servers);
        for (String url : servers) {
            BDUtils.logDebugDebug("DISPATCH", " Making request on " + url + " ...");
            res = sendRequest(id, url, serviceName, data, contentType);
            if (SharedUtils.isHttpCodeSuccess(res.getHttpResponseCode()))
                break;
        }

        if (res == null) {
            BdCloudComm.report(new NullPointerException("Service : " + serviceName + ", request response is null"));
        }
        return res;
    }

    /**
     * Sends an empty body; every non-null map entry becomes a request header rather than a form
     * field.
     */
    public BdCloudCommResponse postForm(String url, Map<String, String> params) {
        //TODO add request id
        OkHttpClient objClient = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(new byte[0]);

        // -109 remains when execute throws, and the body stays "".
        int errorCode = -109;
        String responseBody = "";

        Headers headers;
        Headers.Builder builder = new Headers.Builder();
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (value != null)
                builder.add(key, value);
        }
        headers = builder.build();
        Call objCall = objClient.newCall(new Request.Builder().url(url).post(requestBody).headers(headers).build());
        BDUtils.logDebugDebug(TAG, "Making post request to " + url + "with headers " + headers);
        Response response;
        try {
            response = FirebasePerfOkHttpClient.execute(objCall);
            errorCode = response.code();
            // string() reads the whole body and closes it.
            responseBody = response.body().string();
        } catch (IOException e) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(e));
        }

        return new BdCloudCommResponse(errorCode, responseBody);
    }


    //------------------------------------------------------------------------------------
    //
    //  PUT / POST
    //
    //------------------------------------------------------------------------------------

    void setTimeout(long millis) {
        // The cast keeps only the low 32 bits, so values above Integer.MAX_VALUE do not become a
        // large timeout.
        timeoutMillis = (int) millis;
    }

    /**
     * Reuses one CopyOnWriteArrayList, so a dispatch that is already iterating keeps its snapshot
     * of the old servers while the contents are replaced.
     */
    void setServers(List<String> servers) {
        if (this.servers == null) {
            this.servers = new CopyOnWriteArrayList<>();
        } else {
            this.servers.clear();
        }
        this.servers.addAll(servers);
    }


    void setRetryEnabled(boolean retryEnabled) {
        // When true, each server gets up to 4 attempts in sendRequest.
        this.retryEnabled = retryEnabled;
    }



}
