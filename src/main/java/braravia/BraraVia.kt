/*
 * Holds process-wide settings set by init and, on request, asks the cloud get_settings RPC whether
 * JWT should be used. sendBraraViaRequest builds device and user parameters, sends them on an
 * IO coroutine and reads settings.use_jwt from the reply. When that flag is true or the call is
 * forced, it turns JWT on directly if there is no user token. Otherwise it first exchanges the
 * token through JwtLoginManager and turns JWT on only after a 200 login. init must run first,
 * because buildParams and the login read the lateinit fields.
 */
package braravia

import android.annotation.SuppressLint
import android.content.Context
import app.json.JsonObjectWrapper
import app.settings.CloudSettings
import velroro.JwtLoginManager
import velroro.SharedCloudComm
import com.bd.android.shared.BDUtils
import com.bd.android.shared.scheduler.BDTaskScheduler
import app.login.DeviceIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import cloudmodel.CloudResponse
import java.util.Locale

@SuppressLint("StaticFieldLeak")
object BraraVia {

    private const val tag = "BraraVia"
    private lateinit var context: Context
    private lateinit var appId: String
    private lateinit var partnerId: String

    private fun buildParams(): JsonObjectWrapper {
        // Uppercasing with Locale.ENGLISH keeps the device ID the same whatever locale the device
        // uses, such as one with Turkish casing rules.
        val anonId = BDUtils.getDeviceIDmd5(context, false).uppercase(Locale.ENGLISH)
        val appVersion = BDUtils.getRunningAppVersionName(context)
        val loggedIn = DeviceIdentity.isLoggedIn()
        val isStaging = BDUtils.isVerboseLoggingEnabled()
        val userEmail = DeviceIdentity.getUserMail()
        val userDomain = userEmail.split("@").lastOrNull()

        val params = JsonObjectWrapper()


        params.putString("app_id",  "YOUR_APP_ID")
        params.putString("app_version", "6.3")
        params.putString("anon_id", anonId)
        params.putString("real_app_id", appId)
        params.putString("real_app_version", appVersion!!)
        params.putString("logged_in", loggedIn.toString())
        params.putString("is_staging", isStaging.toString())
        params.putString("partner_id", partnerId)
        params.putString("os_type", "android")
        userDomain?.let {
            params.putString("user_domain", it)
        }

        return params
    }

    private fun parseUseJwt(response: CloudResponse): Boolean {
        return try {
            val json = JsonObjectWrapper(response.body!!)
            val settings = json.getObject("settings")
            // A missing "settings" object, or a use_jwt that is absent or false, gives false.
            settings?.getBoolean("use_jwt") == true
        } catch (e: JSONException) {
            BDUtils.logDebugError(tag, "Jwt Settings exception: ${e.message} with cause: ${e.cause} and response: $response")
            false
        }
    }

    private fun markJwtEnabled(alreadyLoggedIn: Boolean) {
        SharedCloudComm.setEnabled(true)
        // Turning JWT on also cancels the periodic task registered under this identifier.
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.lantavia.connect.jwt.settings.request")
        BDUtils.logDebugDebug(tag, "JWT marked as ENABLED: alreadyLoggedIn: $alreadyLoggedIn")
    }

    fun init(context: Context, appId: String, partnerId: String) {
        this.context = context
        this.appId = appId
        this.partnerId = partnerId
    }

    fun isInitialized(): Boolean {
        // partnerId is not checked here; init always sets all three fields together.
        return ::context.isInitialized && ::appId.isInitialized
    }

    fun sendBraraViaRequest(force: Boolean = false): Job {
        // Each call creates a new scope on Dispatchers.IO, and the returned Job lets the caller
        // wait for the network work or cancel it.
        return CoroutineScope(Dispatchers.IO).launch {

            val params = buildParams()

            val sharedCloudComm = SharedCloudComm()

            val response = sharedCloudComm.requestRpc("bucket-testing", "get_settings", params)

            if (response == null || response.statusCode != 200) {
                BDUtils.logDebugError(tag, "Jwt Settings request Error: $response")
                return@launch
            }

            if (response.body == null) {
                BDUtils.logDebugError(tag, "Error decoding json response: $response")
                return@launch
            }

            val useJwtBucketTesting = parseUseJwt(response)

            BDUtils.logDebugInfo(tag, "[sendBraraViaRequest] useJwtBucketTesting:${useJwtBucketTesting} --- isFromTesting:${force}")

            // force skips the cloud flag, so a forced call still goes on when use_jwt is false or
            // its parsing failed.
            if (!useJwtBucketTesting && !force) {
                return@launch
            }

            val userToken = DeviceIdentity.getUserToken()

            if (userToken == null) {
                // No token to exchange: only switch to JWT
                markJwtEnabled(false)
                return@launch
            }

            BDUtils.logDebugDebug(tag, "Dispatching JWT login for user_token")

            val loginResponse = JwtLoginManager.dispatchToken(userToken, appId)
            // Any status other than 200 leaves JWT off and leaves the periodic task scheduled.
            if (loginResponse.statusCode == 200) {
                markJwtEnabled(true)
            }
        }
    }
}
