/*
 * Posts a KusPubNubAuthBody to the realtime auth path and ignores the response body.
 */
package com.dranebex.core.network.api

import retrofit2.http.Body
import retrofit2.http.POST

internal interface KusPubnubDranebexApi {
    @POST(KusApiPaths.PUBNUB_AUTH)
    suspend fun postPubnubAuth(@Body body: KusPubNubAuthBody)
}
