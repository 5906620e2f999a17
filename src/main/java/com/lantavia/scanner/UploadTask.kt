/*
 * Drains the pending-package table held by DBKatastifAdapter, uploading each listed APK or file to
 * the cloud service through KatastifManager. startUpload launches the private uploadTask
 * coroutine. It walks every stored entry, resolves package names to APK paths, builds a request
 * body with generateParamsRequestBody and passes that body with the connect-source JSON to
 * uploadFile. Entries leave the table only when an upload is acknowledged or the file can no
 * longer be read, and the rest stay for a later run. The loop stops early once the network is
 * metered or the battery is not charged.
 */
package com.lantavia.scanner

import android.Manifest
import android.content.Context
import android.text.TextUtils
import com.bd.android.shared.BDHashing
import com.bd.android.shared.BDUtils
import com.lantavia.scanner.katastif.DBKatastifAdapter
import org.json.JSONException
import org.json.JSONObject
import cloudmodel.CloudResponse
import app.json.JsonObjectWrapper
import velroro.KatastifManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UploadTask(private val context: Context, private val dbHandler: DBKatastifAdapter, private val connectSource: JSONObject?) {

    /**
     * Copies metadata through its string form so the caller's object is not changed, then adds
     * content_type and file_name to the copy. The outer body carries the file MD5 in uppercase,
     * the byte length and the service name.
     */
    private fun generateParamsRequestBody(file: File, metadata: JSONObject?): JSONObject {
        val list: JSONObject = if (metadata != null)
            JSONObject(metadata.toString())
        else
            JSONObject()

        list.put("content_type", "application/octet-stream")
        list.put("file_name", file.name)

        val body = JSONObject()
        val md5 = BDHashing.file_md5(file.absolutePath)
        body.put("md5", md5.uppercase())
        body.put("file_size", file.length())
        body.put("service", "apk-reaper")
        body.put("metadata", list)

        return body
    }

    private suspend fun uploadTask() {
        BDUtils.logDebugVerbose(TAG, "<<<< UploadTask doInBackground ENTERED>>>>")
        val list = dbHandler.allPackages
        if (list != null) {
            BDUtils.logDebugVerbose(TAG, "<<<< UploadTask list size " + list.size + " >>>>")
        }
        if (list != null && list.isNotEmpty()) {
            for (data in list) {
                // File entries need storage permission. Without it the permission event is
                // broadcast, and the entry is skipped but kept in the table.
                if (data.isFile == 1) {
                    if (!Utils.hasStoragePermission(context)) {
                        BDUtils.Permissions.broadcastEvent(context, Manifest.permission.READ_EXTERNAL_STORAGE, false, null)
                        continue
                    }
                }

                // bundle_id is added only when it is non-empty, so metadata may stay an empty
                // object.
                val metadata = JSONObject()
                if (!TextUtils.isEmpty(data.bundleId)) {
                    try {
                        metadata.put("bundle_id", data.bundleId)
                    } catch (e: JSONException) {
                    }

                }

                var path: String? = data.pkgname
                if (data.isFile == 0) {
                    // Entries without a path separator are package names; resolve them to their APK path
                    if (!path!!.contains("/"))
                        path = Utils.getApkPathFromPackageName(context, data.pkgname)
                }

                // A package whose APK path cannot be resolved is left in the table untouched.
                if (path != null) {
                    val file = File(path)
                    if (file.exists() && file.canRead()) {

                        BDUtils.logDebugDebug(TAG, "++++UploadTask file upload : size delta: "
                            + (104857600L - file.length())
                            + " ISFILE = " + data.isFile
                            + " PKG NAME: " + data.pkgname)

                        // Uploads run only on an unmetered network while charged; otherwise stop for now
                        if (Utils.isNetworkNotMetered(context) && Utils.isBatteryCharged(context)) {
                            val reqParams = generateParamsRequestBody(file, metadata)
                            // A null connectSource sends an empty wrapper instead.
                            val connectSourceJson = connectSource?.let { JsonObjectWrapper(it.toString()) } ?: JsonObjectWrapper()
                            // The upload reads the file from its path.
                            val response : CloudResponse = withContext(Dispatchers.Default) {
                                KatastifManager.uploadFile(
                                    "apk-reaper",
                                    file.absolutePath,
                                    connectSourceJson,
                                    JsonObjectWrapper(reqParams.toString()))
                            }
                            // Only status 200 removes the entry. A null body counts as a finished
                            // upload and the body "file_exists" means the server already has the
                            // file. Any other body or status keeps the entry for a retry.
                            if(response.statusCode == 200) {
                                val stream = response.body
                                if (stream != null) {
                                    if (stream == "file_exists") {
                                        dbHandler.deletePackage(data.pkgname)
                                        BDUtils.logDebugDebug(TAG, "UploadTask file already EXISTS: " +
                                                "ISFILE = " + data.isFile + " PKG NAME: " + data.pkgname)
                                    }
                                } else {
                                    dbHandler.deletePackage(data.pkgname)
                                    BDUtils.logDebugVerbose(TAG, "UploadTask file upload COMPLETED: " +
                                            "ISFILE = " + data.isFile + " PKG NAME: " + data.pkgname)
                                }
                            }
                        } else {
                            // Breaking instead of continuing leaves this entry and all later ones
                            // in the table for the next run.
                            break
                        }

                    } else {
                        // Missing or unreadable files can never be uploaded, so their entries are
                        // dropped.
                        dbHandler.deletePackage(data.pkgname)
                        BDUtils.logDebugDebug(TAG, "UploadTask delete from DB - cannot access file: " + "ISFILE = " + data.isFile + " PKG NAME: " + data.pkgname)
                    }
                }

            }
        }

        BDUtils.logDebugVerbose(TAG, " <<< UPLOAD TASK FINISHED LOCAL DATABASE REMAINING: " + dbHandler.countPackages() + " >>>")
    }

    /**
     * Returns at once. The loop runs on a fresh Default-dispatcher scope, and no handle is kept to
     * cancel or await it.
     */
    fun startUpload() {
        CoroutineScope(Dispatchers.Default).launch {
            uploadTask()
        }
    }

    companion object {
        private const val TAG = "KatastifUploadTask"
    }

}
