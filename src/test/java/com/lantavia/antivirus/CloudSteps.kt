/*
 * Routes the launcher's two-word cloud steps either to the in-process CloudServer or to the app's
 * own cloud client, and prints what comes back. The first call also registers a listener with
 * EventDispatcher, so guardian reports are printed from then on, whichever step triggers them. The
 * launcher calls perform with "server start" before any step runs. show and printToken only read
 * what the server recorded and the access token the app stored.
 */
package com.lantavia.antivirus

import analytics.EventDispatcher
import android.content.Context
import android.os.Environment
import app.json.JsonObjectWrapper
import app.login.ConnectRequests
import app.settings.CloudSettings
import cloudstub.CloudServer
import com.bd.android.shared.velroro.BdCloudComm
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import velroro.JwtLoginManager
import velroro.KatastifManager
import java.io.File
import java.util.Base64

/**
 * The launcher's cloud steps: the stand-in server (server start | stop | show | refuse NAME) and the cloud
 * client's public calls (cloud rpc SERVICE METHOD [key=value ...] | token EMAIL | refresh |
 * upload PATH). The circuit breaker's reports are printed as the app sends them.
 */
object CloudSteps {
    /**
     * Set on the first perform call, so only one listener is ever registered and each report
     * prints once.
     */
    private var watching = false

    fun perform(app: Context, words: List<String>) {
        if (!watching) {
            watching = true
            EventDispatcher.register { if (it.name == "m_cloud_guardian_report") println("cloud guardian: ${it.data}") }
        }
        // Steps are matched on their first two words, so words needs at least two entries or
        // words[1] throws. rest holds the arguments that follow those two words.
        val rest = words.drop(2)
        when (words[0] + " " + words[1]) {
            "server start" -> {
                CloudServer.start()
                println("server: ${CloudServer.url}")
            }
            "server stop" -> CloudServer.stop()
            "server show" -> show()
            "server refuse" -> CloudServer.refused += rest[0]
            "cloud rpc" -> {
                // Each word after SERVICE and METHOD is split at its first '=', so "a=b=c" gives
                // key "a" and value "b=c". A word with no '=' becomes both the key and the value.
                // Every value is sent as a string.
                val params = JSONObject(rest.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') })
                val reply = BdCloudComm().request(rest[0], rest[1], params, ConnectRequests.buildParams(app.packageName))
                // reply can be null, and then this prints "reply: null null".
                println("reply: ${reply?.httpResponseCode} ${reply?.plainTextResponse}")
            }
            "cloud token" -> runBlocking { JwtLoginManager.dispatchToken(CloudServer.signIn(rest[0]), app.packageName) }
                .let { println("login: ${it.statusCode} ${it.error?.message.orEmpty()}"); printToken() }
            "cloud refresh" -> runBlocking { JwtLoginManager.refreshTokens() }
                .let { println("refresh: ${it.statusCode} ${it.error?.message.orEmpty()}"); printToken() }
            "cloud upload" -> {
                val file = File(Environment.getExternalStorageDirectory(), rest[0])
                val reply = runBlocking {
                    // The file's name goes into the metadata under file_name, which show reads
                    // back.
                    KatastifManager.uploadFile("apk-reaper", file.path, JsonObjectWrapper(), JsonObjectWrapper(JSONObject().put("file_name", file.name).toString()))
                }
                println("upload: ${reply.statusCode} ${reply.body ?: reply.error}")
            }
            else -> error("unknown step ${words.joinToString(" ")}")
        }
    }

    private fun printToken() {
        // Takes the token's second dot-separated part, the JWT claims, and base64url-decodes it. A
        // token with no dot prints nothing.
        val claims = CloudSettings.instance.accessToken.split('.').getOrNull(1) ?: return
        println("access token: ${String(Base64.getUrlDecoder().decode(claims))}")
    }

    private fun show() {
        CloudServer.calls.forEach { println("server call: ${it.service} ${it.method} ${it.params}" + if (it.bearer) " [bearer token]" else "") }
        CloudServer.events.forEach { println("server event: ${it.optString("event_name")} $it") }
        CloudServer.uploads.values.forEach {
            // Looks for file_name at the top level of the metadata first, then inside a nested
            // "metadata" object, and falls back to empty text. "stored" means the server holds the
            // bytes; "announced" means it only got the size and md5.
            println("server file: ${it.metadata.optString("file_name", it.metadata.optJSONObject("metadata")?.optString("file_name") ?: "")} ${it.size} bytes md5 ${it.md5} ${if (it.bytes != null) "stored" else "announced"}")
        }
        CloudServer.mergedDevices.forEach { println("server merged device: $it") }
        CloudServer.accounts.values.forEach { a -> a.pushRegistrations.forEach { println("server push token: ${a.email} ${it.key} ${it.value}") } }
        printToken()
    }
}
