/*
 * JSON-RPC 2.0 request envelope wrapping Params, with id defaulting to 1.
 */
package app.telemetry

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RequestBody(
    @Expose
    @SerializedName("method")
    val method: String,

    @Expose
    @SerializedName("id")
    val id: Int = 1,

    @Expose
    @SerializedName("params")
    val params: Params,

    @Expose
    @SerializedName("jsonrpc")
    val jsonrpc: String = "2.0"
) {
    fun toJson2(): String {
        // Plain Gson ignores @Expose and drops null fields, but still uses the @SerializedName
        // keys.
        val gson = Gson()
        return gson.toJson(this)
    }
}
