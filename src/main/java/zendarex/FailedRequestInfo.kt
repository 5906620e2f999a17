/*
 * Records one failed request; ServiceData keeps these in its errors list.
 */
package zendarex

internal data class FailedRequestInfo(
    val timestamp: Long,
    val error: String?,
    val errorCode: Int?,
    val httpErrorCode: Int?
)
