/*
 * Builds the image viewer's pages from the conversation's messages and tracks which page is shown.
 * imageList observes the message repository. currentPosition finds the tapped image in that list
 * to choose the first page. headerText combines the list with the position reported through
 * onPageSelected. The factory passes the ids and the repository through, and KusLargeImageItemView
 * renders each page.
 */
package com.dranebex.ui.ui.imageviewer

import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.model.KusSplitChatMessage
import com.dranebex.ui.model.KusUiChatMessageType
import com.dranebex.ui.repository.KusUiChatMessageRepository
import com.dranebex.ui.utils.extensions.combine

internal data class KusLargeImage(val url: String?)

/**
 * Every image of the conversation, image links and image attachments alike, in message order.
 */
internal class KusLargeImageViewerViewModel(
    conversationId: String,
    currentImageUrl: String,
    kusUiChatMessageRepository: KusUiChatMessageRepository
) : ViewModel() {

    val imageList: LiveData<List<KusLargeImage>> = liveData {
        // Only KusSplitChatMessage items are considered, using the same image rule as the chat
        // rows. When no image is found, for example while no data has arrived yet, a single page
        // with the tapped URL is shown so the viewer is never empty.
        emitSource(kusUiChatMessageRepository.observeChatMessages(conversationId).map { result ->
            result.dataOrNull.orEmpty().filterIsInstance<KusSplitChatMessage>().mapNotNull {
                when {
                    it.type == KusUiChatMessageType.IMAGE_LINK -> it.body
                    it.attachment?.contentType?.startsWith("image") == true -> it.attachment.link
                    else -> null
                }
            }.map { KusLargeImage(it) }.ifEmpty { listOf(KusLargeImage(currentImageUrl)) }
        })
    }

    val currentPosition: LiveData<Int> =
        imageList.map { list -> list.indexOfFirst { it.url == currentImageUrl }.coerceAtLeast(0) }

    private val selectedPosition = MutableLiveData<Int>()

    /**
     * The position is zero-based, so the third of five images reads "3 / 5".
     */
    val headerText: LiveData<String> = imageList.combine(selectedPosition) { list, position ->
        "${position + 1} / ${list.size}"
    }

    fun onPageSelected(position: Int) {
        selectedPosition.value = position
    }
}

internal class KusLargeImageViewerViewModelFactory(
    private val conversationId: String,
    private val currentImageUrl: String,
    private val kusUiChatMessageRepository: KusUiChatMessageRepository
) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T =
        KusLargeImageViewerViewModel(conversationId, currentImageUrl, kusUiChatMessageRepository) as T
}

internal class KusLargeImageItemView :
    KusItemView<KusLargeImage, KusLargeImageItemViewHolder>(KusLargeImage::class.java) {
    override val feedItemType = R.layout.kus_item_image_view
    override fun createViewHolder(parent: ViewGroup) = KusLargeImageItemViewHolder.from(parent)
    override fun bindViewHolder(model: KusLargeImage, viewHolder: KusLargeImageItemViewHolder) = viewHolder.bind(model)
}
