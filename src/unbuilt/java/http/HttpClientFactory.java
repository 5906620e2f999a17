package http;

import ak.j_2;
import ak.o_2;

import bm.t_2;

import ek.a_2;
import ek.e_2;

import gk.n0_2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jo.l_2;

import kl.k0_2;

import ll.i_2;

import app.settings.PreferenceStore;
import app.settings.SharedPrefsStore;

import device.DeviceInfo;

import netlog.NetworkLogger;

import security.TokenVerifier;

import token.JwtKey;
import token.JwtToken;

import on.d0_2;
import on.m_2;

public final class HttpClientFactory {
    private static final long THIRTY_SECONDS = 30000;
    private static final l_2 dispatcher = l_2.n;

    public static final void removeKey(PreferenceStore container, String key) {
        t_2.e(container, "container");
        t_2.e(key, "key");
        container.remove(key);
    }

    public static final ak.c_2 createHttpClient() {
        return o_2.b(a_2.a, config -> configureClient(config));
    }

    private static final k0_2 configureClient(j_2 $this$HttpClient) {
        t_2.e($this$HttpClient, "$this$HttpClient");
        $this$HttpClient.o(n0_2.n(), (am.l_2<gk.k0_2, k0_2>) timeout -> configureTimeout(timeout));
        $this$HttpClient.g((am.l_2<e_2, k0_2>) engine -> configureEngine(engine));
        return k0_2.a;
    }

    private static final k0_2 configureTimeout(gk.k0_2 $this$install) {
        t_2.e($this$install, "$this$install");
        Long l = Long.valueOf(THIRTY_SECONDS);
        $this$install.f(l);
        $this$install.e(l);
        $this$install.g(l);
        return k0_2.a;
    }

    private static final k0_2 configureEngine(e_2 $this$engine) {
        t_2.e($this$engine, "$this$engine");
        $this$engine.e(builder -> configureOkHttp(builder));
        return k0_2.a;
    }

    private static final k0_2 configureOkHttp(d0_2.a_2 $this$config) {
        t_2.e($this$config, "$this$config");
        $this$config.f(hostname -> resolveHost(hostname));
        $this$config.d(new m_2(5, 30L, TimeUnit.SECONDS));
        $this$config.T(true);
        if (NetworkLogger.INSTANCE.isEnabled()) {
            $this$config.a(new LoggingInterceptor());
        }
        return k0_2.a;
    }

    private static final List resolveHost(String hostname) throws UnknownHostException {
        t_2.e(hostname, "hostname");
        InetAddress[] allByName = InetAddress.getAllByName(hostname);
        t_2.d(allByName, "getAllByName(...)");
        return i_2.o0(allByName);
    }

    public static final l_2 getDispatcher() {
        return dispatcher;
    }

    public static final PreferenceStore getPreferences() {
        return SharedPrefsStore.Companion.getInstance();
    }

    public static final String getRedirectUrl() {
        return getPreferences().getString("redirect_url");
    }

    public static final PreferenceStore getStore() {
        return SharedPrefsStore.Companion.getInstance();
    }

    public static final boolean isTokenValid(JwtToken jwtToken, JwtKey key) {
        t_2.e(jwtToken, "jwtToken");
        t_2.e(key, "key");
        // below API level 26 the token is accepted without verification
        if (DeviceInfo.INSTANCE.getApiLevel() < 26) {
            return true;
        }
        return TokenVerifier.INSTANCE.verify(jwtToken, key);
    }
}
