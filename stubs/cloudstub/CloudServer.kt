/*
 * Stand-in for the company's cloud servers, which cannot be had: the dispatch/config server
 * (bdnc/config), the Connect JSON-RPC services (login, dcr dispatch, user_info, ping, push,
 * subscription, default_app_settings, karma_proxy), bucket-testing, the telemetry input
 * (karma/input), the Katastif file store, the JWT token issuer (/connect/auth/v1/tokens with its
 * JWKS) and the device-merge (deduplication) endpoint. A local HTTPS server on the loopback with a
 * key and certificate made at start; tests and the launcher start it, and start() points the
 * app's server setting (CloudSettings server_url) at it and makes this JVM trust its certificate.
 * It answers from each request and keeps what it is sent. Sign-in is a plain stand-in (any email
 * gets an account); a subscription check is always refused.
 */
package cloudstub

import app.settings.CloudSettings
import app.settings.Environment2
import app.settings.ServerEnvironment
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object CloudServer {
    /** One JSON-RPC call as received: service path, method, params, connect_source, account, whether a bearer token came. */
    class Call(val service: String, val method: String, val params: JSONObject, val source: JSONObject?, val account: Account?, val bearer: Boolean)
    class Account(val email: String, val userToken: String, val id: String = UUID.randomUUID().toString()) {
        val pushRegistrations = ConcurrentHashMap<String, String>()
        var lastPing = 0L
    }
    class Upload(val service: String, val metadata: JSONObject, val md5: String, val size: Long) {
        var bytes: ByteArray? = null
    }

    val calls = CopyOnWriteArrayList<Call>()
    /** Telemetry events received (karma/input or connect/karma_proxy addJsonEvent). */
    val events = CopyOnWriteArrayList<JSONObject>()
    /** Katastif files by upload id; bytes is null until the file itself has been sent. */
    val uploads = ConcurrentHashMap<String, Upload>()
    /** User agents of the devices that posted to the device-merge endpoint. */
    val mergedDevices = CopyOnWriteArrayList<String>()
    val accounts = ConcurrentHashMap<String, Account>()
    /** connect/default_app_settings by app_id (the device-merge settings are served at start). */
    val defaults = ConcurrentHashMap<String, JSONObject>()
    var benchmarkInterval = 3600
    /** Share of bucket-testing buckets (0..100) told to use JWT. */
    var jwtPercent = 100
    var accessLifetimeSeconds = 3600L
    var refreshLifetimeSeconds = 30L * 24 * 3600
    /** Event names the next telemetry reply lists back as refused, each once (launcher: server refuse NAME). */
    val refused: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Added to this server's clock (seconds): tokens are judged expired against it. */
    var clockOffsetSeconds = 0L
    private val revoked = ConcurrentHashMap.newKeySet<String>()
    private val signingKeys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private const val KID = "loopback-1"
    private var server: HttpsServer? = null
    private var port = 0
    private var tls: SSLContext? = null

    val url: String get() = "https://127.0.0.1:$port"
    val isRunning: Boolean get() = server != null

    /**
     * Starts the server (again on the same port after stop()) and points the app at it.
     */
    @JvmStatic
    @Synchronized
    fun start(): CloudServer {
        if (server == null) {
            val context = tls ?: makeTls().also { tls = it }
            server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                httpsConfigurator = HttpsConfigurator(context)
                createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
                executor = Executors.newCachedThreadPool { Thread(it, "cloud-stand-in").apply { isDaemon = true } }
                start()
            }
            port = server!!.address.port
        }
        CloudSettings.instance.setServerEnvironment(ServerEnvironment(Environment2.PRODUCTION, url))
        defaults.putIfAbsent("com.lantavia.devicededuplication", JSONObject().put("url", "$url/devicemerge")
            .put("enabled", true).put("subscription_bundles", JSONArray()).put("retry", 15).put("periodic_check", 24))
        return this
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Forgets what was received and the accounts; keeps keys, port and settings. */
    @JvmStatic
    fun reset() {
        calls.clear(); events.clear(); uploads.clear(); mergedDevices.clear(); accounts.clear(); revoked.clear(); defaults.clear(); refused.clear()
        clockOffsetSeconds = 0; accessLifetimeSeconds = 3600; jwtPercent = 100
        if (server != null) start()
    }

    /** Plain sign-in stand-in: an account for the email; returns its Connect user_token. */
    @JvmStatic
    fun signIn(email: String): String {
        val account = accounts.values.firstOrNull { it.email == email } ?: Account(email, UUID.randomUUID().toString().replace("-", ""))
        accounts[account.userToken] = account
        return account.userToken
    }

    fun callsTo(service: String, method: String? = null) = calls.filter { it.service == service && (method == null || it.method == method) }

    private fun now() = System.currentTimeMillis() / 1000 + clockOffsetSeconds

    // ---------------------------------------------------------------------------------------------
    // Requests

    private class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val body = exchange.requestBody.readBytes()
        val reply = try {
            route(path, exchange, body)
        } catch (e: Exception) {
            Reply(500, e.toString())
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.add("Content-Type", if (reply.body.startsWith("{")) "application/json" else "text/plain")
        val bytes = reply.body.toByteArray()
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(path: String, exchange: HttpExchange, body: ByteArray): Reply = when {
        path == "jwks.json" || path == "connect/dcr/.well-known/jwks.json" -> Reply(200, jwks())
        path == "bdnc/config" -> Reply(200, JSONObject().put("benchmarkInterval", benchmarkInterval).put("servers", JSONArray().put(url)).toString())
        path == "connect/auth/v1/tokens" -> tokens(JSONObject(String(body)))
        path.startsWith("katastif/upload/") -> storeFile(path.substringAfterLast('/'), body)
        path == "devicemerge" -> mergeDevice(exchange.requestHeaders.getFirst("User-Agent"))
        else -> rpc(path, exchange.requestHeaders.getFirst("Authorization"), JSONObject(String(body)))
    }

    private fun rpc(service: String, authorization: String?, request: JSONObject): Reply {
        val method = request.optString("method")
        val params = request.optJSONObject("params") ?: JSONObject()
        val source = params.optJSONObject("connect_source")
        val bearer = authorization?.removePrefix("Bearer")?.trim().orEmpty()
        // A bearer token, when sent, must be a valid access token of this server.
        val claims = if (bearer.isEmpty()) null else verify(bearer, "at+jwt")
            ?: return Reply(401, """{"error":"invalid_token"}""", mapOf("WWW-Authenticate" to "Bearer error=\"invalid_token\""))
        val account = claims?.let { c -> accounts.values.firstOrNull { it.id == c.optString("sub") } }
            ?: source?.optString("user_token")?.let { accounts[it] }
        calls += Call(service, method, params, source, account, claims != null)
        val result: Any = when (service) {
            "connect/login" -> signIn(params.optString("email")).let { JSONObject().put("user_token", it).put("device_id", params.optString("device_id", UUID.randomUUID().toString())) }
            "bucket-testing" -> JSONObject().put("settings", JSONObject().put("use_jwt", Math.floorMod(params.optString("anon_id").hashCode(), 100) < jwtPercent))
            "karma/input" -> addEvents(params)
            "katastif/manager" -> addFile(params)
            "connect/default_app_settings" -> defaults[params.optString("app_id")] ?: return rpcError(-32602, "Unknown app_id")
            "connect/dcr" -> dispatch(params.optString("token"), source) ?: return rpcError(32004, "Invalid user token", JSONObject().put("reason", "INVALID_USER_TOKEN"))
            else -> {
                if (!service.startsWith("connect/")) return Reply(404, "No service $service")
                if (account == null) return rpcError(32004, "Invalid user token", JSONObject().put("reason", "INVALID_USER_TOKEN"))
                connect(service, method, params, account) ?: return rpcError(-32601, "No method $method in $service")
            }
        }
        if (result is Reply) return result
        return Reply(200, JSONObject().put("id", request.opt("id")).put("jsonrpc", "2.0").put("result", result).toString())
    }

    private fun rpcError(code: Int, message: String, data: Any? = null) = Reply(200, JSONObject().put("jsonrpc", "2.0").put("id", 1)
        .put("error", JSONObject().put("code", code).put("message", message).putOpt("data", data)).toString())

    private fun connect(service: String, method: String, params: JSONObject, account: Account): Any? = when ("$service.$method") {
        "connect/user_info.getInfo" -> JSONObject().put("email", account.email).put("firstname", account.email.substringBefore('@'))
            .put("fingerprint", account.id).put("user_status", "active").put("groups", JSONArray())
        "connect/user_info.profiles_list" -> JSONObject().put("profiles", JSONArray().put(JSONObject().put("profile_id", account.id).put("active", true)))
        "connect/user_info.profile_get_active" -> JSONObject().put("profile_id", account.id).put("profile_type", "owner")
        "connect/ping.ping" -> { account.lastPing = now(); JSONObject().put("last_ping", account.lastPing) }
        "connect/push.register" -> if (params.optString("token").isEmpty()) rpcError(-32602, "Missing token") else {
            account.pushRegistrations[params.optString("sender_id") + "/" + params.optString("topic")] = params.optString("token")
            JSONObject().put("status", "registered")
        }
        "connect/push.unregister" -> JSONObject().put("status", if (account.pushRegistrations.remove(params.optString("sender_id") + "/" + params.optString("topic")) != null) "unregistered" else "not_registered")
        // The licence path stays in force: no subscription is ever granted.
        "connect/subscription.check" -> rpcError(-32000, "No active subscription")
        "connect/karma_proxy.addJsonEvent" -> addEvents(params)
        else -> null
    }

    /** Keeps each event that has a name and a time and is not to be refused; lists back the others. */
    private fun addEvents(params: JSONObject): JSONObject {
        val refused = JSONArray()
        val data = params.optJSONArray("data") ?: JSONArray()
        for (i in 0 until data.length()) {
            val event = data.optJSONObject(i)
            if (event != null && event.optString("event_name").isNotEmpty() && event.has("event_time") && !CloudServer.refused.remove(event.optString("event_name"))) {
                events += event.put("common_fields", params.optJSONObject("common_fields"))
            } else {
                refused.put(JSONObject().put("attributes", event ?: data.opt(i)))
            }
        }
        return JSONObject().put("token", "$url/karma/${events.size}").put("events", JSONObject().put("events", refused))
    }

    private fun addFile(params: JSONObject): Any {
        val md5 = params.optString("md5").uppercase()
        if (md5.isEmpty() || !params.has("file_size")) return rpcError(-32602, "md5 and file_size are needed")
        if (uploads.values.any { it.md5 == md5 && it.bytes != null }) return rpcError(-32000, "File exists", "file_exists")
        val id = UUID.randomUUID().toString()
        uploads[id] = Upload(params.optString("service"), params.optJSONObject("metadata") ?: JSONObject(), md5, params.optLong("file_size"))
        return JSONObject().put("uri", "$url/katastif/upload/$id").put("id", id)
    }

    private fun storeFile(id: String, bytes: ByteArray): Reply {
        val upload = uploads[id] ?: return Reply(404, """{"status":"error","message":"No upload $id"}""")
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
        if (md5 != upload.md5 || bytes.size.toLong() != upload.size) {
            return Reply(400, JSONObject().put("status", "error").put("message", "File does not match its md5/size").toString())
        }
        upload.bytes = bytes
        return Reply(200, JSONObject().put("status", "ok").put("md5", md5).toString())
    }

    private fun mergeDevice(userAgent: String?): Reply {
        if (userAgent.isNullOrEmpty()) return Reply(400, "User-Agent needed")
        mergedDevices += userAgent
        return Reply(200, "device $userAgent merged by the malware protection box")
    }

    // ---------------------------------------------------------------------------------------------
    // Tokens

    private fun dispatch(userToken: String, source: JSONObject?): JSONObject? {
        val account = accounts[userToken] ?: return null
        return JSONObject().put("token", sign("dt+jwt", account, 300)).put("app_id", source?.optString("app_id"))
            .put("gpn_url", url).put("connect_url", url).put("strongdns_url", url)
    }

    /**
     * Trades a dispatch token (grant registration_token) or a refresh token (grant refresh_token,
     * used once) for a new access and refresh token pair; anything else is refused with 409.
     */
    private fun tokens(request: JSONObject): Reply {
        val typ = when (request.optString("grant")) {
            "registration_token" -> "dt+jwt"
            "refresh_token" -> "rt+jwt"
            else -> return Reply(400, """{"error":{"code":400,"message":"Unknown grant"}}""")
        }
        val claims = verify(request.optString("code"), typ)
        val account = claims?.let { c -> accounts.values.firstOrNull { it.id == c.optString("sub") } }
        if (claims == null || account == null || !revoked.add(claims.optString("jti"))) {
            return Reply(409, """{"error":{"code":409,"message":"Invalid token"}}""")
        }
        return Reply(200, JSONObject().put("access_token", sign("at+jwt", account, accessLifetimeSeconds))
            .put("refresh_token", sign("rt+jwt", account, refreshLifetimeSeconds))
            .put("refresh_endpoint", "/connect/auth/v1/tokens").put("expires_in", accessLifetimeSeconds).toString())
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(typ: String, account: Account, lifetime: Long): String {
        val header = b64(JSONObject().put("alg", "ES256").put("typ", typ).put("kid", KID).toString().toByteArray())
        val payload = b64(JSONObject().put("iss", url).put("sub", account.id).put("iat", now()).put("exp", now() + lifetime)
            .put("jti", UUID.randomUUID().toString()).put("add", JSONObject().put("conn", url).put("gpn", url).put("sdns", url))
            .toString().toByteArray())
        val signature = Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initSign(signingKeys.private); update("$header.$payload".toByteArray()); sign()
        }
        return "$header.$payload.${b64(signature)}"
    }

    /** The token's claims when it is ours (signature), of the type, unexpired and not revoked. */
    private fun verify(token: String, typ: String): JSONObject? = try {
        val parts = token.split('.')
        val decoder = Base64.getUrlDecoder()
        val valid = Signature.getInstance("SHA256withECDSAinP1363Format").run {
            initVerify(signingKeys.public); update("${parts[0]}.${parts[1]}".toByteArray()); verify(decoder.decode(parts[2]))
        }
        val claims = JSONObject(String(decoder.decode(parts[1])))
        claims.takeIf { valid && JSONObject(String(decoder.decode(parts[0]))).optString("typ") == typ &&
            claims.optLong("exp") >= now() && claims.optString("jti") !in revoked }
    } catch (e: Exception) {
        null
    }

    private fun jwks(): String {
        val point = (signingKeys.public as ECPublicKey).w
        fun coordinate(value: BigInteger) = b64(value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it })
        return JSONObject().put("keys", JSONArray().put(JSONObject().put("kty", "EC").put("x", coordinate(point.affineX))
            .put("y", coordinate(point.affineY)).put("crv", "P-256").put("use", "sig").put("alg", "ES256").put("kid", KID))).toString()
    }

    // ---------------------------------------------------------------------------------------------
    // TLS for the loopback

    /**
     * Makes a self-signed certificate for 127.0.0.1 with the JDK's keytool, serves with it, and
     * makes this JVM's default TLS (HttpsURLConnection and OkHttp's platform trust) trust it.
     */
    private fun makeTls(): SSLContext {
        val dir = File(System.getProperty("java.io.tmpdir"), "cloud-stand-in-" + ProcessHandle.current().pid()).apply { mkdirs() }
        val keys = File(dir, "server.p12")
        val password = "loopback"
        if (!keys.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-alias", "loopback",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", keys.path, "-storepass", password, "-keypass", password).redirectErrorStream(true).start()
            check(process.waitFor() == 0) { process.inputStream.reader().readText() }
        }
        val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, password.toCharArray()) } }
        val trustStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("loopback", keyStore.getCertificate("loopback")) }
        val trustFile = File(dir, "trust.p12").apply { outputStream().use { trustStore.store(it, password.toCharArray()) } }
        System.setProperty("javax.net.ssl.trustStore", trustFile.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password.toCharArray()) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore) }.trustManagers
        val client = SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }
        SSLContext.setDefault(client)
        HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }
}
