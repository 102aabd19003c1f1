/*
 * Shows one knowledge-base article. The view model is built lazily from the "articleId" argument,
 * the knowledge-base provider and the configured knowledge-base id, and the article it exposes
 * fills the title, the update date and the HTML body.
 */
package com.dranebex.ui.ui.kb.articles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.dranebex.ui.Dranebex
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusFragmentKbArticleBinding
import java.text.DateFormat
import java.util.Date

class KusArticleFragment : Fragment() {

    private var _binding: KusFragmentKbArticleBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    private val binding get() = _binding!!

    private val viewModel: KusArticleViewModel by viewModels {
        // A missing "articleId" argument is passed on as an empty string rather than failing here.
        KusArticleViewModelFactory(
            requireArguments().getString("articleId").orEmpty(),
            KusUiServiceLocator.kbProvider(),
            Dranebex.dranebexOptions?.knowledgeBaseId
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = KusFragmentKbArticleBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.toolbar.setNavigationOnClickListener {
            // When there is no earlier destination to go back to, the whole activity is closed
            // instead.
            if (!findNavController().navigateUp()) requireActivity().finish()
        }
        viewModel.article.observe(viewLifecycleOwner) { article ->
            binding.tvTitle.text = article.title
            // Null when the article has no update time, which leaves the date view empty.
            binding.tvDate.text = article.updatedAt?.let {
                getString(R.string.kus_kb_updated, DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(it)))
            }
            // trim removes the whitespace that block tags leave at either end of the converted
            // text.
            binding.tvBody.text = HtmlCompat.fromHtml(article.htmlBody.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT).trim()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
