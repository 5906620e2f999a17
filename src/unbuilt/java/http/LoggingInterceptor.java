package http;

import bm.t_2;

import velroro.CloudService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import jo.e_2;

import kl.z;

import netlog.NetworkLogEntry;
import netlog.NetworkLogger;

import on.a0_2;
import on.b0_2;
import on.f0_2;
import on.g0_2;
import on.h0_2;
import on.i0_2;
import on.j_2;
import on.k0_2;
import on.x_2;

/**
 * Records each request and its response in the network log.
 */
public final class LoggingInterceptor implements a0_2 {
    @Override
    public final h0_2 a(a0_2.a_2 chain) throws IOException {
        t_2.e(chain, "chain");
        f0_2 newRequest = chain.k();
        g0_2 collectedRequest = newRequest.a();
        kl.t_2 pair;
        if (collectedRequest != null) {
            // the request body is read once and replaced by a copy so it can still be sent
            e_2 buffer = new e_2();
            collectedRequest.h(buffer);
            String requestText = buffer.f1();
            g0_2 copiedBody = g0_2.a.b(requestText, collectedRequest.b());
            pair = z.a(requestText, newRequest.i().l(newRequest.h(), copiedBody).b());
        } else {
            pair = z.a(null, newRequest);
        }
        String collectedBody = (String) pair.component1();
        f0_2 newRequest2 = (f0_2) pair.component2();
        h0_2 response = chain.b(newRequest2);
        x_2 handshake = response.m();
        k0_2 tls = handshake != null ? handshake.g() : null;
        j_2 cipher;
        if (handshake != null) {
            cipher = handshake.b();
        } else {
            cipher = null;
        }
        String uRLString = newRequest2.l().toString();
        String method = newRequest2.h();
        Map<String, List<String>> headers = newRequest2.f().k();
        int statusCode = response.k();
        i0_2 responseBody = response.b();
        b0_2 contentType = responseBody.d();
        byte[] byteArray = responseBody.a();
        Charset charset;
        if (contentType == null || (charset = b0_2.d(contentType, null, 1, null)) == null) {
            charset = StandardCharsets.UTF_8;
        }
        t_2.b(charset);
        String collectedResponse = new String(byteArray, charset);
        // the response body was consumed above, so the returned response gets a fresh copy
        h0_2 newResponse = response.G().b(i0_2.c.d(byteArray, contentType)).c();
        String body = CloudService.Companion.formatBody(collectedBody);
        long sentAtMillis = newResponse.b0();
        long receivedAtMillis = newResponse.X() - newResponse.b0();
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
