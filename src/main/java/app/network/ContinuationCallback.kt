package app.network

import io.ktor.client.plugins.ConnectTimeoutException
import io.ktor.client.plugins.SocketTimeoutException
import io.ktor.client.request.HttpRequestData
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import okhttp3.Callback
import okhttp3.Response
import kotlinx.coroutines.CancellableContinuation

internal class ContinuationCallback : Callback {
    private val requestData: HttpRequestData 
    private val continuation: CancellableContinuation<Response>

    constructor(requestData: HttpRequestData, continuation: CancellableContinuation<in Response>) {
        this.requestData = requestData
        this.continuation = continuation as CancellableContinuation<Response>
    }

    override fun onFailure(call: okhttp3.Call, e: IOException) {
        // A cancelled continuation is never resumed, so a failure that arrives after cancellation
        // is dropped.
        if(continuation.isCancelled)
            return

        continuation.resumeWithException(mapException(requestData, e))
    }

    override fun onResponse(call: okhttp3.Call, response: Response) {
        // The response is delivered only when call.isCanceled() returns false; otherwise the
        // continuation is left untouched.
        if (!call.isCanceled()) {
            continuation.resume(response)
        }
    }
}

/**
 * A socket timeout becomes Ktor's connect or socket timeout exception for the request; any other
 * failure is passed on as it is.
 */
private fun mapException(requestData: HttpRequestData, e: IOException): Throwable = when {
    e is java.net.SocketTimeoutException && e.message?.contains("connect", ignoreCase = true) == true ->
        ConnectTimeoutException(requestData, e)
    e is java.net.SocketTimeoutException -> SocketTimeoutException(requestData, e)
    else -> e
}
