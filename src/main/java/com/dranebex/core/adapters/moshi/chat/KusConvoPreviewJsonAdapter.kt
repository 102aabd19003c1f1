package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.adapters.moshi.KusConvoPreview
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.TextPreview
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * This class implements the [FromJson] methods and [ToJson] methods for the KusConvoPreview
 * annotated [KusConversationPreview] that helps Moshi construct our
 * [KusConversationPreview] object during JSON parsing.
 *
 */
class KusConvoPreviewJsonAdapter {

    /**
     * Any preview string is wrapped as a TextPreview; no other preview kind is produced here.
     */
    @FromJson
    @KusConvoPreview
    fun fromJson(preview: String): KusConversationPreview {
        return TextPreview(preview)
    }

    @ToJson
    fun toJson(@KusConvoPreview preview: KusConversationPreview): String {
        // Writing relies on the preview's toString giving back the text.
        return preview.toString()
    }

}
