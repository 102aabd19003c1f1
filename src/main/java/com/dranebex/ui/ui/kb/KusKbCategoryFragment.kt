/*
 * Base screen for a knowledge-base category. Subclasses supply the view model, which provides the
 * title, the items and the empty, loading and error flags. The fragment builds an adapter with
 * description, category and article rows and shows or removes views according to those flags. It
 * refetches from the no-network view's retry button, or when the connection returns while the
 * error state is showing. The binding exists only between onCreateView and onDestroyView.
 */
package com.dranebex.ui.ui.kb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentKbCategoryBinding
import com.dranebex.ui.ui.kb.itemview.KbArticleItemListener
import com.dranebex.ui.ui.kb.itemview.KbCategoryItemListener
import com.dranebex.ui.ui.kb.itemview.KusKbArticleItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryDescriptionItemView
import com.dranebex.ui.ui.kb.itemview.KusKbCategoryItemView
import com.dranebex.ui.ui.kb.subcategory.KusKbSubCategoryFragmentArgs
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

/**
 * A knowledge-base category screen: a tapped sub-category opens its own screen, a tapped article
 * the article screen.
 */
abstract class KusKbCategoryFragment : Fragment() {

    private var _binding: KusFragmentKbCategoryBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    internal abstract val viewModel: KusKbCategoryViewModel

    private val categoryListener = object : KbCategoryItemListener {
        // The sub-category screen receives the tapped category's id through its argument bundle.
        override fun onClick(category: KusKbCategory) = findNavController()
            .navigate(R.id.kusKbSubCategoryFragment, KusKbSubCategoryFragmentArgs(category.id).toBundle())
    }

    private val articleListener = object : KbArticleItemListener {
        // The article screen receives the id under the key "articleId".
        override fun onClick(article: KusKbArticle) = findNavController()
            .navigate(R.id.kusArticleFragment, bundleOf("articleId" to article.id))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = KusFragmentKbCategoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener {
            // When there is no back stack entry to return to, the toolbar's back button closes the
            // activity instead.
            if (!findNavController().navigateUp()) requireActivity().finish()
        }
        val adapter = KusAdapter.createInstance(
            KusKbCategoryDescriptionItemView(),
            KusKbCategoryItemView(categoryListener),
            KusKbArticleItemView(articleListener)
        )
        binding.rvKb.adapter = adapter
        binding.noNetworkView.retryConversation.setOnClickListener { viewModel.fetchCategory() }

        // A null title leaves the toolbar's current title unchanged.
        viewModel.title.observe(viewLifecycleOwner) { title -> title?.let { binding.toolbar.title = it } }
        viewModel.items.observe(viewLifecycleOwner) { adapter.submitList(it) }
        viewModel.emptyCategory.observe(viewLifecycleOwner) { binding.emptyView.showIf(it) }
        viewModel.loading.observe(viewLifecycleOwner) { binding.progress.showIf(it) }
        viewModel.networkError.observe(viewLifecycleOwner) { binding.noNetworkView.root.showIf(it) }
        // A refetch happens only if the error state is showing, so a connection returning during
        // normal use does not reload the list.
        viewModel.networkConnected.observe(viewLifecycleOwner) { connected ->
            if (connected && viewModel.networkError.value == true) viewModel.fetchCategory()
        }
    }

    private fun View.showIf(visible: Boolean) = if (visible) show() else remove()

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not hold on to a destroyed view hierarchy.
        _binding = null
    }
}
