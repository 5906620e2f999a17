package shared.sse

import bk.c_2

public class ResponseException(
    public val response: c_2? = null,
    override val cause: Throwable? = null,
    override val message: String? = null,
) : IllegalStateException()
