/*
 * Models for the tracking token, the identified customer and the identify request. Properties that
 * have defaults may be absent from the JSON. token and the three KusDate timestamps have no
 * default, so a payload without them fails to parse.
 */
package com.dranebex.core.models

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusTrackingToken(
    var id: String? = null,
    var rawJson: Any? = null,
    var customerId: String? = null,
    val trackingId: String? = null,
    val token: String,
    val verified: Boolean = false,
    val isSharedPref: Boolean = false
)

@JsonClass(generateAdapter = true)
data class KusIdentifiedCustomer(
    var id: String? = null,
    var rawJson: Any? = null,
    var customerId: String? = null,
    val trackingId: String? = null,
    val email: String? = null,
    val externalId: String? = null,
    val verified: Boolean = false,
    @KusDate val verifiedAt: Long,
    @KusDate val createdAt: Long,
    @KusDate val updatedAt: Long
)

/**
 * Request body carrying the external token used to identify the customer.
 */
@JsonClass(generateAdapter = true)
data class KusIdentityPostBody(val externalToken: String)
