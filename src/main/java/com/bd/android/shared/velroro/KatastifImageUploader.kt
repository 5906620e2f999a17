/*
 * Uploads a Bitmap in two phases. First it sends a JSON "add" request to katastif/manager through
 * BdCloudComm, carrying the image's MD5 and metadata. Then it POSTs the same bytes as an
 * octet-stream to the URI that request returned. The PNG bytes are encoded once and reused for
 * both the hash and the POST, so the server can check one against the other. Network and parsing
 * failures come back as BdCloudCommResponse values with negative codes rather than as exceptions.
 */
package com.bd.android.shared.velroro

import android.graphics.Bitmap
import com.bd.android.shared.BDUtils
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

object KatastifImageUploader {

	private const val TAG = "KatastifImageUploader"
	private const val SERVICE_KATASTIF = "katastif/manager"
	private const val METHOD_ADD = "add"
	private const val CAMERA_PHOTO_FILENAME = "android_photo_filename.jpeg"

	private const val JKEY_SERIVCE = "service"
	private const val JKEY_URI = "uri"
	private const val JKEY_URI_ID = "id"
	private const val JKEY_MD5 = "md5"
	private const val JKEY_METADATA = "metadata"
	private const val JKEY_M_CONTENT_TYPE = "content_type"
	private const val JKEY_M_FILE_NAME = "file_name"

	/**
	 * Declared as image/png to match the PNG compression used in bitmapToByteArray.
	 */
	const val VAL_CONTENT_TYPE_IMAGE = "image/png"

	// Registers the image with the Katastif service, then posts its bytes to the returned URI.
	@Throws(NoSuchAlgorithmException::class, JSONException::class)
	fun upload(service: String, image: Bitmap, connectSource: JSONObject): BdCloudCommResponse? {
		val imageBytes = bitmapToByteArray(image)
		val md5 = getMd5(imageBytes)
		val metadata = JSONObject()
		metadata.put(JKEY_M_CONTENT_TYPE, VAL_CONTENT_TYPE_IMAGE)
		metadata.put(JKEY_M_FILE_NAME, CAMERA_PHOTO_FILENAME)
		val body = JSONObject()
		body.put(JKEY_METADATA, metadata)
		body.put(JKEY_SERIVCE, service)
		body.put(JKEY_MD5, md5)
		val velroRo = BdCloudComm()
		var uploadResponse = velroRo.request(SERVICE_KATASTIF, METHOD_ADD, body, connectSource)
		// -107 marks the case where BdCloudComm produced no response at all.
		if (uploadResponse == null) {
			return BdCloudCommResponse(-107, "Response is null")
		}
		// A non-200 code or a missing result is handed back unchanged so the caller sees the
		// server's own error.
		if (uploadResponse.httpResponseCode != 200 || uploadResponse.resultResponse == null) {
			return uploadResponse
		}
		val result = uploadResponse.resultResponse
		val uriId = result!!.optString(JKEY_URI_ID)
		val uri = result.optString(JKEY_URI)
		// If the add result has no uri, no bytes are sent and the registration response itself is
		// returned.
		if (!uri.isNullOrEmpty()) {
			uploadResponse = uploadImage(imageBytes, uri, uriId)
		}
		return uploadResponse
	}

	private fun getMd5(imageBytes: ByteArray): String {
		val md = MessageDigest.getInstance("MD5")
		// Signum 1 keeps the digest non-negative, but toString(16) drops leading zeros, so a
		// digest starting with 0x0A yields 31 hex chars that padStart restores to 32.
		val bigInt = BigInteger(1, md.digest(imageBytes))
		val hashtext = bigInt.toString(16)
		return hashtext.padStart(32, '0').uppercase(Locale.ROOT)
	}

	private fun bitmapToByteArray(image: Bitmap): ByteArray {
		val byteArrayOutputStream = ByteArrayOutputStream()
		// PNG is lossless, so the quality value of 100 is ignored.
		image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
		return byteArrayOutputStream.toByteArray()
	}

	private fun uploadImage(imageBytes: ByteArray, uri: String, imageId: String?): BdCloudCommResponse {
		var httpURLConnection: HttpsURLConnection? = null
		// 30 seconds becomes 30000 ms and is applied to the connect phase only.
		val timeout = TimeUnit.SECONDS.toMillis(30).toInt()
		try {
			val urlToConnect = URL(uri)
			httpURLConnection = FirebasePerfUrlConnection.instrument(urlToConnect.openConnection()) as HttpsURLConnection
			httpURLConnection.doInput = true
			httpURLConnection.doOutput = true
			httpURLConnection.useCaches = false
			httpURLConnection.requestMethod = "POST"
			httpURLConnection.setRequestProperty("Content-type", "application/octet-stream")
			httpURLConnection.connectTimeout = timeout
			// Closing the stream via use completes the body before responseCode triggers reading
			// the reply.
			DataOutputStream(httpURLConnection.outputStream).use { output -> output.write(imageBytes) }
			val responseCode = httpURLConnection.responseCode
			if (responseCode != 200) {
				BDUtils.logDebugError(TAG, "Image upload response code error:$responseCode")
				return BdCloudCommResponse(responseCode, "Response code error:$responseCode")
			}
			val stream: InputStream = BufferedInputStream(httpURLConnection.inputStream)
			val content = stream.bufferedReader().use { it.readText() }
			stream.close()
			return try {
				val resJson = JSONObject(content)
				val md5 = resJson.optString(JKEY_MD5)
				// A successful upload requires the server's JSON to echo an md5 field.
				if (md5.isNullOrEmpty()) {
					BdCloudCommResponse(-101, "Upload failed. md5 is null or empty")
				} else {
					BDUtils.logDebugDebug(TAG, "Image upload success:$resJson")
					// Adds the registration id so the caller gets it together with the upload
					// result.
					resJson.put(JKEY_URI_ID, imageId)
					BdCloudCommResponse(responseCode, resJson.toString())
				}
			} catch (e: JSONException) {
				BDUtils.logDebugError(TAG, "Error reading result json for result:$content")
				// -108 covers a 200 reply whose body is not valid JSON.
				BdCloudCommResponse(-108, "Error reading json:$content")
			}
		} catch (e: IOException) {
			BDUtils.logDebugError(TAG, "Upload failed, reason=" + e.message)
			val msg = "Upload failed"
			// -101 is also used for a missing md5, and the exception message is only logged.
			return BdCloudCommResponse(-101, msg)
		} finally {
			// Runs on every return path, including the early error returns.
			httpURLConnection?.disconnect()
		}
	}
}
