/*
 * Refreshes the tracking token by sending the current one in the x-dranebex-tracking-token header.
 */
package com.dranebex.core.network.api

import com.dranebex.core.models.KusTrackingToken
import retrofit2.http.GET
import retrofit2.http.Header

internal interface KusPublicTTApi {
    @GET(KusApiPaths.TRACKING_TOKEN_CURRENT)
    suspend fun refreshTrackingToken(@Header("x-dranebex-tracking-token") oldTT: String): KusTrackingToken
}
