package com.dranebex.core.models

import com.squareup.moshi.JsonClass

/**
 * A JSON:API document holding one resource, with the resources it includes.
 */
@JsonClass(generateAdapter = true)
data class KusObjectBaseModel(
    val data: KusModel?,
    val included: List<KusModel>? = null
)

/**
 * A JSON:API document holding a list of resources, with the resources it includes.
 */
@JsonClass(generateAdapter = true)
data class KusArrayBaseModel(
    val data: List<KusModel>?,
    val included: List<KusModel>?
)

/**
 * One JSON:API resource; attributes stay a raw JSON value until the model adapter reads them.
 */
@JsonClass(generateAdapter = true)
data class KusModel(
    val type: KusModelType,
    val id: String,
    val attributes: Any,
    val relationships: KusRelationships?,
    val links: KusLinks?
)

/**
 * Used on both resources and relationships. Either link may be absent.
 */
@JsonClass(generateAdapter = true)
data class KusLinks(
    val self: String?,
    val related: String?
)
