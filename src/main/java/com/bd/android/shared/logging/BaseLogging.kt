package com.bd.android.shared.logging

import android.content.Context
import com.bd.android.shared.BDUtils
import com.bd.android.shared.velroro.KatastifFileUploader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import time.Clock

/**
 * Writes timestamped log lines into numbered files under filesDir/folderName. A new file starts
 * once the current one reaches maxFileSize, and at most maxFilesNumber file names are used.
 */
open class BaseLogging(
    private val folderName: String,
    private val service: String,
    private val maxFileSize: Long = 1024 * 1024, // default is 1MB
    protected val maxFilesNumber: Int = 10,
) {

    companion object {
        private const val TAG = "BaseLogging"

        private const val DATE_FORMAT =
            "yyyy-MM-dd HH:mm:ss:SSS" // Date format for the time of each log
        private const val FILE_EXTENSION = ".txt"

        /**
         * Placeholder replaced by the file number, e.g. 3 gives epaas-logs-3.txt.
         */
        private const val NUMBER_REGEX = "{number}"

        private const val FILE_PREFIX = "epaas-logs-"
        private const val FILE_BASE_NAME =
            FILE_PREFIX + NUMBER_REGEX + FILE_EXTENSION  // File name pattern

        protected const val DEFAULT_EXT_TAG = "Ext"
    }

    private lateinit var folderPath: String
    lateinit var logFile: File
    private lateinit var deviceInfo: StringBuilder
    private lateinit var modulesInfo: StringBuilder
    /**
     * Null until setDeviceAndModulesInfo runs; until then the header size reads as 0, so only
     * empty files count as header-only.
     */
    private var cachedHeaderSize: Long? = null

    protected var fileSendingInProgress: Boolean = false

    private lateinit var extraInfoLogger: ExtraInfoLogger

    private var onLogsSentCallback: (() -> Unit)? = null
    private var onNewFileCreatedCallback: (() -> Unit)? = null

    interface FileLoggingTracker {
        fun onLogsSent()
    }


    private fun getFolderPath(): String {
        return this.folderPath + File.separator + this.folderName
    }

    /**
     * Assumes every file in the folder follows FILE_BASE_NAME; any other name makes toInt throw
     * NumberFormatException.
     */
    private fun getFileNumber(file: File): Int {
        return file.name.replace(FILE_PREFIX, "").replace(FILE_EXTENSION, "").toInt()
    }

    fun getFileByNumber(number: Int): File {
        return File(getFolderPath(), FILE_BASE_NAME.replace(NUMBER_REGEX, number.toString()))
    }

    /**
     * Strict comparison keeps the first-listed file on equal timestamps. An empty or missing
     * folder gives file 0.
     */
    private fun getOldestFile(): File {
        val files = getFilesInFolder()
        var oldestFile: File? = null
        var oldestFileLastModified: Long = 0
        for (file in files) {
            val lastModified = file.lastModified()
            if (oldestFile == null || oldestFileLastModified > lastModified) {
                oldestFile = file
                oldestFileLastModified = lastModified
            }
        }
        return oldestFile ?: getFileByNumber(0)
    }

    private fun getNewestFile(): File {
        val files = getFilesInFolder()
        var newestFile: File? = null
        var newestFileLastModified: Long = 0
        for (file in files) {
            val lastModified = file.lastModified()
            if (newestFile == null || newestFileLastModified < lastModified) {
                newestFile = file
                newestFileLastModified = lastModified
            }
        }
        return newestFile ?: getFileByNumber(0)
    }

    private fun getHeader(): String {
        return "$deviceInfo\n$modulesInfo\n"
    }

    private fun getHeaderSize(): Long {
        cachedHeaderSize?.let {
            return it
        }
        return 0
    }

    private fun setHeaderSize(size: Long) {
        cachedHeaderSize = size
    }

    /**
     * The newest existing file is resumed, so appends continue in it instead of starting a fresh
     * file. With no folder yet this is file 0.
     */
    open fun init(context: Context) {
        this.folderPath = context.filesDir.path
        this.logFile = getNewestFile()
        log("Log file initialized with file number: " + getFileNumber(this.logFile) + "!")
        createFolderIfNecessary()
    }

    /**
     * Must run before any header is written, since getHeader reads these lateinit builders. The
     * header size is counted in UTF-8 bytes to match File.length in containsOnlyHeader.
     */
    open fun setDeviceAndModulesInfo(deviceAndModulesInfo: ExtraInfoLogger) {
        this.deviceInfo = deviceAndModulesInfo.deviceInfo
        this.modulesInfo = deviceAndModulesInfo.modulesInfo
        this.extraInfoLogger = deviceAndModulesInfo

        // Set the header size in bytes
        setHeaderSize(getHeader().toByteArray().size.toLong())

        log("Device and Modules info set!")
    }

    protected fun createFolderIfNecessary() {
        val folder = File(getFolderPath())

        if (folder.exists()) {
            log("Folder already exists!")
            return
        }

        val isCreated = folder.mkdirs()
        if (!isCreated) {
            log("Error occurred while creating folder!")
        } else {
            log("Folder created successfully!")
        }
    }

    /**
     * True only when the file length equals the header byte count, meaning nothing was logged
     * after the header.
     */
    fun containsOnlyHeader(file: File): Boolean {
        if (!file.exists()) {
            return false
        }

        return file.length() == getHeaderSize()
    }

    fun setOnLogsSentCallback(callback: () -> Unit) {
        this.onLogsSentCallback = callback
    }

    fun clearOnLogsSentCallback() {
        this.onLogsSentCallback = null
    }

    fun setOnNewLogFileCreatedCallback(callback: () -> Unit) {
        this.onNewFileCreatedCallback = callback
    }

    fun clearOnNewLogFileCreatedCallback() {
        this.onNewFileCreatedCallback = null
    }

    /**
     * A new file is picked once the current one has reached maxFileSize, so a file can exceed it
     * by the last line written. The header is written only when the file does not exist yet, after
     * the callback runs.
     */
    fun createNewFileIfNecessary() {
        createFolderIfNecessary()

        if (logFile.length() >= maxFileSize) {
            logFile = getFileByNumber(getFirstNumberAvailable())
        }

        if (!logFile.exists()) {
            log("Creating new file with number: " + getFileNumber(logFile) + "!")

            // Notify the callback that a new log file is created
            onNewFileCreatedCallback?.invoke()

            // Write the header information to the new log file
            writeToFile(getHeader(), true)
        }
    }

    /**
     * This method will return the first available number from the sequence [0, maxFiles)
     *
     * @return The first available number, or the number of the deleted oldest file if all numbers are used
     */
    fun getFirstNumberAvailable(): Int {
        val files = getFilesInFolder()

        // Check if the numbers from the sequence are already used
        val usedNumbers = files.map { getFileNumber(it) }
        // Example: with maxFilesNumber 10 and files 0, 1 and 3 present, the result is 2.
        var firstAvailableNumber = IntRange(0, maxFilesNumber - 1).firstOrNull {
            !usedNumbers.contains(it)
        } ?: -1

        // If all numbers are used, we will delete the oldest file and return its number
        if (firstAvailableNumber == -1) {
            val oldestFile = getOldestFile()
            log("There are already " + maxFilesNumber + " files! Deleting file number " + getFileNumber(
                oldestFile
            ) + "!")
            deleteFile(oldestFile)
            // The name is still readable after deletion, so the freed number is reused.
            firstAvailableNumber = getFileNumber(oldestFile)
        } else {
            log("First available number is: $firstAvailableNumber!")
        }

        return firstAvailableNumber
    }

    fun deleteFile(file: File): Boolean {
        return file.delete()
    }

    fun getFilesInFolder(): List<File> {
        return File(getFolderPath()).listFiles()?.asList() ?: emptyList()
    }

    /**
     * This method appends the given message to the log file.
     *
     * @param message The content to be written to the log file.
     * @param onlyHeader [Boolean] If true, the message is written as is, without the current time.
     */
    fun writeToFile(
        message: String,
        onlyHeader: Boolean = false
    ) {
        var outputStream: FileOutputStream? = null
        try {
            // Append the bytes to the end of the file
            outputStream = FileOutputStream(logFile, true)

            // Header text is written exactly as given; other lines become "<time> <message>" plus
            // a newline.
            val bytesToWrite = if (onlyHeader) {
                message.toByteArray(Charsets.UTF_8)
            } else {
                "${formatCurrentTime()} $message\n".toByteArray(Charsets.UTF_8)
            }

            outputStream.write(bytesToWrite)
        } catch (e: IOException) {
            log("Error occurred while writing to file! Error: ${e.message}")
            e.printStackTrace()
        } finally {
            // The stream is null when the file could not be opened
            outputStream?.close()
        }
    }

    /**
     * This method sends the log files in the folder to the cloud.
     * Unless isStop is true, the currently logging file is left out.
     * Files containing only the header are deleted instead of being sent.
     * File sending is done in a coroutine.
     *
     * @param isStop [Boolean] If true, the currently logging file is sent as well
     * @param isErrorLogger [Boolean] If true, it will use the anon_id, otherwise it will use the connectdeviceid
     */
    fun sendAllFilesToCloud(
        isStop: Boolean,
        isErrorLogger: Boolean = false
    ) {
        // Runs on the IO dispatcher; fileSendingInProgress is reset both on the early return and
        // at the normal end.
        CoroutineScope(Dispatchers.IO).launch {
            fileSendingInProgress = true
            // Send all log files in the folder to the cloud

            // If isStop is false, it should send all files except the currently logging one
            val filesToBeSent = ArrayList<File>()
            val filesToCheck = ArrayList<File>()

            val logFiles = getFilesInFolder()

            // Collect files to send
            for (file in logFiles) {
                if (!isStop && (file == logFile)) {
                    continue
                }
                filesToCheck.add(file)
            }

            for (file in filesToCheck) {
                // A listed file may be gone by the time it is checked.
                if (!file.exists()) {
                    continue
                }

                if (containsOnlyHeader(file)) {
                    file.delete() // Delete logs that contains only the header
                    continue
                }

                filesToBeSent.add(file)
            }

            if (filesToBeSent.isEmpty()) {
                log("No log files to send!")
                fileSendingInProgress = false
                return@launch
            }


            val metaDataObj = JSONObject()

            // Absent values are sent as the string "null", not JSON null.
            metaDataObj.put("partner", extraInfoLogger.partner ?: "null")
            metaDataObj.put("appid", extraInfoLogger.appId ?: "null")
            metaDataObj.put("platform", extraInfoLogger.platform ?: "null")
            metaDataObj.put("sdkversion", extraInfoLogger.epaasSDKVersion ?: "null")

            if (isErrorLogger) {
                metaDataObj.put("anon_id", extraInfoLogger.anonId ?: "null")
            } else {
                metaDataObj.put("connectdeviceid", extraInfoLogger.connectDeviceId ?: "null")
            }


            // Send all files to the cloud
            KatastifFileUploader.uploadAll(service, metaDataObj, filesToBeSent)

            // Notify the callback that all logs are sent
            onLogsSentCallback?.invoke()

            // Cleared only after uploadAll and onLogsSentCallback have returned; both run in this
            // IO coroutine.
            fileSendingInProgress = false
        }
    }

    /**
     * This method gets the current time in the format of [DATE_FORMAT]
     *
     * @return The formatted current date & time
     */
    private fun formatCurrentTime(): String {
        // A new SimpleDateFormat per call avoids sharing one instance, which that class does not
        // support across threads.
        val sdf = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
        val currentTime = Clock.currentTimeMillis()
        return sdf.format(Date(currentTime))
    }

    fun log(tag: String, message: String) {
        BDUtils.logDebugDebug(tag, message)
    }

    fun log(message: String) {
        BDUtils.logDebugDebug(TAG, message)
    }

    /**
     * Keeps stack frames from matching SDK packages, drops getLogTrace itself, and writes each on
     * its own line indented by eight spaces.
     */
    fun getLogTrace(): String {
        val sb = StringBuilder()
        val stackTrace: Array<StackTraceElement> = Thread.currentThread().stackTrace
        val callers = ArrayList<StackTraceElement>()
        for (element in stackTrace) {
            if (Regex("^.*(com\\.bitdefender\\..*\\.sdk|com\\.bd\\.android).*$").containsMatchIn(element.toString())
                && !element.toString().contains("getLogTrace")
            ) {
                callers.add(element)
            }
        }
        for (element in callers) {
            sb.append("        ").append(element.toString()).append("\n")
        }
        return sb.toString()
    }
}
