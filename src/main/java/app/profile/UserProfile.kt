package app.profile

import com.google.gson.annotations.SerializedName

/**
 * One Connect profile of the account, as listed by profiles_list.
 */
class UserProfile {
    @SerializedName("profile_id")
    var id: String? = null

    @SerializedName("active")
    var isActive: Boolean = false

    override fun toString(): String = "UserProfile(id=$id, isActive=$isActive)"
}
