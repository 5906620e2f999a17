package telemetry.db

import android.app.Application
import android.content.ContentValues
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.os.Process

/**
 * Reads and writes the events table of EventsDB. Callers hold [holder]'s lock around each call.
 */
class EventDao(private val helper: SQLiteOpenHelper) {

    fun insertEvent(event: EventEntity) {
        val values = ContentValues()
        values.put("name", event.name)
        values.put("time", event.time)
        values.put("json", event.json)
        helper.writableDatabase.insertOrThrow(TABLE, null, values)
    }

    /** Events that happened at or before [time], oldest first. */
    fun getEventsList(time: Long): List<EventEntity> {
        val events = mutableListOf<EventEntity>()
        helper.readableDatabase.rawQuery(
            "SELECT name, time, json FROM $TABLE WHERE time <= ? ORDER BY time",
            arrayOf(time.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                events += EventEntity(cursor.getString(0), cursor.getLong(1), if (cursor.isNull(2)) null else cursor.getString(2))
            }
        }
        return events
    }

    fun deleteEvent(name: String, time: Long) {
        helper.writableDatabase.delete(TABLE, "name = ? AND time = ?", arrayOf(name, time.toString()))
    }

    /** The one lock shared by every access to the events table, and the process name for logs. */
    class Holder {
        private val lock = Any()

        fun lock(): Any = lock

        fun processName(): String =
            if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else "pid ${Process.myPid()}"
    }

    companion object {
        const val TABLE = "events"

        @JvmField
        val holder = Holder()
    }
}
