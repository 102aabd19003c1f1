package com.dranebex.ui.model

import android.net.Uri
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.ui.utils.helpers.KusFileUtil
import java.util.Calendar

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
    // The file is read from the content URI held in link; if it cannot be read, the result is null
    // and the upload model is not built.
    val dataArray = KusFileUtil.getFileByteArray(contentType, Uri.parse(link), name)
    return dataArray?.let {
        KusUploadAttachment(name = this.name,
                contentType = this.contentType,
                contentLength = it.size,
                fileBytes = it,
                localFileUri = this.link)
    }
}
