/*
 * Runs a time-limited logging session whose on/off flag and end timestamp live in a private
 * SharedPreferences file, so the session survives process death. init loads those preferences and
 * calls checkAndRescheduleAutoStop, which either ends an expired session or posts a stop for the
 * time left. start stores the deadline, posts the auto-stop and sets the flag; stop cancels the
 * posted task, sends the files, clears both preferences and resets logFile. logToFile checks the
 * flag and the deadline under fileWriteLock before writing. Until init runs, every preference read
 * gives false or 0 and every write does nothing.
 */
package com.bd.android.shared.logging

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import time.Clock
import java.util.concurrent.TimeUnit

object FileLogging : BaseLogging("EPaaSLogsFolder", "epaas-logs") {

	private const val PREF_LOGS_KEY_LOGS_ENABLED = "com.lantavia.logs.epaas.enable.state"
	private const val PREF_LOGS_KEY_FINISH_TIMESTAMP = "com.lantavia.logs.epaas.finish.timestamp"
	private const val FILE_LOGGING_PREFS = "epaas-logs"
	private const val TAG = "FileLogging"
	/**
	 * Cap on a session's length; start also falls back to it when given zero or fewer minutes.
	 */
	const val MAX_LOGGING_TIME_MINUTES = 180

	private var isInitialized = false
	private val startStopLock: Any = Any()
	private val fileWriteLock: Any = Any()

	/**
	 * Created lazily on the main looper by scheduleAutoStop; the runnable is replaced on every
	 * schedule, so only the latest one can be removed.
	 */
	var autoStopHandler: Handler? = null
	var autoStopRunnable: Runnable? = null

	private var loggingSharedPrefs: SharedPreferences? = null

	//region State and scheduling
	private fun getFinishTime(): Long {
		// A value of 0 means no session is pending, and checkAndRescheduleAutoStop then does
		// nothing.
		return loggingSharedPrefs?.getLong(PREF_LOGS_KEY_FINISH_TIMESTAMP, 0) ?: 0L
	}

	private fun setFinishTime(time: Long) {
		loggingSharedPrefs?.edit()?.putLong(PREF_LOGS_KEY_FINISH_TIMESTAMP, time)?.apply()
	}

	fun isEnabled() : Boolean {
		return isLoggingEnabled()
	}

	fun isLoggingEnabled(): Boolean {
		return loggingSharedPrefs?.getBoolean(PREF_LOGS_KEY_LOGS_ENABLED, false) ?: false
	}

	fun setLoggingEnabled(isEnabled: Boolean) {
		loggingSharedPrefs?.edit()?.putBoolean(PREF_LOGS_KEY_LOGS_ENABLED, isEnabled)?.apply()
	}

	/**
	 * Removes the previously posted runnable and posts a new one after delayMillis. The new
	 * runnable takes startStopLock and stops only if the flag is still set, so a manual stop
	 * before it fires turns it into a no-op.
	 */
	fun scheduleAutoStop(delayMillis: Long, reason: String = "") {
		// 1. Clear any previously scheduled stop task to prevent duplicates.
		autoStopHandler?.removeCallbacks(autoStopRunnable ?: Runnable { })

		autoStopRunnable = Runnable {
			// Use startStopLock for thread safety
			synchronized(startStopLock) {
				if (isLoggingEnabled()) { // Check if still enabled before stopping
					log(TAG, "Auto-stopping logging $reason!")
					stop()
				}
			}
		}
		// Posting to the main looper means the auto-stop always runs on the main thread, whichever
		// thread scheduled it.
		if (autoStopHandler == null) {
			autoStopHandler = Handler(Looper.getMainLooper())
		}

		autoStopHandler?.postDelayed(autoStopRunnable!!, delayMillis)
	}

	fun checkAndRescheduleAutoStop() {
		synchronized(startStopLock) {
			// Example: a finish time of 1,000,000 and a clock of 400,000 reschedule the stop after
			// 600,000 ms. A clock of 1,200,000 stops at once.
			if (isLoggingEnabled() && getFinishTime() > 0) {
				val nowMillis = Clock.currentTimeMillis()
				if (nowMillis >= getFinishTime()) {
					log(TAG, "Logging session expired during app restart. Stopping logging.")
					stop()
				} else {
					val remainingMillis = getFinishTime() - nowMillis
					log(TAG, "Rescheduling auto-stop for remaining $remainingMillis millis after app restart.")
					scheduleAutoStop(remainingMillis, "after app restart (remaining time elapsed)")
				}
			}
		}
	}
	//endregion

	//region Helpers
	fun timeElapsed(): Boolean {
		// With no deadline stored (0), any positive clock counts as elapsed.
		return Clock.currentTimeMillis() >= getFinishTime()
	}
	//endregion

	//region Public EXTERNAL FUNCTIONS
	override fun setDeviceAndModulesInfo(deviceAndModulesInfo: ExtraInfoLogger) {
		log(TAG, "Updating FileLogging device and modules info...")
		super.setDeviceAndModulesInfo(deviceAndModulesInfo)
	}

	@JvmStatic
	fun logToFile(message: String) {
		synchronized(fileWriteLock) {
			if (isLoggingEnabled()) {
				// Checking the deadline on each write ends an expired session even when the posted
				// stop has not run.
				if (timeElapsed()) {
					log(TAG, "Time elapsed! Stopping logging!")
					stop()
					return
				}

				// When the folder holds exactly maxFilesNumber + 1 files and no send is running,
				// all files are sent before the new line is written.
				if (getFilesInFolder().size == maxFilesNumber + 1 && !fileSendingInProgress) {
					log(TAG, "Max number of files reached! Sending all files to cloud!")
					sendAllFilesToCloud(false)
				}

				createNewFileIfNecessary()
				writeToFile(message)
			} else {
				log(TAG, "Logging is not enabled, returning!")
				return
			}
		}
	}

	@JvmStatic
	fun logToFileExt(tag: String = "Ext", log: String) {
		// Example: tag "Ext" gives "[Ext] -> msg", and tag "net" gives "[Ext:net] -> msg".
		val tagString = if (tag == "Ext") "[$tag]" else "[Ext:$tag]"
 		logToFile("$tagString -> $log")
	}

	override fun init(context: Context) {
		super.init(context)
		// super.init runs on every call, but the preferences load and the resume check run only
		// once.
		if (isInitialized) {
			return
		}

		log(TAG, "Initializing FileLogging...")
		loggingSharedPrefs = context.getSharedPreferences(FILE_LOGGING_PREFS, Context.MODE_PRIVATE)
		// The preferences must be assigned first, or the check would read false and 0 and never
		// resume.
		checkAndRescheduleAutoStop() // Resumes or ends a logging session left from a previous run
		isInitialized = true
	}

	fun start(minutes: Int) {
		// Ensure minutes is valid and not exceeding max
		val actualMinutes = if (minutes <= 0) MAX_LOGGING_TIME_MINUTES else minutes

		synchronized(startStopLock) {

			createFolderIfNecessary()
			autoStopHandler?.removeCallbacks(autoStopRunnable ?: Runnable { })

			val minutesToLog = actualMinutes.coerceAtMost(MAX_LOGGING_TIME_MINUTES)
			log(TAG, "Will log for $minutesToLog minutes(s)!")
			// This is a duration in milliseconds, not a timestamp: 30 minutes gives 1,800,000.
			val finishTime = TimeUnit.MINUTES.toMillis(minutesToLog.toLong())

			// 3. Set persistence flags.
			setFinishTime(Clock.currentTimeMillis() + finishTime)
			scheduleAutoStop(finishTime, "after $minutesToLog minutes")
			// The posted runnable needs startStopLock, so it cannot test the flag before this
			// block has set it.
			setLoggingEnabled(true)
		}
	}

	fun stop() {
		// This test runs outside startStopLock and is repeated under it, so a second stop returns
		// early without sending files again.
		if (!isLoggingEnabled()) {
			log(TAG, "Logging is already stopped!")
			return
		}
		synchronized(startStopLock) {
			if (!isLoggingEnabled()) {
				log(TAG, "Logging is already stopped!")
				return
			}

			// 1. Clear any scheduled tasks to prevent them from firing after manual stop.
			autoStopHandler?.removeCallbacks(
					autoStopRunnable ?: Runnable { }
			)
			// With the runnable null, later removeCallbacks calls get a fresh empty Runnable,
			// which removes nothing.
			autoStopRunnable = null

			// 2. Send all log files.
			sendAllFilesToCloud(true)

			// 3. Reset persistence flags. This prevents resumption across app process death.
			setFinishTime(0L)
			// With both preferences cleared, init after a restart finds no session to resume.
			setLoggingEnabled(false)

			// 4. Reset file state in memory.
			logFile = getFileByNumber(getFirstNumberAvailable())

			log(TAG, "Logging stopped!")
		}
	}
	//endregion

}
