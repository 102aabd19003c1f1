/*
 * Models a file picked for sending, either an image with an optional bitmap or a document, and
 * converts it in two steps. asChatAttachment builds a KusChatAttachment from the file's metadata
 * and uri string. asNetworkModel then reads the bytes behind that link through KusFileUtil into a
 * KusUploadAttachment and returns null when no bytes come back.
 */
package com.dranebex.ui.model

import android.graphics.Bitmap
import android.net.Uri
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.ui.utils.helpers.KusFileUtil
import java.util.Calendar

internal sealed class KusThumbnailFile(val uri: Uri) {
    var fileName: String? = null
    var fileType: String? = null
    var fileSize: Long = 0L
    var displayFileSize: String? = null

    class Image(uri: Uri, val bitmap: Bitmap?) : KusThumbnailFile(uri) {
        /**
         * Falls back to the uri when no bitmap is held, so the thumbnail is either a Bitmap or a
         * Uri.
         */
        val thumbnail: Any get() = bitmap ?: uri
    }

    class Document(uri: Uri) : KusThumbnailFile(uri)
}

/**
 * Converts a [KusThumbnailFile] to a [KusChatAttachment]
 */
internal fun KusThumbnailFile.asChatAttachment() : KusChatAttachment {
    // Both timestamps use the same local clock reading, so createdAt equals updatedAt for an
    // unsent attachment.
    val timeInMillis = Calendar.getInstance().timeInMillis
    return KusChatAttachment(
        name = fileName ?: "",
        contentLength = fileSize,
        contentType = fileType ?: "",
        createdAt = timeInMillis,
        updatedAt = timeInMillis,
        link = uri.toString())
}

/**
 * Converts a [KusChatAttachment] to a [KusUploadAttachment]
 */
internal fun KusChatAttachment.asNetworkModel(): KusUploadAttachment? {
    val dataArray = KusFileUtil.getFileByteArray(contentType, Uri.parse(link), name)
    return dataArray?.let {
        // contentLength is taken from the bytes actually read, not from the attachment's stored
        // contentLength.
        KusUploadAttachment(name = this.name,
                contentType = this.contentType,
                contentLength = it.size,
                fileBytes = it,
                localFileUri = this.link)
    }
}
