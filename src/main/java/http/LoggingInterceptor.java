/*
 * Intercepts each OkHttp call and builds a NetworkLogEntry from the URL, method, request headers,
 * body text, status, TLS version and cipher suite. Both bodies are single-use streams. Each is
 * read into a byte array and replaced with a copy, the request one before the call proceeds and
 * the response one before it is returned. The response text uses the charset from its Content-Type
 * and falls back to UTF-8, while the request text is always decoded as UTF-8.
 */
package http;

import kotlin.jvm.internal.Intrinsics;

import velroro.CloudService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import okio.Buffer;

import kotlin.Pair;
import kotlin.TuplesKt;

import netlog.NetworkLogEntry;
import netlog.NetworkLogger;

import okhttp3.CipherSuite;
import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

/**
 * Records each request and its response in the network log.
 */
public final class LoggingInterceptor implements Interceptor {
    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Request newRequest = chain.request();
        RequestBody collectedRequest = newRequest.body();
        // Pairs the decoded request text with the request to send; the text is null when there is
        // no body.
        Pair pair;
        if (collectedRequest != null) {
            // the request body is read once and replaced by a copy so it can still be sent
            Buffer buffer = new Buffer();
            collectedRequest.writeTo(buffer);
            byte[] requestBytes = buffer.readByteArray();
            String requestText = new String(requestBytes, StandardCharsets.UTF_8);
            RequestBody copiedBody = RequestBody.Companion.create(requestBytes, collectedRequest.contentType());
            pair = TuplesKt.to(requestText, newRequest.newBuilder().method(newRequest.method(), copiedBody).build());
        } else {
            pair = TuplesKt.to(null, newRequest);
        }
        String collectedBody = (String) pair.component1();
        Request newRequest2 = (Request) pair.component2();
        // Sends the rebuilt request, whose body is the copied byte array.
        Response response = chain.proceed(newRequest2);
        Handshake handshake = response.handshake();
        // The handshake is null on plain HTTP, so the TLS version and cipher stay null and are
        // replaced by placeholder text further down.
        TlsVersion tls = handshake != null ? handshake.tlsVersion() : null;
        CipherSuite cipher;
        if (handshake != null) {
            cipher = handshake.cipherSuite();
        } else {
            cipher = null;
        }
        String uRLString = newRequest2.url().toString();
        String method = newRequest2.method();
        Map<String, List<String>> headers = newRequest2.headers().toMultimap();
        int statusCode = response.code();
        ResponseBody responseBody = response.body();
        MediaType contentType = responseBody.contentType();
        // bytes() drains and closes the body, so the returned response must be given a new body
        // built from these bytes.
        byte[] byteArray = responseBody.bytes();
        Charset charset;
        // Example: a Content-Type of text/plain with no charset parameter yields null here, so the
        // text is decoded as UTF-8.
        if (contentType == null || (charset = contentType.charset(null)) == null) {
            charset = StandardCharsets.UTF_8;
        }
        Intrinsics.checkNotNull(charset);
        String collectedResponse = new String(byteArray, charset);
        // the response body was consumed above, so the returned response gets a fresh copy
        Response newResponse = response.newBuilder().body(ResponseBody.Companion.create(byteArray, contentType)).build();
        // A formatted form of the request text, computed even when that text is null.
        String body = CloudService.Companion.formatBody(collectedBody);
        long sentAtMillis = newResponse.sentRequestAtMillis();
        // Holds elapsed milliseconds, not a timestamp: a request sent at 1000 and answered at 1250
        // gives 250.
        long receivedAtMillis = newResponse.receivedResponseAtMillis() - newResponse.sentRequestAtMillis();
        String tlsVersion;
        if (tls == null || (tlsVersion = tls.toString()) == null) {
            tlsVersion = "Could not get TLS version";
        }
        String cipherSuite;
        if (cipher == null || (cipherSuite = cipher.toString()) == null) {
            cipherSuite = "Could not get CipherSuite version";
        }
        NetworkLogEntry logRequest = new NetworkLogEntry(sentAtMillis, uRLString, method, headers, collectedBody, body, statusCode, collectedResponse, receivedAtMillis, tlsVersion, cipherSuite);
        NetworkLogger.INSTANCE.log(logRequest);
        return newResponse;
    }
}
