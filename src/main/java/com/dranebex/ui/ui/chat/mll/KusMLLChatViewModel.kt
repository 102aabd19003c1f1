/*
 * Drives a multi-level list picker as a stack of visited children held in path. The title, the
 * back-button visibility and the shown children are all derived from that stack. addChild pushes a
 * child that has children of its own; for a leaf, it emits a selection instead. removeChild pops
 * one level. The factory supplies the starting child.
 */
package com.dranebex.ui.ui.chat.mll

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMllSelection
import com.dranebex.ui.model.KusEvent

/**
 * Walks down the multi-level list from the given child; a child without children is the choice.
 */
internal class KusMLLChatViewModel(mllChild: KusMLLChild) : ViewModel() {

    /**
     * The stack is never empty: it starts with the root, and removeChild never pops the last
     * entry, so last() in the maps below always has an element.
     */
    private val path = MutableLiveData(listOf(mllChild))

    val title: LiveData<String?> = path.map { it.last().displayName }
    val showBackButton: LiveData<Boolean> = path.map { it.size > 1 }
    val children: LiveData<List<KusMLLChild>?> = path.map { it.last().children }

    private val _mllSubmitEvent = MutableLiveData<KusEvent<KusMllSelection>>()
    val mllSubmitEvent: LiveData<KusEvent<KusMllSelection>> = _mllSubmitEvent

    fun addChild(data: KusMLLChild) {
        val current = path.value.orEmpty()
        if (data.children.isNullOrEmpty()) {
            // Blank ids are skipped and the rest are joined with "/". For example, root "" then
            // "a" then leaf "b" gives "a/b". The leaf itself is never pushed onto path.
            val fullPath = (current + data).map { it.id }.filter { it.isNotBlank() }.joinToString("/")
            _mllSubmitEvent.value = KusEvent(KusMllSelection(fullPath, data.displayName))
        } else {
            path.value = current + data
        }
    }

    fun removeChild() {
        // A pop happens only while more than one level exists; at the root this does nothing.
        path.value?.takeIf { it.size > 1 }?.let { path.value = it.dropLast(1) }
    }
}

internal class KusMLLChatViewModelFactory(private val mllChild: KusMLLChild) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T = KusMLLChatViewModel(mllChild) as T
}
