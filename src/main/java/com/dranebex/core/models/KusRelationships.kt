/*
 * JSON:API relationship shapes: a relationship has optional links and data made of a type and id
 * pairs, either one or a list. Every relationship in KusRelationships is nullable, so keys missing
 * from the JSON read as null.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusRelationshipData(
    val type: String,
    val id: String
)

/**
 * data is non-null with no default, so a to-one relationship sent with "data": null fails to
 * parse.
 */
@JsonClass(generateAdapter = true)
data class KusObjectRelationship(
    val links: KusLinks?,
    val data: KusRelationshipData
)

/**
 * A to-many relationship needs a data array, even an empty one; a missing or null array fails to
 * parse.
 */
@JsonClass(generateAdapter = true)
data class KusListRelationship(
    val links: KusLinks?,
    val data: List<KusRelationshipData>
)

@JsonClass(generateAdapter = true)
data class KusRelationships(
    val org: KusObjectRelationship?,
    val customer: KusObjectRelationship?,
    val sentBy: KusObjectRelationship?,
    val attachments: KusListRelationship?,
    val session: KusObjectRelationship?,
    val template: KusObjectRelationship?,
    val dialog: KusObjectRelationship?,
    val node: KusObjectRelationship?,
    val source: KusObjectRelationship?,
    val target: KusObjectRelationship?,
    val kb: KusObjectRelationship?,
    val conversation: KusObjectRelationship?,
    val mergedTo: KusObjectRelationship?,
    val brand: KusObjectRelationship?
)
