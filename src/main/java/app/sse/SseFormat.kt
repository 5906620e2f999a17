/*
 * Serializes event fields as Server-Sent Events text. Each non-null field becomes CRLF-terminated
 * "name: line" entries, written in the order event, data, id, retry, comment.
 */
package app.sse

fun String?.format(event: String?, id: String?, retry: Long?, comment: String?): String {
	val message = StringBuilder()
	message.append(event, "event")
	message.append(this, "data")
	message.append(id, "id")
	message.append(retry, "retry")
	// The empty field name produces ": text" lines, which the SSE format treats as comments.
	message.append(comment, "")
	return message.toString()
}

// Writes one "field: line" entry for each line of the value.
private fun <T> StringBuilder.append(value: T?, field: String) {
	value?.toString()?.split(LINE_BREAK_REGEX)?.forEach { line ->
		append(field).append(":").append(' ').append(line).append("\r\n")
	}
}

private val LINE_BREAK_REGEX = Regex("\r\n|\r|\n")
