/*
 * Runs the signed-in session's lifecycle for the Connect account. Login, logout and
 * invalid-credential events register or tear down the account broadcast receiver, device
 * registration and push notifications, and the two exit paths also clear the stored session. User
 * info is reloaded through UserInfoLoader on a background IO scope. getUserInfoAsync snapshots the
 * stored email, names and groups before the reload, so that syncUserInfo can compare old and new
 * values and notify GroupDispatcher. Callers reach the single instance through the companion's
 * getInstance.
 */
package connect.login

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bd.android.connect.login.ConnectAccountReceiver
import com.bd.android.connect.push.PushManager
import com.bd.android.connect.push.PushPayloadHandler
import com.bd.android.shared.BDUtils
import com.bd.android.shared.NotInitializedException
import com.bd.android.shared.eventbus.Events
import com.bd.android.shared.extensions.isNotNullOrEmpty
import device.DeviceRegistrar
import app.events.GroupDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import lo.m_2
import session.SessionCleaner

/**
 * The constructor is private, so instances are only reachable through the companion object.
 */
class ConnectLoginManager private constructor(private val context: Context) {

    private var userGroupId: String? = null
    private var appId: String? = null
    private var logTag: String? = null
    
    private val mConnectLoginSettings: ConnectLoginSettings
        get() = ConnectLoginSettings.getInstance()
    private val accountReceiver = ConnectAccountReceiver()
    /**
     * With SupervisorJob, one failed load does not cancel the scope, so later launches from
     * checkBugFixUserMail or getUserInfoAsync still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun getUserGroupId(): String? = userGroupId
    fun getAppId(): String? = appId
    fun getAccessToken(): String? = mConnectLoginSettings.accessToken

    /**
     * Compares the previous user data with the current one and dispatches the current user data
     * if anything changed or a group type is given.
     */
    fun syncUserInfo(oldEmail: String, oldUserName: String?, oldDisplayName: String?, 
                     oldGroupType: String?, oldGroups: List<AppGroup>) {
        // Null old names become empty strings, and the new names are defaulted the same way, so a
        // change from null to empty is not counted as a change.
        val oldUserNameVal = oldUserName ?: ""
        val oldDisplayNameVal = oldDisplayName ?: ""
        
        val currentMail = ConnectLoginSettings.getInstance().email
        val newUserName = ConnectLoginSettings.getInstance().userName ?: ""
        val newDisplayName = ConnectLoginSettings.getInstance().displayName ?: ""
        val newUserId = ConnectLoginSettings.getInstance().userId
        val newGroups = AppGroups.getGroups()
        println("oldUserName: $oldUserNameVal")

        // Any single difference triggers the dispatch. A non-empty oldGroupType forces it even
        // when nothing changed; for example, the same email, names and groups with oldGroupType
        // "x" still notify.
        if (oldEmail != currentMail ||
            oldUserNameVal != newUserName ||
            oldDisplayNameVal != newDisplayName ||
            oldGroupType.isNotNullOrEmpty() ||
            oldGroups != newGroups) {
            
            GroupDispatcher.notifyGroups(newUserName, currentMail, newDisplayName, newUserId, oldGroupType, newGroups)
        }
    }

    /**
     * Bugfix:
     * We should make sure that access_token or email is not null or empty when user is authenticated (getIsLoggedIn == true).
     */
    fun checkBugFixUserMail() {
        val isLoggedIn = LoginSession.getIsLoggedIn()
        val email = mConnectLoginSettings.email

        // When the user is logged in but the email is empty or the token is null, a background
        // reload is started; the method returns without waiting for it.
        if (isLoggedIn && (TextUtils.isEmpty(email) || mConnectLoginSettings.accessToken == null)) {
            scope.launch {
                UserInfoLoader.loadUserInfo()
            }
        }
    }

    /**
     * Reloads the user info.
     */
    suspend fun refreshSession(): UserInfoLoader.ScanEvent {
        return UserInfoLoader.loadUserInfo()
    }

    /**
     * Async version of refreshSession without the need of a coroutine on the caller side.
     */
    fun getUserInfoAsync(oldGroupType: String?) {
        scope.launch {
            // These reads must happen before refreshSession, which overwrites the stored values;
            // otherwise syncUserInfo would compare the new data against itself.
            val oldMail = ConnectLoginSettings.getInstance().email
            val oldUserName = ConnectLoginSettings.getInstance().userName
            val oldDisplayName = ConnectLoginSettings.getInstance().displayName
            val oldGroups = AppGroups.getGroups()
            refreshSession()
            syncUserInfo(oldMail ?: "", oldUserName, oldDisplayName, oldGroupType, oldGroups)
        }
    }

    @m_2
    fun onInvalidCredentials(event: Events.InvalidCredentials) {
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager received Invalid Credentials event with reason: ${event.reason}")
        // The teardown order matches onLogout: clear the session state, then undo what onLogin set
        // up, which is the receiver, device registration and notifications.
        LoginSession.clear()
        SessionCleaner.clearAll()
        val registry = LocalBroadcastManager.getInstance(context)
        registry.unregisterReceiver(accountReceiver)
        DeviceRegistrar.unregister(context)
        PushManager.disableNotifications(context)
    }

    @m_2
    fun onLogin(event: Events.Login) {
        BDUtils.logDebugDebug(logTag, "ConnectLoginManager received Login event")
        checkBugFixUserMail()
        // The receiver filter is built from appId and userGroupId, either of which may still be
        // null here.
        val filter = PushPayloadHandler.createFilter(appId, userGroupId)
        val registry = LocalBroadcastManager.getInstance(context)
        registry.registerReceiver(accountReceiver, filter)
        DeviceRegistrar.register(context)
        PushManager.enableNotifications(context)
    }

    @m_2
    fun onLogout(event: Events.Logout) {
        LoginSession.clear()
        SessionCleaner.clearAll()
        val registry = LocalBroadcastManager.getInstance(context)
        registry.unregisterReceiver(accountReceiver)
        DeviceRegistrar.unregister(context)
        PushManager.disableNotifications(context)
    }

    companion object {
        /**
         * The instance keeps a Context in a static field, which is why the lint warning is
         * suppressed.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: ConnectLoginManager? = null

        @JvmStatic
        val isInitialized: Boolean
            get() = instance != null

        @JvmStatic
        fun getInstance(): ConnectLoginManager {
            // This throws NotInitializedException until an instance has been assigned; callers can
            // test isInitialized first.
            return instance ?: throw NotInitializedException("ConnectLoginManager not initialized")
        }
    }
}
