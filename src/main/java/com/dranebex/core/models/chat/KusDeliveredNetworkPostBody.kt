/*
 * Request body with one delivered flag defaulting to true; Moshi serializes it through an adapter
 * requested by the annotation.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class KusDeliveredNetworkPostBody(
    val delivered: Boolean = true
)
