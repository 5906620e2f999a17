/*
 * Request "params" payload: event maps under "data", with common fields computed afresh at each
 * construction unless passed.
 */
package app.telemetry

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import telemetry.fields.CommonFields

data class Params(
    @Expose
    @SerializedName("common_fields")
    val commonFields: Map<String, Any?>? = CommonFields.collectFields(),

    @Expose
    @SerializedName("data")
    val data: List<Map<String, Any?>>
)
