/*
 * Models for chat attachments: an uploaded file's metadata, a local file waiting to upload, and
 * the body that creates the attachment. The meta types hold the upload URL and the string fields
 * that go with it.
 */
package com.dranebex.core.models.chat

import com.dranebex.core.adapters.moshi.KusDate
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusChatAttachment(
    var id: String = "",
    var rawJson: String? = null,
    val name: String,
    @KusDate val createdAt: Long,
    @KusDate val updatedAt: Long,
    val contentType: String,
    val contentLength: Long,
    @Transient var link: String = ""
)

/**
 * Kotlin data classes compare arrays by identity, so two instances with equal fileBytes contents
 * are not equal unless they share the same array.
 */
@JsonClass(generateAdapter = true)
data class KusUploadAttachment(
    val name: String,
    val contentType: String,
    val contentLength: Int,
    val fileBytes: ByteArray,
    val localFileUri: String?
)

@JsonClass(generateAdapter = true)
data class KusChatAttachmentNetworkPostBody(
    val name: String,
    val contentLength: Int,
    val contentType: String
)

/**
 * Where and how to upload the bytes of an attachment just created.
 */
@JsonClass(generateAdapter = true)
data class KusChatAttachmentMeta(val meta: KusChatAttachmentMetaFields)

@JsonClass(generateAdapter = true)
data class KusChatAttachmentMetaFields(
    val provider: String,
    val upload: KusChatAttachmentMetaUploadFields
)

@JsonClass(generateAdapter = true)
data class KusChatAttachmentMetaUploadFields(
    val url: String,
    val fields: Map<String, String>
)
