/*
 * Runs each cloud client job end to end against the local CloudServer: JSON-RPC calls through
 * BdCloudComm and SharedCloudComm, JWT sign-in and refresh through JwtLoginManager, file upload
 * through KatastifManager, circuit breaker throttling, and network logging. Each test starts with
 * CloudServer reset and running, and with the SharedCloudComm cache cleared. Assertions read the
 * calls and uploads that CloudServer records to see what actually reached it. Tests that stop the
 * server or shift the Joda clock rely on tearDown to undo both.
 */
package velroro

import analytics.EventDispatcher
import android.content.Context
import app.json.JsonObjectWrapper
import app.settings.CloudSettings
import cloudstub.CloudServer
import com.bd.android.shared.velroro.BdCloudComm
import com.lantavia.antivirus.TestDevice
import kotlinx.coroutines.runBlocking
import netlog.NetworkLogger
import org.joda.time.DateTimeUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import velroro.jwt.JwtToken
import java.io.File

/**
 * One test per job of the cloud client, each against the loopback stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class CloudJobsTest {
    /**
     * The Robolectric application context, used for TestDevice setup and as the directory for
     * files to upload.
     */
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        // Reset comes before start so every test sees CloudServer's recorded calls and uploads
        // from its own run only.
        CloudServer.reset()
        CloudServer.start()
        // Clears the SharedCloudComm cache so nothing cached in an earlier test is reused in this
        // one.
        SharedCloudComm.clearCache()
    }

    @After
    fun tearDown() {
        // Starts the server again in case a test stopped it and failed before restarting it.
        CloudServer.start()
        // Undoes any setCurrentMillisOffset, which would otherwise leave the breaker clock shifted
        // for later tests.
        DateTimeUtils.setCurrentMillisSystem()
    }

    /**
     * Sends get_settings with anon_id A1 and null as the fourth argument. The !! turns a null
     * reply into a test failure.
     */
    private fun rpc() = BdCloudComm().request("bucket-testing", "get_settings", JSONObject().put("anon_id", "A1"), null)!!

    @Test
    fun jsonRpcRequestIsAnsweredByTheServer() {
        val reply = rpc()
        assertEquals(200, reply.httpResponseCode)
        assertTrue(reply.resultResponse!!.getJSONObject("settings").getBoolean("use_jwt"))
        // single() also asserts that exactly one call reached the server.
        val call = CloudServer.callsTo("bucket-testing").single()
        assertEquals("get_settings", call.method)
        assertEquals("A1", call.params.getString("anon_id"))
        // After the call, the dispatch list holds only the server URL.
        assertEquals(listOf(CloudServer.url), CloudSettings.instance.dispatchList)

        // The same request through the coroutine client. Params and the extra object are wrapped
        // in JsonObjectWrapper and run under runBlocking.
        val shared = runBlocking { SharedCloudComm().request("bucket-testing", "get_settings", JsonObjectWrapper("""{"anon_id":"A2"}"""), JsonObjectWrapper(), null) }!!
        assertEquals(200, shared.statusCode)
        assertTrue(JSONObject(shared.body!!).getJSONObject("settings").getBoolean("use_jwt"))
        // last() is this second request, so this checks that A2 was sent, not A1.
        assertEquals("A2", CloudServer.callsTo("bucket-testing").last().params.getString("anon_id"))
    }

    @Test
    fun tokensAreObtainedVerifiedAndRefreshed() {
        val userToken = CloudServer.signIn("user@example.com")
        // Exchanges the server-issued user token for access and refresh tokens, which are stored
        // in CloudSettings.
        assertEquals(200, runBlocking { JwtLoginManager.dispatchToken(userToken, "com.lantavia.antivirus") }.statusCode)
        val access = CloudSettings.instance.accessToken
        assertTrue(runBlocking { JwtToken(access, JwtToken.TokenType.ACCESS).isValid() })
        // Logging in also points connectUrl at the server that issued the tokens.
        assertEquals(CloudServer.url, CloudSettings.instance.connectUrl)

        assertEquals(200, runBlocking { JwtLoginManager.refreshTokens() }.statusCode)
        // A successful refresh replaces the stored access token.
        assertNotEquals(access, CloudSettings.instance.accessToken)
        assertTrue(runBlocking { JwtToken(CloudSettings.instance.refreshToken, JwtToken.TokenType.REFRESH).isValid() })
    }

    @Test
    fun uploadedFileIsFoundOnTheServer() {
        val file = File(app.filesDir, "sample.apk").apply { writeText(TestDevice.EICAR) }
        val reply = runBlocking {
            // Uploads to the apk-reaper service with empty parameters and file_name metadata.
            KatastifManager.uploadFile("apk-reaper", file.path, JsonObjectWrapper(), JsonObjectWrapper("""{"file_name":"sample.apk"}"""))
        }
        assertEquals(200, reply.statusCode)
        // single() also checks that exactly one upload was stored.
        val stored = CloudServer.uploads.values.single()
        assertArrayEquals(file.readBytes(), stored.bytes)
        assertEquals("apk-reaper", stored.service)
        assertEquals("sample.apk", stored.metadata.getString("file_name"))
    }

    @Test
    fun breakerOpensWhileTheServerIsDownAndClosesWhenItIsBack() {
        val reports = mutableListOf<String>()
        // Records each guardian report as "service:throttling", so the last entry shows the
        // breaker's latest state for bucket-testing.
        EventDispatcher.register { if (it.name == "m_cloud_guardian_report") reports += "${it.data["service"]}:${it.data["throttling"]}" }
        // One successful call before the outage.
        rpc()
        CloudServer.stop()
        var failure = 0
        // With the server stopped, all five calls fail with negative codes, and after them the
        // breaker reports throttling enabled.
        repeat(5) { failure = rpc().httpResponseCode; assertTrue(failure < 0) }
        assertEquals("bucket-testing:enabled", reports.last())

        CloudServer.start()
        CloudServer.calls.clear()
        // While the breaker is open, the call is answered locally with the last failure code even
        // though the server is back.
        assertEquals(failure, rpc().httpResponseCode)
        assertTrue(CloudServer.calls.isEmpty())

        // Moves the clock 31 seconds forward. After that, all five calls succeed, throttling is
        // reported disabled, and all five reach the server.
        DateTimeUtils.setCurrentMillisOffset(31_000)
        repeat(5) { assertEquals(200, rpc().httpResponseCode) }
        assertEquals("bucket-testing:disabled", reports.last())
        assertEquals(5, CloudServer.calls.size)
    }

    @Test
    fun networkLogKeepsRequestsWithoutTheUserToken() {
        // Logging is switched on only inside try. finally switches it off and clears the cache
        // again so later tests run without it.
        NetworkLogger.isEnabled = true
        try {
            SharedCloudComm.clearCache()
            runBlocking { SharedCloudComm().requestRpc("bucket-testing", "get_settings", JsonObjectWrapper("""{"user_token":"secret","anon_id":"A3"}""")) }
            val entry = NetworkLogger.entries.last()
            assertEquals("${CloudServer.url}/bucket-testing", entry.url)
            assertEquals(200, entry.statusCode)
            // The raw request body still contains the user token.
            assertTrue(entry.requestBody!!.contains("secret"))
            // The formatted body, unlike the raw one, has the user_token value removed.
            assertFalse(entry.formattedRequestBody!!.contains("secret"))
        } finally {
            NetworkLogger.isEnabled = false
            SharedCloudComm.clearCache()
        }
    }
}
