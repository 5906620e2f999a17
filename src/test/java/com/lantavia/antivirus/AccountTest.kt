/*
 * Drives the Connect account flows against CloudServer. They cover sign-in and the periodic work
 * it schedules, pushes that end the session, push-token registration, the refused subscription
 * check, the app-lock PIN upload with its retry, and a remote-config value reaching the share
 * card. Each test starts with a freshly started and reset server, and tearDown clears the device
 * identity and stops it. Pushes arrive through PushService as Firebase messaging intents, and work
 * is checked by its WorkManager tag.
 */
package com.lantavia.antivirus

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.login.DeviceIdentity
import app.settings.CloudSettings
import cloudstub.CloudServer
import com.bd.android.connect.login.ConnectSignIn
import com.bd.android.connect.push.PushService
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Tags of the periodic work the tests check; sign-in schedules the ping and the JWT settings
     * request, and ending the session leaves none of the three enqueued.
     */
    private val ping = "periodic_com.lantavia.connect.daily.ping"
    private val tokenCheck = "periodic_com.lantavia.push.intent.CHECK_FOR_NEW_TOKEN"
    private val jwtSettings = "periodic_com.lantavia.connect.jwt.settings.request"

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        // Resets after starting, so no account or recorded call carries over from an earlier test.
        CloudServer.start()
        CloudServer.reset()
    }

    /** The session and the server end with the test (the sandbox keeps both for the next tests). */
    @After
    fun tearDown() {
        DeviceIdentity.clear()
        CloudServer.stop()
    }

    @Test
    fun signInSchedulesTheDailyPingThatReachesTheServer() {
        assertTrue(ConnectSignIn.signIn("ping@example.com"))
        assertTrue(isEnqueued(ping))
        // Runs the ping right away and waits until the server has a ping call from this account.
        TestDevice.runWork(app, ping)
        TestDevice.waitUntil { CloudServer.callsTo("connect/ping", "ping").any { it.account?.email == "ping@example.com" } }
    }

    @Test
    fun pushRemovingThisDeviceEndsTheSession() {
        assertTrue(ConnectSignIn.signIn("push@example.com"))
        // A removal push for some other device id leaves the session alone.
        push("device_removed", "device_id" to "another-device")
        assertTrue(DeviceIdentity.isLoggedIn())

        // Naming this device ends the session and leaves none of the three periodic works
        // enqueued.
        push("device_removed", "device_id" to DeviceIdentity.getDeviceId()!!)
        assertFalse(DeviceIdentity.isLoggedIn())
        assertFalse(isEnqueued(ping))
        assertFalse(isEnqueued(tokenCheck))
        assertFalse(isEnqueued(jwtSettings))
    }

    @Test
    fun credentialsTheServerNoLongerKnowsEndTheSession() {
        assertTrue(ConnectSignIn.signIn("gone@example.com"))
        // The reset makes the server forget the account, so the next ping is refused; the app then
        // signs out and drops the ping work.
        CloudServer.reset()
        TestDevice.runWork(app, ping)
        TestDevice.waitUntil { !DeviceIdentity.isLoggedIn() && !isEnqueued(ping) }
    }

    @Test
    fun pushTokenIsRegisteredWithTheServerAndSentAgainWhenItChanges() {
        assertTrue(ConnectSignIn.signIn("token@example.com"))
        // Sign-in created exactly one account on the server; single() fails otherwise.
        val account = CloudServer.accounts.values.single()
        val token = FirebaseMessaging.getInstance().token.result
        TestDevice.waitUntil { account.pushRegistrations.values.toList() == listOf(token) }
        Thread.sleep(500) // the app keeps the registration once the server's reply is in

        // The new token replaces the old registration rather than being added, so the list must
        // hold the new token alone.
        deliver(Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "new-token"))
        TestDevice.waitUntil { account.pushRegistrations.values.toList() == listOf("new-token") }
    }

    @Test
    fun subscriptionCheckIsRefusedAndTheAppStaysUnsubscribed() {
        assertTrue(ConnectSignIn.signIn("free@example.com"))
        // Waits for the check call, then lets the main looper handle the reply before reading the
        // subscription state.
        TestDevice.waitUntil { CloudServer.callsTo("connect/subscription", "check").isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        // The refused check leaves no app ids, zero remaining days, no periodic subscription
        // check, no default-settings request and no merged devices.
        assertTrue(SubscriptionManager.getInstance().appIds.isEmpty())
        assertEquals(0, SubscriptionManager.getInstance().getRemainingDays(app.packageName))
        assertFalse(isEnqueued("periodic_com.bd.connect.subscription.action.CHECK_SUBSCRIPTION"))
        assertTrue(CloudServer.callsTo("connect/default_app_settings").isEmpty())
        assertTrue(CloudServer.mergedDevices.isEmpty())
    }

    @Test
    fun jwtSettingsRequestScheduledAtSignInTurnsJwtOn() {
        assertTrue(ConnectSignIn.signIn("jwt@example.com"))
        // Running the work fetches settings from bucket-testing and switches JWT on; after that
        // the periodic work is no longer enqueued.
        TestDevice.runWork(app, jwtSettings)
        TestDevice.waitUntil { CloudSettings.instance.isJwtEnabled }
        assertTrue(CloudServer.callsTo("bucket-testing", "get_settings").isNotEmpty())
        TestDevice.waitUntil { !isEnqueued(jwtSettings) }
    }

    @Test
    fun pinUpdateReachesTheServerAndIsRetriedWhileTheServerIsDown() {
        assertTrue(ConnectSignIn.signIn("pin@example.com"))
        // The payload names the service and method that reach the server, with the PIN nested
        // inside.
        val pinUpdate = Intent("com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE").setPackage(app.packageName)
            .putExtra("payload", JSONObject().put("service", "connect/app_lock").put("method", "set_pin")
                .put("app_id", app.packageName).put("payload", JSONObject().put("pin", "1234")).toString())
        app.sendBroadcast(pinUpdate)
        TestDevice.waitUntil { CloudServer.callsTo("connect/app_lock", "set_pin").any { it.account?.email == "pin@example.com" } }

        // While the server is down the upload is queued as one-off work; once the server is back,
        // running that work sends a second call with the same PIN.
        CloudServer.stop()
        app.sendBroadcast(pinUpdate)
        TestDevice.waitUntil { isEnqueued("one_off_com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE") }
        CloudServer.start()
        TestDevice.runWork(app, "one_off_com.bd.android.shared.sdk.intent.ACTION_APPLOCK_PIN_UPDATE")
        TestDevice.waitUntil { CloudServer.callsTo("connect/app_lock", "set_pin").size == 2 }
        assertEquals("1234", CloudServer.callsTo("connect/app_lock", "set_pin")[1].params.optString("pin"))
    }

    @Test
    fun remoteConfigValueReachesTheShareCard() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Ticks the terms box and enables protection to get past onboarding before the remote
        // value is set.
        activity.findViewById<View>(R.id.terms_agreement_checkbox).performClick()
        activity.findViewById<View>(R.id.enable_protection_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        FirebaseRemoteConfig.getInstance().setRemoteValue("share_avfree", "https://share.example/app")

        // Finds the visible Share label and clicks the first clickable view on the walk up from
        // it; the walk starts at the label itself.
        val share = views(activity.window.decorView).first { it is TextView && it.isShown && it.text == "Share" }
        generateSequence(share) { it.parent as? View }.first { it.isClickable }.performClick()
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The chooser wraps the share intent, whose text must end with the remote-config URL.
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://share.example/app"))
    }

    private fun push(event: String, vararg params: Pair<String, String>) {
        // Builds app_fields from this app's id, the event and any extra params, and sends it as
        // the content of a messaging intent.
        val fields = JSONObject().put("app_id", app.packageName).put("event", event)
        params.forEach { (key, value) -> fields.put(key, value) }
        deliver(Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("content", JSONObject().put("app_fields", fields).toString()))
    }

    private fun deliver(intent: Intent) {
        // Creates a fresh PushService for each delivery; idling the main looper lets posted work
        // finish before the caller checks.
        Robolectric.buildService(PushService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only ENQUEUED counts; running, finished or cancelled work does not.
     */
    private fun isEnqueued(tag: String) =
        WorkManager.getInstance(app).getWorkInfosByTag(tag).get().any { it.state == WorkInfo.State.ENQUEUED }

    /**
     * Depth first, with each view before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
