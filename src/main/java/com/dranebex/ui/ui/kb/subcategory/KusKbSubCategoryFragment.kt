/*
 * Sub-category screen. Its view model is built on first access from the category id in the
 * navigation arguments and the shared providers.
 */
package com.dranebex.ui.ui.kb.subcategory

import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.ui.kb.KusKbCategoryFragment

class KusKbSubCategoryFragment : KusKbCategoryFragment() {

    /**
     * Read lazily from the fragment arguments, so it can be used only once the fragment has been
     * given them.
     */
    private val safeArgs: KusKbSubCategoryFragmentArgs by navArgs()

    override val viewModel: KusKbSubCategoryViewModel by viewModels {
        KusKbSubCategoryViewModelFactory(
            safeArgs.categoryId,
            KusUiServiceLocator.kbProvider(),
            KusUiServiceLocator.chatProvider(),
            KusUiServiceLocator.provideNetworkLiveData(requireContext())
        )
    }
}
