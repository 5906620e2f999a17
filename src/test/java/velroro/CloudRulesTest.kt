/*
 * Checks the rules the cloud jobs depend on: refreshing and refusing JWTs, signature checks on
 * altered or hand-built tokens, circuit breaker thresholds and probes, how error replies reach
 * callers, and local file cleanup after upload. Before each test, CloudServer is reset and
 * started, the SharedCloudComm cache is cleared, and a Refusals subscriber is registered on the
 * default EventBus to collect InvalidCredentials reasons. Server-side time is moved through
 * CloudServer.clockOffsetSeconds and accessLifetimeSeconds. Client-side time is moved through a
 * DateTimeUtils offset. tearDown unregisters the subscriber, restarts the server and restores the
 * system clock.
 */
package velroro

import android.content.Context
import app.jwt.JwtSignatureValidator
import app.json.JsonObjectWrapper
import app.settings.CloudSettings
import cloudstub.CloudServer
import com.bd.android.shared.eventbus.Events
import com.bd.android.shared.velroro.BdCloudComm
import com.bd.android.shared.velroro.KatastifFileUploader
import com.bd.android.shared.zendarex.CircuitBreaker
import com.lantavia.antivirus.TestDevice
import jwt.TokenValidation
import jwt.TokenValidator
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTimeUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import velroro.jwt.JwtKey
import velroro.jwt.JwtToken
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/**
 * The rules the cloud jobs rest on: token expiry, refresh and signatures, the breaker's states,
 * error replies.
 */
@RunWith(RobolectricTestRunner::class)
class CloudRulesTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so each test starts with an empty reasons
     * list.
     */
    private val refusals = Refusals()

    class Refusals {
        val reasons = mutableListOf<String>()

        @Subscribe
        fun on(event: Events.InvalidCredentials) {
            reasons += event.reason
        }
    }

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        CloudServer.reset()
        CloudServer.start()
        SharedCloudComm.clearCache()
        EventBus.getDefault().register(refusals)
    }

    @After
    fun tearDown() {
        // The default EventBus outlives the test, so without unregistering, this instance would
        // keep collecting events from later tests.
        EventBus.getDefault().unregister(refusals)
        CloudServer.start()
        DateTimeUtils.setCurrentMillisSystem()
    }

    /**
     * Signs in and fails the test unless the reply is 200, using the reply's toString as the
     * failure message.
     */
    private fun signIn() = runBlocking { JwtLoginManager.dispatchToken(CloudServer.signIn("user@example.com"), "com.lantavia.antivirus") }
        .also { assertEquals(it.toString(), 200, it.statusCode) }

    /**
     * Calls getInfo with empty params through SharedCloudComm. The !! fails the test on a null
     * reply.
     */
    private fun userInfo() = runBlocking { SharedCloudComm().requestRpc("connect/user_info", "getInfo", JsonObjectWrapper()) }!!

    @Test
    fun expiredAccessTokenIsRefreshedAndAnExpiredTokenIsRefused() {
        signIn()
        SharedCloudComm.setEnabled(true)
        SharedCloudComm.clearCache()
        val first = CloudSettings.instance.accessToken
        // Moves the server clock two hours ahead. The request below still succeeds and the stored
        // access token changes, so the client refreshed before calling.
        CloudServer.clockOffsetSeconds = 2 * 3600
        val info = BdCloudComm().request("connect/user_info", "getInfo", null, JSONObject().put("user_token", "not sent"))!!
        assertEquals("user@example.com", info.resultResponse!!.getString("email"))
        // The user_token in the connect source is not forwarded to the server.
        assertFalse(CloudServer.callsTo("connect/user_info").single().source!!.has("user_token"))
        assertNotEquals(first, CloudSettings.instance.accessToken)

        // With a negative access lifetime, the refresh is answered 409 with the message EXPIRED.
        CloudServer.accessLifetimeSeconds = -3 * 3600
        val refused = runBlocking { JwtLoginManager.refreshTokens() }
        assertEquals(409, refused.statusCode)
        assertEquals("EXPIRED", refused.error!!.message)
    }

    @Test
    fun reusedRefreshTokenIsRefusedAndTheTokensAreDropped() {
        signIn()
        // Keeps the refresh token before it is used once, so it can be put back after the refresh.
        val used = CloudSettings.instance.refreshToken
        assertEquals(200, runBlocking { JwtLoginManager.refreshTokens() }.statusCode)
        SharedCloudComm.setEnabled(true)
        SharedCloudComm.clearCache()
        // Puts back the refresh token that was already spent.
        CloudSettings.instance.setRefreshToken(used)
        CloudServer.clockOffsetSeconds = 2 * 3600

        // The reused token gives 401, clears both stored tokens to empty strings, and posts
        // exactly one INVALID_TOKENS refusal.
        assertEquals(401, userInfo().statusCode)
        assertEquals("", CloudSettings.instance.accessToken)
        assertEquals("", CloudSettings.instance.refreshToken)
        assertEquals(listOf("INVALID_TOKENS"), refusals.reasons)
    }

    @Test
    fun tokenWithAlteredClaimsIsRefused() {
        signIn()
        // Splits the compact JWT into header, payload and signature. Destructuring takes the first
        // three parts.
        val (header, payload, signature) = CloudSettings.instance.accessToken.split('.')
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(payload))).put("sub", "someone-else")
        // Re-encodes the changed claims as unpadded base64url and keeps the original signature, so
        // only the signature check can reject the token.
        val forged = "$header.${Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toString().toByteArray())}.$signature"
        val result = runBlocking { TokenValidator.validate(JwtToken(forged, JwtToken.TokenType.ACCESS)) }
        // The cast fails the test if the result is not Invalid.
        assertEquals(TokenValidation.Reason.INVALID_SIGNATURE, (result as TokenValidation.Invalid).reason)
    }

    @Test
    fun signatureWhoseRStartsWithAZeroByteVerifies() {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // The signing input is the base64url header and an empty-object payload joined by a dot.
        val signed = listOf("""{"alg":"ES256","typ":"at+jwt","kid":"k"}""", "{}").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        // Raw r || s whose r has a leading zero byte followed by one below 0x80 (about one in 512).
        val signature = generateSequence {
            // P1363 format yields raw r followed by s, 32 bytes each for P-256. ECDSA signing is
            // randomized, so each call gives a new signature until one matches the filter.
            Signature.getInstance("SHA256withECDSAinP1363Format").run { initSign(keys.private); update(signed.toByteArray()); sign() }
        }.first { it[0] == 0.toByte() && it[1] >= 0 }
        // parse() must accept the hand-built token before its signature is checked.
        val token = JwtToken("$signed.${encoder.encodeToString(signature)}", JwtToken.TokenType.ACCESS).apply { assertTrue(parse()) }
        val point = (keys.public as ECPublicKey).w
        // BigInteger.toByteArray gives a minimal two's-complement encoding, so each coordinate can
        // be 33 bytes with a leading zero or shorter than 32. The verifier must accept both.
        val key = JwtKey("EC", encoder.encodeToString(point.affineX.toByteArray()), encoder.encodeToString(point.affineY.toByteArray()), "P-256", "sig", "ES256", "k")
        assertTrue(JwtSignatureValidator.verifyToken(token, key))
    }

    @Test
    fun tokenWhoseHeaderNamesAnotherCurveThanItsKeyIsRefused() {
        val point = (KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }.generateKeyPair().public as ECPublicKey).w
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val signed = listOf("""{"alg":"ES256","typ":"at+jwt","kid":"k"}""", "{}").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        // The signature is 64 bytes of 0x01, an ES256-sized value that is not a real signature.
        // The header names ES256 while the key is P-384/ES384, and verifyToken must return false.
        val token = JwtToken("$signed.${encoder.encodeToString(ByteArray(64) { 1 })}", JwtToken.TokenType.ACCESS).apply { assertTrue(parse()) }
        val key = JwtKey("EC", encoder.encodeToString(point.affineX.toByteArray()), encoder.encodeToString(point.affineY.toByteArray()), "P-384", "sig", "ES384", "k")
        assertFalse(JwtSignatureValidator.verifyToken(token, key))
    }

    @Test
    fun breakerOpensAtTheThresholdAndOneFailedProbeReopensIt() {
        val breaker = CircuitBreaker.getInstance()
        val now = DateTimeUtils.currentTimeMillis()
        assertTrue(breaker.isServiceAlive("svc", "m").isServiceAlive)
        // Four errors leave the service alive. The fifth one opens the breaker.
        repeat(4) { breaker.addErrorEvent("svc", "m", now, "down", null, 503) }
        assertTrue(breaker.isServiceAlive("svc", "m").isServiceAlive)
        breaker.addErrorEvent("svc", "m", now, "down", null, 503)
        val open = breaker.isServiceAlive("svc", "m")
        assertFalse(open.isServiceAlive)
        // The open breaker replays the last error as status 503 with a body built from the error
        // message.
        assertEquals(503 to """{"error":"down"}""", open.lastResponse)

        DateTimeUtils.setCurrentMillisOffset(31_000)
        // 31 seconds later, the first check is let through as a probe, and a second check right
        // after it is refused.
        assertTrue(breaker.isServiceAlive("svc", "m").isServiceAlive)
        assertFalse(breaker.isServiceAlive("svc", "m").isServiceAlive)
        breaker.addErrorEvent("svc", "m", DateTimeUtils.currentTimeMillis(), "still down", null, 503)
        // A failed probe opens the breaker again.
        assertFalse(breaker.isServiceAlive("svc", "m").isServiceAlive)
    }

    @Test
    fun errorRepliesReachTheCaller() {
        // A connect source carrying a user token the server does not know.
        val stranger = JSONObject().put("app_id", "com.lantavia.antivirus").put("user_token", "nobody")
        val refused = BdCloudComm().request("connect/user_info", "getInfo", null, stranger)!!
        // The unknown token comes back as JSON-RPC error 32004 and posts one INVALID_USER_TOKEN
        // refusal.
        assertEquals(32004, refused.errorCodeFromJsonRPC)
        assertEquals(listOf("INVALID_USER_TOKEN"), refusals.reasons)
        val sharedRefused = runBlocking { SharedCloudComm().requestRpc("connect/user_info", "getInfo", JsonObjectWrapper("""{"connect_source":$stranger}""")) }!!
        assertEquals(409, sharedRefused.statusCode)
        // Dispatching the unknown token as a login is refused with 409.
        assertEquals(409, runBlocking { JwtLoginManager.dispatchToken("nobody", "com.lantavia.antivirus") }.statusCode)

        val member = JSONObject().put("user_token", CloudServer.signIn("user@example.com"))
        // A signed-in user without a subscription gets no result and the server's error message.
        val subscription = BdCloudComm().request("connect/subscription", "check", JSONObject().put("format", "v4"), member)!!
        assertNull(subscription.resultResponse)
        assertEquals("No active subscription", subscription.errorMessageFromJsonRPC)

        assertEquals(404, BdCloudComm().request("nothing/here", "m", null, null)!!.httpResponseCode)
        // An unknown path is 404 in both clients. SharedCloudComm reports it in error.code.
        assertEquals(404, runBlocking { SharedCloudComm().requestRpc("nothing/here", "m", JsonObjectWrapper()) }!!.error!!.code)
    }

    @Test
    fun uploadedAndAlreadyStoredFilesAreRemovedLocallyAndFailedOnesKept() {
        // Both files have the same content.
        val files = listOf("a.log", "b.log").map { File(app.filesDir, it).apply { writeText("same text") } }
        KatastifFileUploader.setConnectSource(JSONObject())
        KatastifFileUploader.uploadAll("logs", JSONObject().put("module", "logs"), files)
        assertTrue(files.none { it.exists() })
        // Both local files are deleted, but only a.log was stored on the server, so the duplicate
        // content was not uploaded a second time.
        assertEquals("a.log", CloudServer.uploads.values.single().metadata.getString("file_name"))

        CloudServer.stop()
        val kept = File(app.filesDir, "c.log").apply { writeText("other text") }
        // With the server stopped, the upload fails and the file is kept.
        KatastifFileUploader.uploadAll("logs", null, listOf(kept))
        assertTrue(kept.exists())
    }
}
