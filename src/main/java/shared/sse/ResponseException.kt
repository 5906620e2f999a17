/*
 * Holds an optional HTTP response, cause and message in an IllegalStateException; each defaults to
 * null.
 */
package shared.sse

import io.ktor.client.statement.HttpResponse

public class ResponseException(
    public val response: HttpResponse? = null,
    override val cause: Throwable? = null,
    override val message: String? = null,
) : IllegalStateException()
