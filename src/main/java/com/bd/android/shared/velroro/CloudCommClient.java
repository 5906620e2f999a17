/*
 * Uploads files to a cloud service through Retrofit and OkHttp, either blocking with a bounded
 * number of attempts or asynchronously through a callback that retries or moves to other servers.
 * One lazily built instance owns a single OkHttpClient whose interceptor adds client ID, UUID,
 * User-Agent and an optional benchmark header to every request. Both paths build the call with
 * buildUploadCall, then run it in executeWithRetries or enqueue it with a DispatchCallback.
 * Results become BdCloudCommResponse objects: the HTTP code and body for answers, or a negative
 * code with a JSON error message for exceptions.
 */
package com.bd.android.shared.velroro;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.bd.android.shared.BDUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.logging.HttpLoggingInterceptor;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * An internal client for Cloud Communication feature. Using retrofit for REST calls.
 */
class CloudCommClient {

    private static final String logTag = "d";
    private static CloudCommClient instance = null;
    private IFileUploadService service = null;

    /**
     * Shared by all blocking uploads and used only to tag their attempt log lines, so the attempts
     * of one query can be told apart.
     */
    private static int queryCount = 0;


    /**
     * These static helpers forward to private instance methods on an explicit client;
     * DispatchCallback calls them with CloudCommClient.this.
     */
    static Call<ResponseBody> createUploadCall(CloudCommClient client, String singleServerUrl,
                                               File file, String mimeType) {
        return client.buildUploadCall(singleServerUrl, file, mimeType);
    }
    static BdCloudCommResponse toErrorResponse(CloudCommClient client, Throwable t) {
        return client.createErrorResponse(t);
    }
    static BdCloudCommResponse toResponse(CloudCommClient client, Response<ResponseBody> r) {
        return client.parseResponse(r);
    }

    /**
     * Each upload reads its own limit: 3 with retries enabled, 0 without.
     */
    static int retryLimit(boolean enableRetries){
        // DispatchCallback counts this limit as retries after the first try, while
        // executeWithRetries counts it as total attempts.
        return enableRetries ? 3 : 0;
    }

    private CloudCommClient() {
        // three 30 second timeouts on the client builder
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);

        // This interceptor is added before the logging one, so the headers that get logged already
        // include the ones it adds.
        builder.addInterceptor(chain -> {
            Request originalRequest = chain.request();

            BdCloudCommPrefs prefs = BdCloudCommPrefs.getInstance();

            // Build new request with necessary headers
            Request.Builder requestBuilder = originalRequest.newBuilder();
            requestBuilder.addHeader("X-Nimbus-ClientId", BdCloudComm.getNimbusClientId());
            requestBuilder.addHeader("X-Nimbus-UUID", prefs.getClientUuid());

            // buildUserAgent returns null when prefs hold no context, and then no User-Agent is
            // added here.
            String userAgent = CloudCommUtils.buildUserAgent(prefs.getContext());
            if (userAgent != null) {
                requestBuilder.addHeader("User-Agent", userAgent);
            }

            // Add x-benchmark header for verbose logging only if not already set
            if (BDUtils.isVerboseLoggingEnabled() && originalRequest.header("x-benchmark") == null) {
                requestBuilder.addHeader("x-benchmark", "true");
            }

            requestBuilder.method(originalRequest.method(), originalRequest.body());
            return chain.proceed(requestBuilder.build());
        });

        if (BDUtils.isVerboseLoggingEnabled()) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            builder.addInterceptor(logging);
        }

        // Retrofit rejects a base URL that does not end in a slash, hence withTrailingSlash.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(CloudCommUtils.withTrailingSlash("https://api.test.example/"))
                .client(builder.build()).build();

        service = retrofit.create(IFileUploadService.class);
    }

    /**
     * Get a default instance of this class. Used internally to execute requests and callbacks
     *
     * @return the client instance
     */
    public static CloudCommClient getInstance() {
        if (instance == null) {
            instance = new CloudCommClient();
        }
        return instance;
    }


    private String buildErrorJson(Throwable throwable) {
        JSONObject rootError = new JSONObject();
        JSONObject error = new JSONObject();
        // A null throwable gives the message UNKNOWN ERROR; the result is an object whose error
        // member holds a message member.
        String msg = throwable == null ? "UNKNOWN ERROR" : throwable.toString();
        try {
            error.put("message", msg);
            rootError.put("error", error);
        } catch (JSONException e) {
            BDUtils.logDebugError(logTag, "JSONException: " + Log.getStackTraceString(e));
        }
        return rootError.toString();
    }

    private Call<ResponseBody> buildUploadCall(String singleServerUrl, File file, String mimeType) {
        // A missing MIME type falls back to a generic binary type for the file body.
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);
        return service.uploadFile(singleServerUrl, requestFile);
    }

    private BdCloudCommResponse executeWithRetries(Call<ResponseBody> call, boolean enableRetries){

        int internalQueryID = queryCount++;
        int attemptCount = 0;

        BdCloudCommResponse response;

        // With retries on, the loop repeats while 3 > attemptCount, so attempts 1, 2 and 3 run and
        // then it stops; with retries off, 0 > 1 fails after the first attempt. A successful
        // answer returns at once, otherwise the last answer or error response is returned.
        do {
            BdCloudCommLogger.logToFileInPrivateZone(Log.DEBUG, logTag, "attempt #" +
                    ++attemptCount + " for query" + "(" + internalQueryID + ")");
            try {
                Response<ResponseBody> retrofitResponse = call.execute();
                response = toResponse(this, retrofitResponse);

                // Non-2xx answers stay in response without ending the loop, so HTTP errors are
                // retried like exceptions.
                if (retrofitResponse.isSuccessful()){
                    return response;
                }
            } catch (Exception ex) {
                response = toErrorResponse(this, ex);
            }
            // A Retrofit Call can run only once, so a clone of the same request is taken before
            // the next attempt.
            if (response.getErrorResponse() != null) {
                call = call.clone();
            }
        } while (retryLimit(enableRetries) > attemptCount);

        return response;
    }

    private void enqueueWithCallback(Call<ResponseBody> call, List<String> serverUrls, int dispatchIndex,
                                     File file, String mimeType, BdCloudComm.ResponseCallback apiCallback,
                                     boolean enableRetries){
        call.enqueue(new DispatchCallback(serverUrls, dispatchIndex, file, mimeType, apiCallback, enableRetries));
    }

    BdCloudCommResponse uploadFile(String serverUrl, File file, String mimeType, boolean enableRetries) {
        Call<ResponseBody> call = buildUploadCall(serverUrl, file, mimeType);
        return executeWithRetries(call, enableRetries);
    }

    void uploadWithCallback(String serverUrl, File file, String mimeType, final BdCloudComm.ResponseCallback apiCallback,
                            boolean enableRetries) {
        List<String> serverUrlsList = new ArrayList<>();
        serverUrlsList.add(serverUrl);
        uploadToServers(serverUrlsList, file, mimeType, apiCallback, enableRetries);
    }

    void uploadToServers(List<String> serverUrls, File file, String mimeType, final BdCloudComm.ResponseCallback callback,
                         final boolean enableRetries) {
        // Without a callback no request is made; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        if (callback != null) {
            Call<ResponseBody> call = buildUploadCall(serverUrls.get(0), file, mimeType);
            // The upload starts at index 0, and DispatchCallback walks on through the list when a
            // server fails.
            enqueueWithCallback(call, serverUrls, 0, file, mimeType, callback, enableRetries);
        }
    }

    private BdCloudCommResponse createErrorResponse(Throwable throwable) {
        // Order matters: UnknownHostException, SocketTimeoutException, ConnectTimeoutException and
        // SSLHandshakeException are all IOExceptions, so they must be tested before the general
        // IOException code -101. Any other RuntimeException shares -106 with
        // InvalidParameterException, and anything else, null included, gets -101.
        if (throwable instanceof UnknownHostException)
            return new BdCloudCommResponse(-102, buildErrorJson(throwable));
        if (throwable instanceof SocketTimeoutException)
            return new BdCloudCommResponse(-103, buildErrorJson(throwable));
        if (throwable instanceof ConnectTimeoutException)
            return new BdCloudCommResponse(-104, buildErrorJson(throwable));
        if (throwable instanceof SSLHandshakeException)
            return new BdCloudCommResponse(-105, buildErrorJson(throwable));
        if (throwable instanceof IOException)
            return new BdCloudCommResponse(-101, buildErrorJson(throwable));
        if (throwable instanceof InvalidParameterException)
            return new BdCloudCommResponse(-106, buildErrorJson(throwable));
        if (throwable instanceof RuntimeException) {
            return new BdCloudCommResponse(-106, buildErrorJson(throwable));
        }
        return new BdCloudCommResponse(-101, buildErrorJson(throwable));
    }

    private BdCloudCommResponse parseResponse(Response<ResponseBody> retrofitResponse){
        try {
            // 2xx answers carry the body, or an empty string when there is none, and other codes
            // carry the error body; failing to read either gives -107 with the JSON error text.
            if (retrofitResponse.isSuccessful()) {
                ResponseBody body = retrofitResponse.body();
                return new BdCloudCommResponse(retrofitResponse.code(), body == null ? "" : body.string());
            } else {
                return new BdCloudCommResponse(retrofitResponse.code(), retrofitResponse.errorBody().string());
            }

        } catch (IOException e) {
            return new BdCloudCommResponse(-107, buildErrorJson(e));
        }
    }

    /**
     * Callback for an upload request enqueued from {@link CloudCommClient#uploadToServers}.
     * With a single server URL, a failed request is retried on the same server up to the
     * retry limit. With several URLs, a failed request moves on to the next server in the
     * list, each server being tried once.
     */
    private class DispatchCallback implements Callback<ResponseBody> {
        private BdCloudComm.ResponseCallback callback;
        private boolean retryEnabled;

        /**
         * Counts retries for the single-server case; a retry re-enqueues this same object, so the
         * count carries across attempts.
         */
        int attemptCount = 0;
        /**
         * Index of the server this callback's call targets; moving to the next server makes a new
         * callback with the next index and a count of zero.
         */
        private int serverIndex;
        private List<String> servers;
        private File file;
        private String mimeType;


        DispatchCallback(List<String> serverUrls, int index, File file, String mimeType,
                         BdCloudComm.ResponseCallback apiCallback, boolean enableRetries) {
            callback = apiCallback;
            retryEnabled = enableRetries;

            serverIndex = index;
            servers = serverUrls;
            this.file = file;
            this.mimeType = mimeType;
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            if (response.isSuccessful()) {
                callback.onResponseCallback(toResponse(CloudCommClient.this, response));
            } else {
                if (servers.size() == 1) {
                    // With a limit of 3, failures at counts 0, 1 and 2 enqueue a clone, and the
                    // fourth failure, at count 3, reports the response, so four requests in all;
                    // with retries off, the first failure reports at once.
                    if (attemptCount < retryLimit(retryEnabled)) {
                        call.clone().enqueue(this);
                    } else {
                        BdCloudCommResponse apiCallResponse = toResponse(CloudCommClient.this, response);
                        callback.onResponseCallback(apiCallResponse);
                    }
                    attemptCount++;
                } else {

                    // For servers A, B and C, a failure on A at index 0 sends the same file to B
                    // under a new callback at index 1, then to C; a failure on C reports C's
                    // response, each server being tried once whatever retryEnabled is.
                    int nextServerIndex = serverIndex + 1;

                    if (nextServerIndex < servers.size()) {
                        BDUtils.logDebugDebug("DISPATCH", " RetrofitCallback, Dispatch server, trying - "
                                + servers.get(nextServerIndex));
                        Call<ResponseBody> newCall = createUploadCall(CloudCommClient.this,
                                servers.get(nextServerIndex), file, mimeType);
                        newCall.enqueue(new DispatchCallback(servers, nextServerIndex,
                                file, mimeType, callback, retryEnabled));
                    } else {
                        callback.onResponseCallback(toResponse(CloudCommClient.this, response));
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // Network failures follow the same retry and server rules as error answers, but report
            // through createErrorResponse, so the caller gets a negative code.
            if (servers.size() == 1) {
                if (attemptCount < retryLimit(retryEnabled)) {
                    call.clone().enqueue(this);
                } else {
                    callback.onResponseCallback(toErrorResponse(CloudCommClient.this,t));
                }
                attemptCount++;
            }
            else {
                int nextServerIndex = serverIndex + 1;

                if (nextServerIndex < servers.size()) {
                    BDUtils.logDebugDebug("DISPATCH", " RetrofitCallback, Dispatch server, trying - "
                            + servers.get(nextServerIndex));
                    Call<ResponseBody> newCall = createUploadCall(CloudCommClient.this,
                            servers.get(nextServerIndex), file, mimeType);
                    newCall.enqueue(new DispatchCallback(servers, nextServerIndex,
                            file, mimeType, callback, retryEnabled));
                } else {
                    callback.onResponseCallback(toErrorResponse(CloudCommClient.this, t));
                }
            }
        }
    }
}
