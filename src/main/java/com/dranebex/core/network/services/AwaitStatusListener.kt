package com.dranebex.core.network.services

import com.dranebex.core.exception.KusAuthorizationException
import com.pubnub.api.Endpoint
import com.pubnub.api.enums.PNStatusCategory
import com.pubnub.api.models.consumer.PNStatus
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Bridges a PubNub async callback to a suspended coroutine: the continuation is resumed exactly
 * once, with the result or an exception.
 */
internal class AwaitStatusListener(
    private val cont: CancellableContinuation<Any?>,
    private val service: KusPubnubService,
    private val endpoint: Endpoint<*, *>
) : (Any?, PNStatus) -> Unit {
    override fun invoke(result: Any?, status: PNStatus) {
        if (status.error) {
            service.logError(status)
            // Access denial becomes an authorization exception, so callers can re-authenticate
            // rather than treat it as a generic failure.
            if(status.category == PNStatusCategory.PNAccessDeniedCategory) {
                cont.resumeWithException(KusAuthorizationException("Access denied to Pubnub. Call Auth endpoint"))
            } else { status.exception?.fillInStackTrace()?.let { cont.resumeWithException(it) }
            }
        }
        else {
            cont.resume(result)
        }
    }
}
