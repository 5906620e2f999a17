/*
 * Uploads bytes in two stages. First an RPC "add" call to katastif/manager registers the file with
 * its MD5, size, service name and metadata. If the reply is a 200 with JSON holding a non-empty
 * uri, the bytes are then sent to that uri along with the reply's id. uploadFile takes the
 * caller's metadata, while uploadImage builds image metadata first.
 */
package app.auth

import app.json.JsonSettings
import app.json.isValidJson
import app.logging.AppLogger
import app.network.HttpResponse
import app.network.ResponseBody
import okio.ByteString.Companion.toByteString

object KatastifManager {

    /**
     * Created on first upload, because constructing SharedCloudComm reloads the shared server list
     * and installs a new shared client.
     */
    private val sharedComm: SharedCloudComm by lazy {
        SharedCloudComm()
    }

    suspend fun uploadFile(
        service: String,
        file: ByteArray,
        connectSource: JsonSettings?,
        metadata: JsonSettings
    ): HttpResponse? {
        val params = buildUploadParams(service, file, metadata)
        // A null RPC result becomes a synthetic error response with code -107, so
        // handleUploadResponse always gets a non-null response to check.
        val response = sharedComm.requestRpc(
            "katastif/manager",
            "add",
            params,
            connectSource
        ) ?: HttpResponse(error = ResponseBody(-107, "Response is null"))

        return handleUploadResponse(response, file)
    }

    suspend fun uploadImage(
        service: String,
        image: ByteArray,
        imageName: String?,
        connectSource: JsonSettings?
    ): HttpResponse? {
        val metadata = buildImageParams(imageName)
        val params = buildUploadParams(service, image, metadata)
        val response = sharedComm.requestRpc(
            "katastif/manager",
            "add",
            params,
            connectSource
        ) ?: HttpResponse(error = ResponseBody(-107, "Response is null"))

        return handleUploadResponse(response, image)
    }

    private fun buildUploadParams(
        service: String,
        image: ByteArray,
        metadata: JsonSettings
    ): JsonSettings {
        // The md5 and file_size describe the whole array: a 2048-byte image gives file_size 2048
        // and a 32-character uppercase hex digest.
        val md5 = computeMd5(image)
        return JsonSettings().apply {
            putSettings("metadata", metadata)
            putString("service", service)
            putString("md5", md5)
            putInt("file_size", image.size)
        }
    }

    private fun buildImageParams(imageName: String?): JsonSettings {
        return JsonSettings().apply {
            putString("content_type", "image/png")
            putString("file_name", imageName ?: "android_photo_filename.jpeg")
        }
    }

    private fun computeMd5(byteArray: ByteArray): String {
        return byteArray.toByteString().md5().hex().uppercase()
    }

    private suspend fun handleUploadResponse(
        response: HttpResponse,
        imageByteArray: ByteArray
    ): HttpResponse? {
        // Only exactly 200 moves on to the second stage, and any other status, including other 2xx
        // codes, is logged and returned unchanged.
        if (response.code() != 200) {
            AppLogger.error(TAG) { "Error uploading image, code ${response.code()}" }
            return response
        }

        val body = response.body()
        if (body == null || !isValidJson(body)) return response

        val json = JsonSettings(body)
        val uri = json.getString("uri")
        if (uri.isEmpty()) return response

        AppLogger.info(TAG) { "Uploading image to $uri" }
        // The result is the byte upload's response, not the RPC reply, and may be null.
        return sharedComm.uploadToUri(imageByteArray, uri, json.getString("id"))
    }

    private const val TAG = "KatastifManager"
}
