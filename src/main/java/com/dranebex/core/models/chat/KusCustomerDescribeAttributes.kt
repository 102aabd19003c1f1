/*
 * Models the customer describe request: optional lists of emails, phones and social accounts, plus
 * a map of custom values. Every field defaults to null, so a caller sets only the parts it
 * changes.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusCustomerDescribeAttributes(
    val emails: List<KusEmail>? = null,
    val phones: List<KusPhone>? = null,
    val socials: List<KusSocial>? = null,
    val custom: Map<String, Any>? = null
)

@JsonClass(generateAdapter = true)
data class KusEmail(val email: String)

@JsonClass(generateAdapter = true)
data class KusPhone(val phone: String)

@JsonClass(generateAdapter = true)
data class KusSocial(
    val username: String,
    val type: KusSocialType
)

@JsonClass(generateAdapter = false)
enum class KusSocialType {
    @Json(name = "twitter") TWITTER,
    @Json(name = "facebook") FACEBOOK,
    @Json(name = "instagram") INSTAGRAM,
    @Json(name = "linkedin") LINKEDIN
}
