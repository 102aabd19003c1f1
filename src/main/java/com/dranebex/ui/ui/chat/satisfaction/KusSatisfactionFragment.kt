/*
 * Shows the satisfaction follow-up question and submits a free-text answer. The navigation
 * arguments are read from a Bundle through KusSatisfactionFragmentArgs. The fragment passes those
 * ids, plus the chat provider from the service locator, into the factory that builds
 * KusSatisfactionChatViewModel. Submit disables its button until feedbackSubmittedEvent arrives.
 * On success the fragment shows a thank-you toast and navigates up; any other result shows an
 * offline toast and re-enables the button so the user can try again.
 */
package com.dranebex.ui.ui.chat.satisfaction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavArgs
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.dranebex.core.models.KusResult
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusFragmentSatisfactionBinding
import com.dranebex.ui.model.KusEventObserver

internal data class KusSatisfactionFragmentArgs(
    val satisfactionId: String,
    val questionId: String,
    val conversationId: String,
    val prompt: String? = null
) : NavArgs {

    /**
     * These keys must match the ones fromBundle reads.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putString("satisfactionId", satisfactionId)
        putString("questionId", questionId)
        putString("conversationId", conversationId)
        putString("prompt", prompt)
    }

    companion object {
        /**
         * getString returns null both for a missing key and for a stored null, so either case
         * throws IllegalArgumentException.
         */
        private fun Bundle.required(key: String): String = getString(key)
            ?: throw IllegalArgumentException("Required argument \"$key\" is missing and does not have an android:defaultValue")

        @JvmStatic
        fun fromBundle(bundle: Bundle): KusSatisfactionFragmentArgs {
            bundle.classLoader = KusSatisfactionFragmentArgs::class.java.classLoader
            return KusSatisfactionFragmentArgs(
                bundle.required("satisfactionId"),
                bundle.required("questionId"),
                bundle.required("conversationId"),
                bundle.getString("prompt")
            )
        }
    }
}

internal class KusSatisfactionChatViewModelFactory(
    private val satisfactionId: String,
    private val questionId: String,
    private val conversationId: String,
    private val chatProvider: KusChatProvider
) : ViewModelProvider.NewInstanceFactory() {
    /**
     * modelClass is ignored and the satisfaction view model is always returned. Because the cast
     * is unchecked, asking for another class fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T =
        KusSatisfactionChatViewModel(satisfactionId, questionId, conversationId, chatProvider) as T
}

/**
 * The satisfaction form's follow-up question, answered in free text.
 */
internal class KusSatisfactionFragment : Fragment() {

    private val safeArgs: KusSatisfactionFragmentArgs by navArgs()

    /**
     * The factory runs on the first access to viewModel, which happens in onCreateView, once the
     * navigation arguments are available.
     */
    private val viewModel: KusSatisfactionChatViewModel by viewModels {
        KusSatisfactionChatViewModelFactory(
            safeArgs.satisfactionId,
            safeArgs.questionId,
            safeArgs.conversationId,
            KusUiServiceLocator.chatProvider()
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = KusFragmentSatisfactionBinding.inflate(inflater, container, false)
        // A null prompt leaves the question text empty.
        binding.tvQuestion.text = safeArgs.prompt
        binding.btnSubmit.setOnClickListener {
            // Disabling the button stops repeated taps from sending duplicate submissions while
            // the first one is still pending.
            binding.btnSubmit.isEnabled = false
            viewModel.submitFeedback(binding.etFeedback.text.toString())
        }
        binding.close.setOnClickListener { findNavController().navigateUp() }
        viewModel.feedbackSubmittedEvent.observe(viewLifecycleOwner, KusEventObserver { result ->
            binding.btnSubmit.isEnabled = true
            // Any result other than Success is treated as a failure to reach the service.
            if (result is KusResult.Success) {
                Toast.makeText(requireContext(), R.string.kus_satisfaction_thanks, Toast.LENGTH_SHORT).show()
                findNavController().navigateUp()
            } else {
                Toast.makeText(requireContext(), R.string.kus_offline_try_again, Toast.LENGTH_SHORT).show()
            }
        })
        return binding.root
    }
}
