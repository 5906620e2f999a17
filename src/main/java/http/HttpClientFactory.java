/*
 * Builds a Ktor HttpClient backed by the OkHttp engine, and also exposes shared helpers for
 * preferences, the system file system and token checks. createHttpClient passes in a configuration
 * lambda that installs HttpTimeout, using one thirty-second value for the request, connect and
 * socket limits. It then configures the engine, whose OkHttp builder gets a custom DNS lookup, a
 * connection pool and retry on connection failure. A LoggingInterceptor is added only if network
 * logging is enabled when the builder is configured. That check runs once per client, so toggling
 * the logger later does not change a client that is already built.
 */
package http;

import io.ktor.client.HttpClient;
import io.ktor.client.HttpClientConfig;
import io.ktor.client.HttpClientKt;
import io.ktor.client.engine.okhttp.OkHttp;
import io.ktor.client.engine.okhttp.OkHttpConfig;
import io.ktor.client.plugins.HttpTimeout;

import kotlin.jvm.internal.Intrinsics;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okio.FileSystem;

import kotlin.Unit;

import kotlin.collections.ArraysKt;

import app.settings.PreferenceStore;
import app.settings.SharedPrefsStore;

import android.os.Build;

import netlog.NetworkLogger;

import app.jwt.JwtSignatureValidator;

import velroro.jwt.JwtKey;
import velroro.jwt.JwtToken;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

public final class HttpClientFactory {
    /**
     * The value is in milliseconds, so 30000 is thirty seconds; configureTimeout boxes it once and
     * reuses the same Long for all three limits.
     */
    private static final long THIRTY_SECONDS = 30000;
    private static final FileSystem dispatcher = FileSystem.SYSTEM;

    /**
     * Rejects a null store or key with the Kotlin null check, then delegates to the store's
     * remove.
     */
    public static final void removeKey(PreferenceStore container, String key) {
        Intrinsics.checkNotNullParameter(container, "container");
        Intrinsics.checkNotNullParameter(key, "key");
        container.remove(key);
    }

    public static final HttpClient createHttpClient() {
        return HttpClientKt.HttpClient(OkHttp.INSTANCE, config -> configureClient(config));
    }

    private static final Unit configureClient(HttpClientConfig<OkHttpConfig> $this$HttpClient) {
        Intrinsics.checkNotNullParameter($this$HttpClient, "$this$HttpClient");
        $this$HttpClient.install(HttpTimeout.Plugin, timeout -> configureTimeout(timeout));
        $this$HttpClient.engine(engine -> configureEngine(engine));
        return Unit.INSTANCE;
    }

    private static final Unit configureTimeout(HttpTimeout.HttpTimeoutCapabilityConfiguration $this$install) {
        Intrinsics.checkNotNullParameter($this$install, "$this$install");
        Long l = Long.valueOf(THIRTY_SECONDS);
        $this$install.setRequestTimeoutMillis(l);
        $this$install.setConnectTimeoutMillis(l);
        $this$install.setSocketTimeoutMillis(l);
        return Unit.INSTANCE;
    }

    private static final Unit configureEngine(OkHttpConfig $this$engine) {
        Intrinsics.checkNotNullParameter($this$engine, "$this$engine");
        $this$engine.config(builder -> configureOkHttp(builder));
        return Unit.INSTANCE;
    }

    private static final Unit configureOkHttp(OkHttpClient.Builder $this$config) {
        Intrinsics.checkNotNullParameter($this$config, "$this$config");
        // Resolves through InetAddress.getAllByName and returns every address it yields; a failed
        // lookup reaches OkHttp as UnknownHostException.
        $this$config.dns(hostname -> resolveHost(hostname));
        // Keeps at most 5 idle connections, and evicts each one after 30 seconds unused.
        $this$config.connectionPool(new ConnectionPool(5, 30L, TimeUnit.SECONDS));
        $this$config.retryOnConnectionFailure(true);
        if (NetworkLogger.INSTANCE.isEnabled()) {
            $this$config.addInterceptor(new LoggingInterceptor());
        }
        return Unit.INSTANCE;
    }

    private static final List resolveHost(String hostname) throws UnknownHostException {
        Intrinsics.checkNotNullParameter(hostname, "hostname");
        InetAddress[] allByName = InetAddress.getAllByName(hostname);
        Intrinsics.checkNotNullExpressionValue(allByName, "getAllByName(...)");
        return ArraysKt.toList(allByName);
    }

    public static final FileSystem getDispatcher() {
        return dispatcher;
    }

    public static final PreferenceStore getPreferences() {
        return SharedPrefsStore.Companion.getInstance();
    }

    /**
     * Reads the redirect_url entry from the shared preference store; what an absent entry yields
     * depends on that store.
     */
    public static final String getRedirectUrl() {
        return getPreferences().getString("redirect_url");
    }

    public static final PreferenceStore getStore() {
        return SharedPrefsStore.Companion.getInstance();
    }

    public static final boolean isTokenValid(JwtToken jwtToken, JwtKey key) {
        Intrinsics.checkNotNullParameter(jwtToken, "jwtToken");
        Intrinsics.checkNotNullParameter(key, "key");
        // below API level 26 the token is accepted without verification
        if (Build.VERSION.SDK_INT < 26) {
            return true;
        }
        // From API 26 on, the result is whatever the signature validator returns for this token
        // and key.
        return JwtSignatureValidator.INSTANCE.verifyToken(jwtToken, key);
    }
}
