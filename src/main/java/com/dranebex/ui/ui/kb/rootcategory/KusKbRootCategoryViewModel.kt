/*
 * Loads the top-level knowledge-base category in the device's current locale. The load starts as
 * soon as the view model is created.
 */
package com.dranebex.ui.ui.kb.rootcategory

import com.dranebex.core.models.KusResult
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.providers.KusKbProvider
import com.dranebex.ui.ui.kb.KusKbCategoryViewModel
import com.dranebex.ui.utils.KusNetworkMonitor
import java.util.Locale

internal class KusKbRootCategoryViewModel(
    private val kbProvider: KusKbProvider,
    chatProvider: KusChatProvider,
    networkMonitor: KusNetworkMonitor
) : KusKbCategoryViewModel(networkMonitor) {

    init {
        // This runs after the base constructor, so the category LiveData already exists when
        // fetchCategory writes to it.
        fetchCategory()
    }

    override suspend fun loadCategory(): KusResult<KusKbCategory> = kbProvider.fetchRootCategory(Locale.getDefault())
}
