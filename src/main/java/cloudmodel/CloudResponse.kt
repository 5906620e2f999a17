package cloudmodel

/**
 * The error part of a cloud reply: a JSON-RPC style code and message, and the raw "data" text.
 */
data class CloudError(val code: Int, val message: String? = null, val data: String? = null)

/**
 * One reply of the cloud: the body text (the JSON-RPC result, or the whole reply when it has
 * none) or the error, the HTTP status (or a negative local code) and the raw reply text.
 */
class CloudResponse(var body: String? = null, var error: CloudError? = null) {
    var statusCode: Int = 0
    var rawResponse: String? = null

    override fun toString(): String = "CloudResponse(statusCode=$statusCode, body=$body, error=$error)"
}
