/*
 * Stand-in for the Connect account sign-in (the login screens of the Connect SDK, which are not part
 * of this app): signs this device in with an email through the cloud's connect/login, keeps the
 * session in app.login.DeviceIdentity and announces it with EventBus Events.Login, as
 * the SDK does. Plain: no password, any email gets an account.
 */
package com.bd.android.connect.login

import app.login.DeviceIdentity
import com.bd.android.shared.eventbus.Events
import com.bd.android.shared.velroro.BdCloudComm
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

object ConnectSignIn {
    /** Blocks on the network; true when the device is signed in. */
    @JvmStatic
    fun signIn(email: String): Boolean {
        val result = BdCloudComm().request("connect/login", "login", JSONObject().put("email", email), null)
            ?.resultResponse ?: return false
        DeviceIdentity.save(result.getString("user_token"), result.optString("device_id"))
        EventBus.getDefault().post(Events.Login())
        return true
    }
}
