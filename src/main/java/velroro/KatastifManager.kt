/*
 * Uploads a local file to the "katastif/manager" service. The file is sized and MD5-hashed through
 * the dispatcher's file system, and a JSON descriptor is sent as an "add" request. If a 200 reply
 * carries a non-empty "uri", the path, uri and "id" go to requestWithHeaders, and that result is
 * returned instead. An unparsable path or unreadable file becomes a code -110 response, and a null
 * reply becomes -107. Both entry points share one SharedCloudComm.
 */
package velroro

import app.json.JsonObjectWrapper
import app.json.JsonObjectUtilsKt.isValidObject
import com.bd.android.shared.BDUtils
import http.HttpClientFactory
import java.io.IOException
import okio.HashingSink
import okio.Path
import okio.Path.Companion.toPath
import okio.blackholeSink
import okio.buffer
import cloudmodel.CloudResponse
import cloudmodel.CloudError as CloudResponseBody

object KatastifManager {
	
	/**
	 * Created on first access and then reused by every request from this object.
	 */
	private val client: SharedCloudComm by lazy {createClient()}
	suspend fun uploadFile(
		service: String,
		path: String,
		headers: JsonObjectWrapper,
		metadata: JsonObjectWrapper
	): CloudResponse {
		val filePath = try {
			path.toPath()
		} catch (e: IllegalArgumentException) {
			return errorResponse(path, "Invalid file path")
		}
		
		val filedata = try {
			buildMetadata(service, filePath, metadata)
		} catch (e: IOException) {
			return errorResponse(path, e.message?:"Unable to read file")
		}
		
		val response = client.request("katastif/manager", "add", filedata, headers, null) ?: CloudResponse(error = CloudResponseBody(-107, "Response is null"))
		return  handleUploadResponse(response, path)
	}
	
	@Throws(IOException::class)
	suspend fun uploadImageFromFile(service: String, path: String, filename: String, headers: JsonObjectWrapper): CloudResponse {
		val filePath = path.toPath()
		val contentInfo = buildFileInfo(filename)
		val filedata = buildMetadata(service, filePath, contentInfo)
		val response = client.request("katastif/manager", "add", filedata, headers, null) ?: CloudResponse(error = CloudResponseBody(-107, "Response is null"))
		return  handleUploadResponse(response, path)
	}
	
	private fun errorResponse(path: String, cause: String): CloudResponse {
		BDUtils.logDebugError("KatastifManager", readErrorMessage(path, cause))
		return CloudResponse(error = CloudResponseBody(code = -110, message = cause))
	}
	
	/**
	 * Builds the upload descriptor for the file at [filePath]: the given [metadata], the [service] name,
	 * the file's MD5 and its size.
	 *
	 * @throws IOException if the file size cannot be read.
	 */
	private fun buildMetadata(service: String, filePath: Path, metadata:  JsonObjectWrapper ): JsonObjectWrapper {
		// A null size is turned into an IOException, which uploadFile reports as a -110 response
		// with this message.
		val fileSize = HttpClientFactory.getDispatcher().metadata(filePath).size ?: throw IOException("Unable to read file size")
		val md5 = computeMd5(filePath)
		return JsonObjectWrapper().apply {
			putObject("metadata", metadata)
			putString("service", service)
			putString("md5", md5)
			putLong("file_size", fileSize)
		}
	}
	
	private fun buildFileInfo(filename: String?): JsonObjectWrapper {
		return JsonObjectWrapper().apply {
			putString("content_type", "image/png")
			putString("file_name", filename ?: "android_photo_filename.jpeg")
		}
	}
	
	/**
	 * The file is streamed through a hashing sink over a blackhole, so only the digest is kept.
	 * Read errors propagate to the caller, and the result is 32 uppercase hex characters.
	 */
	private fun computeMd5(filePath: Path): String {
		val md5 = HashingSink.md5(blackholeSink())
		val source = HttpClientFactory.getDispatcher().source(filePath)
		
		source.use { src ->
			md5.buffer().use { sink -> sink.writeAll(src) }
		}
		return md5.hash.hex().uppercase()
	}
	
	private suspend fun handleUploadResponse(response: CloudResponse, path: String): CloudResponse {
		// Non-200 replies are logged and passed back unchanged.
		if (response.statusCode != 200) {
			BDUtils.logDebugError("KatastifManager", uploadErrorMessage(response))
			return response
		}
		
		val content = response.body
		// A 200 reply that is not a JSON object, or has an empty "uri", is returned as the final
		// result.
		if (content != null && isValidObject(content)) {
			val obj = JsonObjectWrapper(content)
			val uri = obj.getString("uri")
			if (uri.isNotEmpty()) {
				BDUtils.logDebugInfo("KatastifManager", uploadingMessage(uri))
				return client.requestWithHeaders(path, uri, obj.getString("id"))
					?: CloudResponse(error = CloudResponseBody(-107, "Response is null"))
			}
		}
		return response
	}


	private fun readErrorMessage(path: String, cause: String): String {
		return "Unable to read file at path $path, reason: $cause"
	}

	private fun uploadErrorMessage(response: CloudResponse): String {
		return "Error uploading file, code ${response.statusCode}"
	}

	private fun uploadingMessage(uri: String): String {
		return "Uploading file from path to $uri"
	}

	private fun createClient(): SharedCloudComm {
		return SharedCloudComm()
	}
}
