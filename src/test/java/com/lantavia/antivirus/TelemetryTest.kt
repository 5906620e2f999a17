/*
 * Checks under Robolectric that events from EventTracker are stored in EventsDB and that the
 * SyncScheduler worker sends them to the CloudServer stub. An event stays stored while the server
 * is down or refuses it, and goes with a later batch. Every test runs firstRun to accept the
 * terms. Storing and sending happen on the app's own threads, so each check waits with
 * TestDevice.waitUntil while the main looper is idled. stored() lists the event names still in the
 * database, and received() lists those the server got, which lets a test see both sides of a send.
 */
package com.lantavia.antivirus

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.login.ConnectLoginSettings
import app.login.DeviceIdentity
import app.sync.SyncScheduler
import cloudstub.CloudServer
import com.bd.android.connect.login.ConnectSignIn
import com.lantavia.antivirus.ec.ECReceiver
import com.lantavia.antivirus.ec.EventTracker
import com.lantavia.karma.cache.EventsDB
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

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * The worker's class name doubles as the WorkManager tag used to find and release its enqueued
     * sync.
     */
    private val sync = SyncScheduler.SyncWorker::class.java.name

    @Before
    fun setUp() {
        TestDevice.setUp(app)
        CloudServer.start()
        // The reset runs in every test because the server object lives on from earlier tests in
        // the sandbox.
        CloudServer.reset()
    }

    /** The session and the server end with the test (the sandbox keeps both for the next tests). */
    @After
    fun tearDown() {
        DeviceIdentity.clear()
        CloudServer.stop()
    }

    @Test
    fun eventTrackedOnAScreenReachesTheServerOnceTheNetworkIsOn() {
        // With the server down before the first run, the event tracked on opening the app cannot
        // be delivered.
        CloudServer.stop()
        firstRun()
        TestDevice.waitUntil { "m_feature_opened" in stored() }
        // Due work runs while the server is still down, and the event must not arrive.
        TestDevice.runDueWork(app)
        assertFalse("m_feature_opened" in received())

        CloudServer.start()
        // Once the server is back, a sync has to deliver the event and remove it from the
        // database.
        syncNow()
        TestDevice.waitUntil { "m_feature_opened" in received() && "m_feature_opened" !in stored() }
    }

    @Test
    fun dailyAlarmReportsTheSettings() {
        firstRun()
        val alarm = "com.lantavia.antivirus.ec.intent.action.DAILY_ALARM"
        // The first run registers the daily alarm as enqueued periodic work, tagged with periodic_
        // followed by the action.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("periodic_$alarm").get().any { it.state == WorkInfo.State.ENQUEUED })
        // Calling the receiver directly with request code 0 plays the alarm firing.
        ECReceiver().onReceive(app, Intent(alarm).putExtra("request_code", 0))
        // The alarm must store exactly five keep_alive_setting events.
        TestDevice.waitUntil { EventsDB.getInstance().eventsDao().getEventsList(Long.MAX_VALUE).count { "keep_alive_setting" in it.json.orEmpty() } == 5 }
    }

    @Test
    fun eventSentAtOnceIsKeptWhileOfflineAndGoesWithTheNextBatch() {
        firstRun()
        EventTracker.getInstance().trackProductUpdated()
        // A product update goes out without a sync and is never stored.
        TestDevice.waitUntil { "m_product_updated" in received() }
        assertFalse("m_product_updated" in stored())

        CloudServer.reset()
        CloudServer.stop()
        EventTracker.getInstance().trackProductUpdated()
        // With the server stopped, the same event is kept in the database.
        TestDevice.waitUntil { "m_product_updated" in stored() }
        CloudServer.start()
        // A new event after the restart is what the next sync carries, together with the event
        // still stored.
        EventTracker.getInstance().trackVisualElement("banner", "test", "shown")
        syncNow()
        TestDevice.waitUntil { "m_product_updated" in received() && "m_product_updated" !in stored() }
    }

    @Test
    fun storedEventsGoOutTogetherInOneRequest() {
        firstRun()
        // Stores three events, named banner0 to banner2.
        repeat(3) { EventTracker.getInstance().trackVisualElement("banner$it", "test", "shown") }
        TestDevice.waitUntil { EventsDB.getInstance().eventsDao().getEventsList(Long.MAX_VALUE).count { "banner" in it.json.orEmpty() } == 3 }
        syncNow()
        TestDevice.waitUntil { CloudServer.events.count { "banner" in it.optString("element") } == 3 }
        // Exactly one karma/input call carries the banner events, so all three went in a single
        // request.
        assertEquals(1, CloudServer.callsTo("karma/input").count { "banner" in it.params.toString() })
    }

    @Test
    fun eventTheServerRefusesStaysForTheNextBatch() {
        firstRun()
        // The server refuses this event name, so the event must stay stored after the sync.
        CloudServer.refused += "m_visual_tracked"
        EventTracker.getInstance().trackVisualElement("banner", "test", "shown")
        TestDevice.waitUntil { "m_visual_tracked" in stored() }
        syncNow()
        TestDevice.waitUntil { CloudServer.callsTo("karma/input").any { "banner" in it.params.toString() } }
        // waitUntil cannot wait for something that never happens, so a fixed pause gives a
        // wrongful deletion time to show before checking.
        Thread.sleep(500)
        assertTrue("m_visual_tracked" in stored())

        EventTracker.getInstance().trackVisualElement("card", "test", "shown")
        syncNow()
        // Two visual events must be received and none left stored, so the refused banner went
        // along with the card.
        TestDevice.waitUntil { received().count { it == "m_visual_tracked" } == 2 && "m_visual_tracked" !in stored() }
    }

    @Test
    fun eventsCarryTheProductAndDeviceFields() {
        firstRun()
        assertTrue(ConnectSignIn.signIn("fields@example.com"))
        // Waiting for the fingerprint before tracking lets the event carry the signed-in identity.
        TestDevice.waitUntil { ConnectLoginSettings.getInstance().fingerprint != null }
        EventTracker.getInstance().trackVisualElement("banner", "test", "shown")
        TestDevice.waitUntil { "m_visual_tracked" in stored() }
        syncNow()
        TestDevice.waitUntil { "m_visual_tracked" in received() }

        val event = CloudServer.events.last { it.optString("event_name") == "m_visual_tracked" }
        assertEquals(app.getString(R.string.k_sensorName), event.getString("sensor_name"))
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, event.getString("bd_product_version"))
        // single() fails unless the server holds exactly one account, whose id is the fingerprint
        // the event must carry.
        assertEquals(CloudServer.accounts.values.single().id, event.getString("fingerprint"))
        assertEquals("banner", event.getString("element"))
        val common: JSONObject = event.getJSONObject("common_fields")
        assertEquals(app.getString(R.string.app_name), common.getString("bd_display_name"))
        assertEquals(Build.VERSION.RELEASE, common.getString("os_version"))
    }

    private fun firstRun() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.terms_agreement_checkbox).performClick()
        // As in the settings tests, the checkbox is ticked before the enable button is pressed.
        activity.findViewById<View>(R.id.enable_protection_button).performClick()
    }

    /**
     * The sync is enqueued from the thread that stored the event: wait for it, then run it.
     */
    private fun syncNow() {
        TestDevice.waitUntil { WorkManager.getInstance(app).getWorkInfosByTag(sync).get().any { it.state == WorkInfo.State.ENQUEUED } }
        // runWork marks the constraints and delays of the enqueued sync as met, so the test driver
        // runs it now.
        TestDevice.runWork(app, sync)
    }

    private fun stored(): List<String> = EventsDB.getInstance().eventsDao().getEventsList(Long.MAX_VALUE).map { it.name }

    /**
     * optString yields an empty name for a server event without event_name, so such an event never
     * matches a name check.
     */
    private fun received(): List<String> = CloudServer.events.map { it.optString("event_name") }
}
