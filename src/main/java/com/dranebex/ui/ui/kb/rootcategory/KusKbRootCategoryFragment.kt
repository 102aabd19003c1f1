/*
 * Root category screen. Its view model is created on first access from the knowledge-base
 * provider, the chat provider and the network state source.
 */
package com.dranebex.ui.ui.kb.rootcategory

import androidx.fragment.app.viewModels
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.ui.kb.KusKbCategoryFragment

class KusKbRootCategoryFragment : KusKbCategoryFragment() {

    override val viewModel: KusKbRootCategoryViewModel by viewModels {
        KusKbViewModelFactory(
            KusUiServiceLocator.kbProvider(),
            KusUiServiceLocator.chatProvider(),
            KusUiServiceLocator.provideNetworkLiveData(requireContext())
        )
    }
}
