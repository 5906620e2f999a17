/*
 * Holds one event's fields, and toString renders them as Server-Sent Events text.
 */
package app.sse

data class ServerSentEvent(val data: String? = null, val event: String? = null, val id: String? = null,
		val retry: Long? = null, val comments: String? = null) {
	override fun toString() = data.format(event, id, retry, comments)
}
