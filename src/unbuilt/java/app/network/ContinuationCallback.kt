package app.network

import ak.e_2
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import pp.f_2
import pp.h0_2
import qo.l_2

internal class ContinuationCallback : f_2 {
    private val requestData: e_2 
    private val continuation: l_2<h0_2>

    constructor(requestData: e_2, continuation: l_2<in h0_2>) {
        this.requestData = requestData
        this.continuation = continuation as l_2<h0_2>
    }

    override fun b(call: pp.e_2, e: IOException) {
        // A cancelled continuation is never resumed, so a failure that arrives after cancellation
        // is dropped.
        if(continuation.isCancelled)
            return

        continuation.resumeWithException(mapException(requestData, e))
    }

    override fun c(call: pp.e_2, response: h0_2) {
        // The response is delivered only when call.i() returns false; otherwise the continuation
        // is left untouched.
        if (!call.i()) {
            continuation.resume(response)
        }
    }
}
