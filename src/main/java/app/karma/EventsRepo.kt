/*
 * Stores telemetry events in a local database and uploads them to a cloud service. recordEvent and
 * saveEvent only insert rows and schedule a sync, while sendEvents reads the stored rows, posts
 * them through sync and then deletes rows depending on the reply. sendEvent posts one event at
 * once and keeps a local row, for the next sync, only when the send failed. Every DAO call holds the lock from
 * EventDao.holder, and a locked database is reported through reportError instead of being thrown
 * to the caller. The single instance comes from init, which must run before requireInstance.
 */
package app.karma

import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import app.settings.CloudSettings
import app.sync.SyncScheduler
import time.Clock
import velroro.SharedCloudComm
import cloudmodel.CloudResponse
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.lantavia.karma.http.response.KarmaResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import app.login.DeviceIdentity
import app.json.JsonObjectWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import telemetry.db.EventDao
import telemetry.db.EventEntity
import app.telemetry.Event
import app.telemetry.Params
import app.telemetry.RequestBody
import w8.KarmaSettings
import telemetry.settings.SettingEventBuilder

class EventsRepo(private val dao: EventDao, private val context: Context) {
    private var settingEventBuilder: SettingEventBuilder = SettingEventBuilder()

    /**
     * A null eventData gives a row whose json is null; nothing is sent here, as upload waits for
     * the scheduled sync.
     */
    fun recordEvent(eventName: String, eventData: Map<String, Any>?) {
        saveEvent(EventEntity(name = eventName, json = eventData?.let { GsonBuilder().serializeNulls().create().toJson(it) }))
    }

    fun buildSettingMap(
        feature: String,
        settingName: String,
        settingNewValue: String,
        settingOldValue: String?,
        settingGlobalStatus: String?,
        settingSubFeature: String?
    ): Map<String, Any?> {
        return settingEventBuilder.build(feature, settingName, settingNewValue, settingOldValue, settingGlobalStatus, settingSubFeature)
    }

    fun saveEvent(event: EventEntity) {
        try {
            // This runs on every save, not only on failure, so each insert also yields a crash
            // report and a debug log entry.
            reportError("saveEvent() - Before dao.insertEvent() - event = $event; process name = ${EventDao.holder.processName()}")
            // The shared lock keeps this insert from interleaving with the reads and deletes done
            // by sendEvents.
            synchronized(EventDao.holder.lock()) {
                dao.insertEvent(event)
            }
            // Reached only when the insert succeeded, so a locked database leaves no sync
            // scheduled for this event.
            SyncScheduler.schedule(context)
        } catch (error: SQLiteDatabaseLockedException) {
            reportError("saveEvent() - Caught SQLiteDatabaseLockedException when trying to perform dao.insertEvent(event) -> event: $event; process name = ${EventDao.holder.processName()}")
        }
    }
    fun sendEvent(eventName: String, data: Map<String, Any>?) {
        val e = if (data != null) Event(eventName, extra = data) else Event(eventName)
        sync(listOf(e)) { response ->
            if (response.data == null) {
                try {
                    reportError("sendEvent() - Before dao.insertEvent() - event = $e; process name = ${EventDao.holder.processName()}")
                    synchronized(EventDao.holder.lock()) {
                        dao.insertEvent(
                            EventEntity(
                                name = eventName,
                                time = e.time,
                                json = GsonBuilder().serializeNulls().create().toJson(e)
                            )
                        )
                    }
                } catch (error: SQLiteDatabaseLockedException) {
                    reportError("sendEvent() - Caught SQLiteDatabaseLockedException when trying to perform dao.insertEvent(event) -> event: $e; process name = ${EventDao.holder.processName()}")
                } catch (error: Exception) {
                    SharedUtils.getCrashReporter()?.report(error)
                }
            }
        }
    }

    fun sendEvents() {
        val events: List<Event> = try {
            // Holding the lock while reading keeps the list in step with concurrent inserts; on a
            // locked database the method returns before any network call.
            synchronized(EventDao.holder.lock()) {
                dao.getEventsList(Clock.now()).map { item ->
                    Event(item.name, item.time, GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(item.json, Map::class.java) as Map<String, Any>?)
                }
            }
        } catch (error: SQLiteDatabaseLockedException) {
            reportError("sendEvents() - Caught SQLiteDatabaseLockedException when trying to perform dao.getEventsList(event) -> process name = ${EventDao.holder.processName()}")
            return
        }
        sync(events) { response ->
            var done = false

            val data = response.data

            // data is null when the reply was missing or an error, which leaves done false and
            // sends control to the delete-all block below.
            if (data != null) {
                val respList: MutableList<Map<String, Any?>> = mutableListOf()

                val list = data.eventList?.events
                if (list != null) {
                    for (item in list) {
                        val attrs = item.attributes
                        if (attrs != null) respList += attrs
                    }
                }
                try {
                    // Stored events that the response does not list are deleted
                    val failed = events.filter { event ->
                        event.filterValues { it != null } !in respList
                    }

                    failed.forEach { e ->
                        synchronized(EventDao.holder.lock()) {
                            dao.deleteEvent(e.name, e.time)
                        }
                    }
                    done = true
                } catch (error: SQLiteDatabaseLockedException) {
                    reportError("sendEvents() - Caught SQLiteDatabaseLockedException when trying to perform dao.deleteEvent(event) 1 -> process name = ${EventDao.holder.processName()}")
                    done = true
                } catch (error: Exception) {
                    val crashReporter = SharedUtils.getCrashReporter()
                    if (crashReporter != null) {
                        crashReporter.report(error)
                        done = true
                    }
                }

            }
            if (!done) {
                // Each delete has its own try, so one failing row does not stop the rest; for
                // example, with three events and a lock on the second, the first and third are
                // still removed.
                events.forEach { event ->
                    try {
                        synchronized(EventDao.holder.lock()) {
                            dao.deleteEvent(event.name, event.time)
                        }
                    } catch (_error: SQLiteDatabaseLockedException) {
                        reportError("sendEvents() - Caught SQLiteDatabaseLockedException when trying to perform dao.deleteEvent(event) 2 -> process name = ${EventDao.holder.processName()}")
                    } catch (error: Exception) {
                        SharedUtils.getCrashReporter()?.report(error)
                    }
                }
            }
        }
    }

    private fun sync(events: List<Map<String, Any?>>, responseHandler: (KarmaResponse) -> Unit) {
        val sharedCloudComm = SharedCloudComm()
        sharedCloudComm.setServerName(KarmaSettings.currentServer())

        // Every call sends an "addJsonEvent" request wrapping the whole list in one payload.
        val payload = JsonObjectWrapper(RequestBody("addJsonEvent", params = Params(data = events)).toJson2())
        val service = resolveServicePath()

        // The request runs on the IO dispatcher, so callers return at once and responseHandler
        // later runs on an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            val resp = sharedCloudComm.requestSimple(service, payload) as CloudResponse?
            var parsed: KarmaResponse
            if (resp == null) {
                parsed = KarmaResponse()
            } else {
                // For an error response only payload is filled, so data stays null and the callers
                // treat it as failure.
                if (resp.error != null) {
                    parsed = KarmaResponse()
                    parsed.payload = resp.error
                } else {
                    parsed = KarmaResponse()
                    val data = KarmaResponse.Data()
                    // Both token and events may be null when the body is absent; the handler then
                    // sees an eventList of null and an empty match list.
                    val body = Gson().fromJson(resp.body, KarmaResponse.Body::class.java)
                    data.nextToken = body?.token
                    data.eventList = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(body?.events, KarmaResponse.Data.EventList::class.java)
                    parsed.data = data
                }
            }
            responseHandler(parsed)
        }
    }

    private val inputServicePath = "karma/input"
    private val proxyServicePath = "connect/karma_proxy"

    /**
     * The proxy path is chosen only when the current server equals CloudSettings.serverUrl and
     * both DeviceIdentity.isLoggedIn() and isJwtEnabled are true; any other server yields an empty
     * path.
     */
    private fun resolveServicePath(): String {
        val current = KarmaSettings.currentServer()
        return when (current) {
            CloudSettings.instance.serverUrl -> {
                if (DeviceIdentity.isLoggedIn() && CloudSettings.instance.isJwtEnabled) proxyServicePath else inputServicePath
            }
            else -> ""
        }
    }


    companion object {
        private var instance: EventsRepo? = null

        /**
         * The check is repeated inside the lock so two racing callers create one instance; later
         * calls are ignored and keep the first dao and context.
         */
        fun init(dao: EventDao, context: Context) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = EventsRepo(dao, context)
                    }
                }
            }
        }

        /**
         * Throws a NullPointerException if init has not run yet.
         */
        fun requireInstance(): EventsRepo = instance!!

        /**
         * The text is always wrapped in a SQLiteDatabaseLockedException for the crash reporter,
         * whether or not a lock error happened, and also logged under the "--test--" tag.
         */
        fun reportError(text: String) {

            SharedUtils.getCrashReporter()?.report(SQLiteDatabaseLockedException(text))
            BDUtils.logDebugError("--test--", text)
        }
    }
}
