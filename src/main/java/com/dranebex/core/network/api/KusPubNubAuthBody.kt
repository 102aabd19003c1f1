/*
 * Request body with one flag that defaults to true when omitted.
 */
package com.dranebex.core.network.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusPubNubAuthBody(
    val authOrgKeysets: Boolean = true
)
