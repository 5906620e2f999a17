/*
 * Uploads files to the Katastif backend in two steps and deletes local copies after batch uploads.
 * upload first sends an add request to the katastif/manager service carrying the file's MD5, size,
 * service name and metadata. When that answer is HTTP 200 with a non-empty uri, the file bytes are
 * sent to that uri and the second response is returned; otherwise the first response is returned.
 * The auth source is the object-wide connectSource set by setConnectSource, unless a call passes
 * an override. uploadAll runs upload file by file and deletes each file the backend accepted or
 * already had.
 */
package com.bd.android.shared.velroro

import com.bd.android.shared.BDHashing
import com.bd.android.shared.BDUtils
import java.io.File
import org.json.JSONObject

/**
 * This class is used to upload files to Katastif server.
 */
object KatastifFileUploader {
    private const val TAG = "KatastifFileUploader"
    private const val SERVICE_KATASTIF_MANAGER = "katastif/manager"
    private const val METHOD_ADD = "add"
    private const val KEY_SERVICE = "service"
    private const val KEY_METADATA = "metadata"
    private const val KEY_MD5 = "md5"
    private const val KEY_FILE_SIZE = "file_size"
    private const val KEY_CONTENT_TYPE = "content_type"
    private const val KEY_FILE_NAME = "file_name"
    private const val KEY_STATUS = "status"
    private const val KEY_DATA = "data"
    private const val KEY_URI = "uri"
    private const val VALUE_APPLICATION_OCTET_STREAM = "application/octet-stream"
    private const val VALUE_OK = "ok"
    private const val VALUE_FILE_EXISTS = "file_exists"

    /**
     * Shared by every call on this object; it must be set through setConnectSource before any
     * upload that passes no override, since reading an unset lateinit property throws.
     */
    private lateinit var connectSource: JSONObject


    /**
     * @param service parameter used for Katastif server
     *
     * @param file   file to be uploaded
     *
     * @return response of the upload
     */
    fun upload(service: String, file: File): BdCloudCommResponse {
        return upload(service, null, file)
    }

    /**
     * @param service  parameter used for Katastif server
     *
     * @param metadata metadata JSONObject to be sent to Katastif. (can be null if nothing is needed)
     *                 content_type and file_name will be added here. <br>
     *                 Ex. {"module": "antitheft", "user_id": 15982}
     *
     * @param file    file to be uploaded
     *
     * @param connectSourceOverrideIn auth source to use instead of the one set with [setConnectSource]
     *
     * @return response of the upload
     */
    fun upload(service: String, metadata: JSONObject?, file: File, connectSourceOverrideIn: JSONObject? = null): BdCloudCommResponse {
        // The elvis operator reads connectSource only when no override is passed, so callers that
        // always pass an override need not call setConnectSource.
        val connectSourceOverride = connectSourceOverrideIn ?: connectSource
        val bdCloudComm = BdCloudComm()
        val paramsRequestBody =
            generateParamsRequestBody(service, file, metadata)

        // A null answer from request becomes a local response with code -107, so callers always
        // receive a BdCloudCommResponse.
        val result = bdCloudComm
            .request(SERVICE_KATASTIF_MANAGER, METHOD_ADD, paramsRequestBody, connectSourceOverride)
            ?: return BdCloudCommResponse(-107, "Response is null")

        if (result.httpResponseCode == 200) {
            val uri = result.resultResponse?.optString(KEY_URI)
            // A 200 answer with a missing or empty uri returns the add response itself, and the
            // file content is not sent.
            if (uri?.isNotEmpty() == true) {
                val response2 = bdCloudComm.requestToNonDefaultUrl(uri, file)
                return response2
            }
        }

        return result
    }

    /**
     * Private method used to generate the request body to add the file to backend
     * @param service parameter used for Katastif server
     * @param file    file to be uploaded
     * @param metadata metadata JSONObject to be sent to Katastif. (can be null if nothing is needed)
     * content_type and file_name will be added here.
     */
    private fun generateParamsRequestBody(service: String, file: File, metadata: JSONObject?): JSONObject {
        // Copying through toString leaves the caller's metadata unchanged, which matters because
        // uploadAll reuses one object for every file; content_type and file_name overwrite any
        // keys of the same name. Example: {"module": "antitheft"} with file a.bin becomes
        // {"module": "antitheft", "content_type": "application/octet-stream", "file_name":
        // "a.bin"}.
        val metadataJsonObj = if (metadata == null) JSONObject() else JSONObject(metadata.toString())  //copy json
        metadataJsonObj.put(KEY_CONTENT_TYPE, VALUE_APPLICATION_OCTET_STREAM)
        metadataJsonObj.put(KEY_FILE_NAME, file.name)

        val paramsRequestBody = JSONObject()
        // The MD5 is sent in uppercase, and file.length() gives the size in bytes.
        val md5 = BDHashing.file_md5(file.absolutePath).uppercase()
        paramsRequestBody.put(KEY_MD5, md5)
        paramsRequestBody.put(KEY_FILE_SIZE, file.length())
        paramsRequestBody.put(KEY_SERVICE, service)
        paramsRequestBody.put(KEY_METADATA, metadataJsonObj)

        return paramsRequestBody
    }

    /**
     * Deletes the file if it uploaded successfully or if it already exists.
     * @param result response from the upload
     * @param file actual file to be deleted
     */
    private fun handleUploadResponse(result: BdCloudCommResponse, file: File) {
        // Only an HTTP 200 answer can lead to deletion; any other code leaves the file on disk.
        if (result.httpResponseCode == 200) {
            val status = result.jsonRpcResponse?.optString(KEY_STATUS)
            if (status == VALUE_OK) {
                BDUtils.logDebugDebug(TAG, "File uploaded: " + file.name + ", deleting it from local storage")
                file.delete()
            } else {
                // A non-ok status still deletes the file when the error data reads file_exists,
                // since the backend already holds it.
                val errorData = result.errorResponse?.optString(KEY_DATA)
                if (errorData == VALUE_FILE_EXISTS) {
                    BDUtils.logDebugDebug(TAG, "File already exists: " + file.name + ". Deleting it.")
                    file.delete()
                } else {
                    BDUtils.logDebugDebug(TAG, "Error uploading the file " + file.name)
                }
            }
        } else {
            BDUtils.logDebugDebug(TAG, "Error uploading file: " + file.name)
        }
    }

    /**
     * @param connectSource Auth source used by KatastifFileUploader for communication with backend.
     */
    fun setConnectSource(connectSource: JSONObject) {
        KatastifFileUploader.connectSource = connectSource
    }

    /**
     * @param service  parameter used for Katastif server
     *
     * @param metadata metadata JSONObject to be sent to Katastif. (can be null if nothing is needed)
     *                 content_type and file_name will be added here. <br>
     *                 Ex. {"module": "antitheft", "user_id": 15982}
     *
     * @param files    Files to be uploaded
     */
    fun uploadAll(service: String, metadata: JSONObject?, files: List<File>) {
        // Files are uploaded one after another on the calling thread, each finishing before the
        // next starts, and a failing file does not stop the rest.
        for (file in files) {
            //handle upload on each file
            val result = upload(service, metadata, file)
            handleUploadResponse(result, file)
        }
    }
}
