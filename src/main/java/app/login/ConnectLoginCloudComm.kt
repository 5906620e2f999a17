/*
 * Reads account data from the cloud's "connect/user_info" endpoint through BdCloudComm and copies
 * it into the ConnectLoginSettings singleton. init must store the app id first; without it every
 * request returns -4004. getUserInfo clears the settings and refills them from the "getInfo"
 * result. In between it calls fetchProfiles and then fetchActiveProfileType, and after them it
 * writes traits, status, account groups, newsletter, contact and telemetry fields. Failures come
 * back as codes: the HTTP status when it is not 200, the JSON-RPC error code when there is no
 * result, or fixed negative numbers.
 */
package app.login

import android.annotation.SuppressLint
import android.text.TextUtils
import cloudmodel.CloudResponse as HttpResponse
import app.profile.UserProfile
import com.bd.android.shared.BDUtils
import com.bd.android.shared.SharedUtils
import com.bd.android.shared.velroro.BdCloudComm
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
object ConnectLoginCloudComm {

    /**
     * Result of getUserInfo: code is 200 on success, with error left null; otherwise error carries
     * a short message or the JSON-RPC error message.
     */
    data class CloudAnswer(
        val code: Int,
        val error: String? = null,
    )

    /**
     * Shared by all three requests; each one reads it and returns -4004 while it is still null.
     */
    private var appId: String? = null
    /**
     * When non-null, it is passed to each new BdCloudComm before the request is sent.
     */
    private var serverName: String? = null

    /** Sets the Connect app id the requests are made for (ConnectLoginManager.initialize). */
    @JvmStatic
    fun init(appId: String) {
        this.appId = appId
    }

    /**
     * Fetches the profiles list and stores the active profile.
     * @return 200 on success, otherwise an error code
     */
    @JvmStatic
    suspend fun fetchProfiles(): Int {
        val id = appId ?: return -4004
        val params = ConnectRequests.buildParams(id) ?: return -4004
        val cloudComm = BdCloudComm()
        serverName?.let { cloudComm.setServerName(it) }
        // A null response, meaning nothing usable came back, maps to -166.
        val response = cloudComm.request("connect/user_info", "profiles_list", null, params) ?: return -166
        val httpResponseCode = response.httpResponseCode
        if (httpResponseCode != 200) {
            return httpResponseCode
        }
        // An HTTP 200 without a result object means the JSON-RPC layer reported an error, so its
        // code is returned instead.
        val resultResponse = response.resultResponse ?: return response.errorCodeFromJsonRPC
        val profilesArray = resultResponse.optJSONArray("profiles") ?: return -166
        // Gson maps each element of the "profiles" array onto a UserProfile.
        val profiles = Gson().fromJson(profilesArray.toString(), Array<UserProfile>::class.java)
        // If no profile is active, -166 is returned and the stored active profile id is left
        // unchanged.
        val activeProfile = selectActiveProfile(profiles) ?: return -166
        ConnectLoginSettings.getInstance().activeProfileId = activeProfile.id
        BDUtils.logDebugInfo("UserProfile", activeProfile.toString())
        return 200
    }

    /**
     * Linear scan that returns the first profile with isActive set. For [inactive, A active, B
     * active] it returns A; an empty array or no active profile gives null.
     */
    private fun selectActiveProfile(profiles: Array<UserProfile>): UserProfile? {
        for (profile in profiles) {
            if (profile.isActive) {
                return profile
            }
        }
        return null
    }

    /**
     * Fetches the type of the active profile and stores it.
     * @return 200 on success, otherwise an error code
     */
    @JvmStatic
    suspend fun fetchActiveProfileType(): Int {
        val id = appId ?: return -4004
        val params = ConnectRequests.buildParams(id) ?: return -4004
        val cloudComm = BdCloudComm()
        serverName?.let { cloudComm.setServerName(it) }
        val response = cloudComm.request("connect/user_info", "profile_get_active", null, params) ?: return -166
        val httpResponseCode = response.httpResponseCode
        if (httpResponseCode != 200) {
            return httpResponseCode
        }
        val resultResponse = response.resultResponse ?: return response.errorCodeFromJsonRPC
        // With a null fallback, a missing "profile_type" key stores null.
        val profileType = resultResponse.optString("profile_type", null)
        ConnectLoginSettings.getInstance().profileType = profileType
        BDUtils.logDebugInfo("ConnectLoginCloudComm", "ProfileType is: $profileType")
        return 200
    }

    @JvmStatic
    suspend fun getUserInfo(): CloudAnswer {

        val id = appId ?: return CloudAnswer(-4004, "App id is null")
        val params = ConnectRequests.buildParams(id) ?: return CloudAnswer(-4004, "App id is null")
        val cloudComm = BdCloudComm()
        serverName?.let { cloudComm.setServerName(it) }

        val response = cloudComm.request("connect/user_info", "getInfo", null, params)
            ?: return CloudAnswer(-161, "Error during getting user info")

        val httpResponseCode = response.httpResponseCode
        if (httpResponseCode != 200) {
            return CloudAnswer(httpResponseCode, "Http error code: $httpResponseCode")
        }

        val resultResponse = response.resultResponse
            ?: return CloudAnswer(response.errorCodeFromJsonRPC, response.errorMessageFromJsonRPC)

        val connectLoginSettings = ConnectLoginSettings.getInstance()
        // The helpers below write some fields only when their key is present, so any field they
        // skip keeps whatever clear() leaves rather than the previous answer's value.
        connectLoginSettings.clear()

        connectLoginSettings.fingerprint = resultResponse.optString("fingerprint", null)
        // optString without a fallback yields "" for a missing key, so email and the name parts
        // are never null.
        val email = resultResponse.optString("email")
        connectLoginSettings.email = email
        val firstName = resultResponse.optString("firstname")
        val lastName = resultResponse.optString("lastname")
        // For firstname "Ana" and lastname "" this is "Ana " trimmed to "Ana". An empty first name
        // uses lastname unchanged, which is "" if both are missing.
        val userName = if (TextUtils.isEmpty(firstName)) lastName else "$firstName $lastName".trim()
        connectLoginSettings.username = userName
        connectLoginSettings.groupType = resultResponse.optString("type", null)
        connectLoginSettings.extId2 = resultResponse.optString("ext_id2", null)
        // optInt gives 0 when the key is missing or not numeric.
        connectLoginSettings.organizationLevel = resultResponse.optInt("organization_level")
        connectLoginSettings.organizationName = resultResponse.optString("organization_name", null)
        connectLoginSettings.organizationLogo = resultResponse.optString("organization_logo", null)
        connectLoginSettings.providerId = resultResponse.optString("provider_id", null)

        // Their return codes are ignored, so getUserInfo still answers 200 if either fails. They
        // must run after clear(), or the profile id and type they store would be wiped.
        fetchProfiles()
        fetchActiveProfileType()

        connectLoginSettings.traits = resultResponse.optJSONArray("traits")?.toString()
        connectLoginSettings.userStatus = resultResponse.optString("user_status", null)

        val accountGroups = resultResponse.optJSONArray("groups")
        // Missing context ids become "", which updateAccountGroups treats as having no primary
        // context.
        val currentContextId = resultResponse.optString("current_context_id")
        val primaryContextId = resultResponse.optString("primary_context_id")
        connectLoginSettings.currentContextId = currentContextId
        updateAccountGroups(accountGroups, currentContextId, primaryContextId)

        updateNewsletter(resultResponse)
        updateCommercialContact(resultResponse)
        updateCustomerContact(resultResponse)
        updateTelemetryMetadata(resultResponse.optJSONObject("telemetry_metadata"))

        return CloudAnswer(200)
    }

    private fun isValidGroup(group: JSONObject): Boolean {
        try {
            // Only checks that "invite_accepted" exists and reads as a boolean; its value, even
            // false, does not decide validity.
            group.getBoolean("invite_accepted")
        } catch (e: JSONException) {
            return false
        }
        val role = group.optString("role")
        val groupType = group.optString("group_type")
        val groupId = group.optString("group_id")
        val groupLabel = group.optString("group_label")
        // A group also needs all four string fields non-empty; for example, a missing
        // "group_label" drops it.
        return role.isNotEmpty() && groupType.isNotEmpty() && groupId.isNotEmpty() && groupLabel.isNotEmpty()
    }

    private fun updateAccountGroups(groupsArray: JSONArray?, currentContextId: String, primaryContextId: String) {
        log("[getUserInfo] accountGroups: $groupsArray --- currentContextId: $currentContextId --- primaryContextId: $primaryContextId")
        // A response without "groups" stores null rather than an empty list.
        if (groupsArray == null) {
            ConnectLoginSettings.getInstance().accountGroups = null
            return
        }
        try {
            val validGroups = JSONArray()
            var showPrimaryAccountGroup = false
            for (i in 0 until groupsArray.length()) {
                val group = groupsArray[i] as JSONObject
                if (isValidGroup(group)) {
                    val contextId = group.optString("context_id")
                    if (primaryContextId == contextId) {
                        showPrimaryAccountGroup = true
                    }
                    // This adds "current" to the JSON object taken from the response, which is
                    // then stored as is.
                    group.put("current", currentContextId == contextId)
                    validGroups.put(group)
                }
            }
            // Example: primary "p1", current "p1", and the only valid group has context "c1". No
            // group matched p1, so a personal entry for p1 with current=true is appended after
            // c1's entry.
            if (!showPrimaryAccountGroup && primaryContextId.isNotEmpty()) {
                // primaryContextId group is not in validGroups => add
                // an object of this form
                // {"context_id": "<contextId>", "current": true/false, "group_type": "personal", "invite_accepted": true}
                val group = JSONObject()
                group.put("context_id", primaryContextId)
                group.put("current", currentContextId == primaryContextId)
                group.put("group_type", "personal")
                group.put("invite_accepted", true)
                validGroups.put(group)
            }
            ConnectLoginSettings.getInstance().accountGroups = validGroups.toString()
        } catch (e: JSONException) {
            ConnectLoginSettings.getInstance().accountGroups = null
        }
    }


    private fun updateCommercialContact(resultResponse: JSONObject) {
        // A missing or non-object "commercial_contact" leaves all three commercial fields
        // untouched.
        val commercialContact = resultResponse.optJSONObject("commercial_contact") ?: return
        if (commercialContact.has("website")) {
            ConnectLoginSettings.getInstance().commercialWebsite =
                commercialContact.optString("website", null)
        }
        if (commercialContact.has("phone")) {
            ConnectLoginSettings.getInstance().commercialPhone =
                commercialContact.optString("phone", null)
        }
        if (commercialContact.has("email")) {
            ConnectLoginSettings.getInstance().commercialEmail =
                commercialContact.optString("email", null)
        }
    }

    private fun updateCustomerContact(resultResponse: JSONObject) {
        // Only the website is read from "customer_contact"; other keys are ignored.
        val customerContact = resultResponse.optJSONObject("customer_contact") ?: return
        if (customerContact.has("website")) {
            val customerWebsite = customerContact.optString("website", null)
            ConnectLoginSettings.getInstance().customerWebsite = customerWebsite
        }
    }

    private fun updateNewsletter(resultResponse: JSONObject) {
        val newsLetterContact = resultResponse.optJSONObject("newsletter") ?: return
        // Both "newsletter" and its "viaProduct" object must exist, or nothing is written.
        val byProduct = newsLetterContact.optJSONObject("viaProduct") ?: return
        if (byProduct.has("receiveThreatsInsights")) {
            ConnectLoginSettings.getInstance().receiveThreatsInsights =
                byProduct.optBoolean("receiveThreatsInsights", true)
        }
        if (byProduct.has("receiveNews")) {
            ConnectLoginSettings.getInstance().receiveNews =
                byProduct.optBoolean("receiveNews", true)
        }
        if (byProduct.has("receiveOffers")) {
            ConnectLoginSettings.getInstance().receiveOffers =
                byProduct.optBoolean("receiveOffers", true)
        }
    }

    private fun updateTelemetryMetadata(telemetryMetadata: JSONObject?) {
        if (telemetryMetadata == null) return
        // Stored as the serialized JSON text of the whole object; a missing object leaves the
        // setting as it was.
        ConnectLoginSettings.getInstance().telemetryMetadata = telemetryMetadata.toString()
    }

    /**
     * Inclusive range, so 200 and 299 count as success and 300 does not.
     */
    fun Int.isHttpSuccess(): Boolean = this in 200..299

    /**
     * Requires both a 2xx status code and a null error; a 200 that carries an error is not
     * successful.
     */
    fun HttpResponse.isSuccessfulResponse(): Boolean =
        statusCode.isHttpSuccess() && error == null

    fun log(text: String) {
        // The safe call skips the crash reporter when getCrashReporter returns null, while the
        // debug log below always receives the text.
        SharedUtils.getCrashReporter()?.log(text)
        BDUtils.logDebugInfo("tag_bms_12715", text)
    }
}
