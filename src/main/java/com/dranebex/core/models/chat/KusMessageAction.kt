package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass
import java.io.Serializable

/**
 * A reply option: [displayText] is shown and sent as the message body, [value] as its payload.
 */
@JsonClass(generateAdapter = true)
data class KusMessageAction(
    val displayText: String,
    val value: String,
    val valueType: String = "string"
)

/**
 * An option of a list template, shown as a row with title, details and image.
 */
@JsonClass(generateAdapter = true)
data class KusKObjectAction(
    val titleText: String,
    val detailsText: String?,
    val imageUrl: String?,
    val value: String,
    val valueType: String = "string"
)

/**
 * The option tree of a multi-level list template.
 */
@JsonClass(generateAdapter = true)
data class KusMLLTree(val tree: KusMLLChild)

/**
 * Serializable along with its children, since they are of the same type.
 */
@JsonClass(generateAdapter = true)
data class KusMLLChild(
    val id: String = "",
    val displayName: String = "",
    val children: List<KusMLLChild>?
) : Serializable

/**
 * The leaf chosen in a multi-level list, with the path of display names leading to it.
 */
@JsonClass(generateAdapter = true)
data class KusMllSelection(
    val fullPath: String = "",
    val displayName: String = ""
) : Serializable
