/*
 * Turns one category load into the state a category screen renders. A subclass supplies
 * loadCategory and fetchCategory runs it. Every LiveData here except networkConnected is derived
 * from the single result held in category, and networkConnected follows the monitor.
 */
package com.dranebex.ui.ui.kb

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryDescription
import com.dranebex.ui.utils.KusNetworkMonitor
import com.dranebex.ui.utils.KusNetworkState
import kotlinx.coroutines.launch

/**
 * One category's screen: its description, sub-categories and articles as list items.
 */
internal abstract class KusKbCategoryViewModel(networkMonitor: KusNetworkMonitor) : ViewModel() {

    private val category = MutableLiveData<KusResult<KusKbCategory>>()

    val title: LiveData<String?> = category.map { it.dataOrNull?.title }

    val items: LiveData<List<Any>> = category.map { result ->
        val data = result.dataOrNull ?: return@map emptyList<Any>()
        // Rows come in this order: the description, then sub-categories, then articles, and a
        // blank description adds no row. Example: description "About orders", one sub-category and
        // two articles give four items.
        listOfNotNull(data.description?.takeIf { it.isNotBlank() }?.let(::KusKbCategoryDescription)) +
            data.subcategories.orEmpty() + data.articles.orEmpty()
    }

    val emptyCategory: LiveData<Boolean> = category.map {
        // Loading and Error both give false, and a category with only a description still counts
        // as empty.
        it is KusResult.Success && it.data.subcategories.isNullOrEmpty() && it.data.articles.isNullOrEmpty()
    }

    val networkError: LiveData<Boolean> = category.map { it is KusResult.Error }

    val loading: LiveData<Boolean> = category.map { it is KusResult.Loading }

    val networkConnected: LiveData<Boolean> =
        networkMonitor.observeNetworkState().map { it is KusNetworkState.Connected }

    protected abstract suspend fun loadCategory(): KusResult<KusKbCategory>

    fun fetchCategory() {
        // Loading is set before the launch so observers see it at once; the coroutine then
        // replaces it with whatever loadCategory returns, success or error.
        category.value = KusResult.Loading
        viewModelScope.launch { category.value = loadCategory() }
    }
}
