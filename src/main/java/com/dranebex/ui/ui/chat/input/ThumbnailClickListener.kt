/*
 * Lets thumbnail rows ask the input view to remove an attachment.
 */
package com.dranebex.ui.ui.chat.input

import com.dranebex.ui.model.KusThumbnailFile

internal interface ThumbnailClickListener {
    fun removeClicked(thumbnailFile: KusThumbnailFile)
}
