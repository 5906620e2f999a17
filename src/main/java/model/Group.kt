package model

import com.google.gson.annotations.SerializedName

/**
 * One account group of the signed-in user, as stored by ConnectLoginCloudComm.
 */
data class Group(
    @SerializedName("context_id") val contextId: String? = null,
    @SerializedName("group_id") val groupId: String? = null,
    @SerializedName("group_type") val groupType: String? = null,
    @SerializedName("group_label") val groupLabel: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("current") val current: Boolean = false
)
