/*
 * Holds one process-wide SQLite helper for the version-1 events database and hands out its single
 * EventDao. init must run before getInstance, which otherwise throws IllegalStateException.
 */
package com.lantavia.karma.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import telemetry.db.EventDao

/**
 * The local database that keeps telemetry events until they are sent.
 */
class EventsDB private constructor(context: Context) : SQLiteOpenHelper(context, "karma_events.db", null, 1) {
    private val dao = EventDao(this)

    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when the database file does not exist yet. Because onUpgrade does nothing, an
        // existing database keeps its original table.
        db.execSQL("CREATE TABLE ${EventDao.TABLE} (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, time INTEGER NOT NULL, json TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun eventsDao(): EventDao = dao

    companion object {
        private var instance: EventsDB? = null

        /**
         * Synchronized so that concurrent first calls create only one instance. The application
         * context keeps the long-lived helper from holding an Activity.
         */
        @Synchronized
        fun init(context: Context) {
            if (instance == null) {
                instance = EventsDB(context.applicationContext)
            }
        }

        fun getInstance(): EventsDB = instance ?: throw IllegalStateException("EventsDB not initialized")
    }
}
