package app.login

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.workDataOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bd.android.connect.login.ConnectAccountReceiver
import com.bd.android.connect.push.PushAlarmsWorker
import com.bd.android.connect.push.PushBroadcaster
import com.bd.android.connect.push.PushManager
import com.bd.android.shared.BDUtils
import com.bd.android.shared.NotInitializedException
import com.bd.android.shared.getSafeWMInstance
import com.bd.android.shared.eventbus.Events
import com.bd.android.shared.extensions.isNotNullOrEmpty
import com.bd.android.shared.scheduler.BDTaskScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.connect.ping.ConnectPing
import app.events.GroupDispatcher
import app.settings.CloudSettings
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * The ConnectLoginManager manages the Connect-Login.<br></br>
 * It fetches the user info and reacts to login, logout and invalid credentials events.
 */
class ConnectLoginManager {

    private var logTag: String? = null
    /**
     * Reading any of these before assignment throws UninitializedPropertyAccessException.
     * accessToken, checkBugFixUserMail, getUserInfoAsync and the event handlers all read them.
     */
    private lateinit var scope: CoroutineScope
    private lateinit var context: Context
    private lateinit var mConnectLoginSettings: ConnectLoginSettings
    private lateinit var accountReceiver: ConnectAccountReceiver

    /**
     * Get user accessToken
     * @return accessToken, or null
     */
    val accessToken: String?
        get() = mConnectLoginSettings.fingerprint

    /**
     * Syncs the account when the stored user data differs from the given one
     * or when a group type is given.
     * @param email the user email
     * @param username the user name
     * @param profileImageUrl the profile image url
     * @param oldGroupType the group type
     */
    fun updateUserIfChanged(
        email: String,
        username: String?,
        profileImageUrl: String?,
        oldGroupType: String?,
    ) {

        val oldUserName = username.orDefault("")
        val oldProfileImageUrl = profileImageUrl.orDefault("")
        val oldEmail = ConnectLoginSettings.getInstance().email
        val settingsUserName = ConnectLoginSettings.getInstance().username
        val settingsProfileImageUrl = ConnectLoginSettings.getInstance().profileImageUrl
        val userName = settingsUserName.orDefault("")
        val profileImageUrlUpdated = settingsProfileImageUrl.orDefault("")
        val profileType = ConnectLoginSettings.getInstance().profileType

        println("oldUserName: $oldUserName")

        // Any non-empty oldGroupType forces a sync even when email, name and image are unchanged.
        // Email is compared as stored, without the null-to-empty mapping used for the other two.
        if (email != oldEmail ||
            oldUserName != userName ||
            oldProfileImageUrl != profileImageUrlUpdated ||
            oldGroupType.isNotNullOrEmpty()) {
            // user data has changed or a group type was given
            GroupDispatcher.notifyGroups(settingsUserName, oldEmail, settingsProfileImageUrl, profileType, oldGroupType, ConnectLoginSettings.getInstance().groups)
        }
    }

    /**
     * Fetches the user info when the account has no email address or no access token yet.
     */
    fun checkBugFixUserMail() {
        val hasAccount = DeviceIdentity.isLoggedIn()
        val email = mConnectLoginSettings.email
        // Nothing is fetched when there is no account, even if email and token are missing.
        if (hasAccount) {
            if (TextUtils.isEmpty(email) || mConnectLoginSettings.fingerprint == null) {
                // Fire-and-forget: the CloudAnswer is discarded.
                scope.launch { ConnectLoginCloudComm.getUserInfo() }
            }
        }
    }

    /**
     * Get user info and update ConnectLoginSettings internally
     * @return the cloud answer
     */
    suspend fun getUserInfo(): ConnectLoginCloudComm.CloudAnswer {
        return ConnectLoginCloudComm.getUserInfo()
    }

    /**
     * Fetches the user info in the background and syncs the account if it changed.
     * @param oldGroupType the group type
     */
    fun getUserInfoAsync(oldGroupType: String?) {
        scope.launch {
            // Snapshot taken before getUserInfo, because that call clears and rewrites these
            // settings. updateUserIfChanged then compares this snapshot with the new values.
            val email = ConnectLoginSettings.getInstance().email
            val userName = ConnectLoginSettings.getInstance().username
            val profileImageUrl = ConnectLoginSettings.getInstance().profileImageUrl
            getUserInfo()
            // Runs whatever getUserInfo answered, so after a failure it compares against the
            // unchanged or partly rewritten settings.
            updateUserIfChanged(email.orDefault(""), userName, profileImageUrl, oldGroupType)
        }
    }

    /**
     * When an Invalid Credentials event is received, resets (unlinks and clears all) device and user information.<br>
     * Unregisters receiver, stops push checker and push ping
     * @param event the invalid credentials event
     */
    @Subscribe
    fun onInvalidCredentials(event: Events.InvalidCredentials) {
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager received Invalid Credentials event")
        // Same teardown as onLogout. It undoes the receiver, ping, token check and JWT settings
        // request that onLogin starts.
        DeviceIdentity.clear()
        mConnectLoginSettings.clear()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(accountReceiver)
        ConnectPing.cancelPing(context)
        PushManager.cancelTokenCheck(context)
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.lantavia.connect.jwt.settings.request")
    }

    /**
     * When a Login event is received:
     *  - Fetches the user info if the email address or access token is missing
     *  - Register receiver
     *  - Start ping and push token check, register the push token, and the JWT settings request while JWT is off
     * @param event the login event
     */
    @Subscribe
    fun onLogin(event: Events.Login) {
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager received Login event")
        checkBugFixUserMail()

        // The filter takes pushAppId and pushUserId as they are at login. Later changes to them do
        // not alter the registered filter.
        val filter = PushBroadcaster.createIntentFilter(pushAppId.orEmpty(), pushUserId.orEmpty())
        LocalBroadcastManager.getInstance(context).registerReceiver(accountReceiver, filter)
        ConnectPing.schedulePing(context, false)
        PushManager.scheduleTokenCheck(context)
        getSafeWMInstance(context).enqueue(OneTimeWorkRequestBuilder<PushAlarmsWorker>().setInputData(workDataOf(
            "com.lantavia.fcm.intent.ACTION" to "com.lantavia.fcm.intent.REGISTRATION", "INTENT_EXTRAS_SENDER" to pushAppId)).build())
        // Daily until BraraVia turns JWT on (it cancels the task then).
        if (!CloudSettings.instance.isJwtEnabled) {
            BDTaskScheduler.getInstance(context).schedulePeriodicTask(0, "com.lantavia.connect.jwt.settings.request",
                JSONObject().put("app_id", pushUserId).put("partner_id", pushAppId).toString(),
                TimeUnit.DAYS.toSeconds(1), TimeUnit.HOURS.toSeconds(1), true, false)
        }
    }

    /**
     * When a Logout event is received, resets (unlinks and clears all) device and user information.<br></br>
     * Unregisters receiver, stops push checker, push ping and the JWT settings request.
     * @param event the logout event
     */
    @Subscribe
    fun onLogout(event: Events.Logout) {
        DeviceIdentity.clear()
        mConnectLoginSettings.clear()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(accountReceiver)
        ConnectPing.cancelPing(context)
        PushManager.cancelTokenCheck(context)
        BDTaskScheduler.getInstance(context).cancelPeriodicTask("com.lantavia.connect.jwt.settings.request")
    }

    /**
     * Only this class can assign these.
     */
    var pushAppId: String? = null
        private set
    var pushUserId: String? = null
        private set

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: ConnectLoginManager? = null

        /**
         * Returns the single instance of the ConnectLoginManager, if it is initialized
         *
         * @return `ConnectLoginManager` instance
         * @throws NotInitializedException if not initialized
         */
        @JvmStatic
        fun getInstance(): ConnectLoginManager {
            // Never creates an instance. Callers can check isInitialized first to avoid the
            // exception.
            return instance ?: throw NotInitializedException("ConnectLoginManager not initialized")
        }

        /**
         * Returns true if the ConnectLoginManager is initialized
         *
         * @return `boolean`
         */
        @JvmStatic
        val isInitialized: Boolean
            get() = instance != null

        /**
         * Creates the single instance for the partner (push app) id and this product's Connect app
         * id, and registers it on the default EventBus; later calls are ignored.
         */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context, pushAppId: String, pushUserId: String) {
            if (instance != null) return
            val appContext = context.applicationContext
            ConnectLoginSettings.init(appContext)
            DeviceIdentity.init(appContext)
            ConnectLoginCloudComm.init(pushUserId)
            val manager = ConnectLoginManager()
            manager.logTag = "ConnectLoginManager"
            manager.scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            manager.context = appContext
            manager.mConnectLoginSettings = ConnectLoginSettings.getInstance()
            manager.accountReceiver = ConnectAccountReceiver()
            manager.pushAppId = pushAppId
            manager.pushUserId = pushUserId
            instance = manager
            EventBus.getDefault().register(manager)
        }
    }
}

private fun String?.orDefault(default: String): String = this ?: default
