// Stand-in for the IDE's protocol library: a call to the other side, answered by the handler that
// side has set.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import kotlin.coroutines.cancellation.CancellationException

class RdCall<TReq, TRes> {
    private var handler: ((TReq) -> TRes)? = null

    fun set(handler: (TReq) -> TRes) {
        this.handler = handler
    }

    suspend fun startSuspending(lifetime: Lifetime, request: TReq): TRes {
        if (!lifetime.isAlive) throw CancellationException("Lifetime is terminated")
        return checkNotNull(handler) { "No handler is set for the call" }(request)
    }

    suspend fun startSuspending(request: TReq): TRes = startSuspending(Lifetime.Eternal, request)
}
