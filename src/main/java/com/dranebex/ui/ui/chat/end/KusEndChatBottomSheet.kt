/*
 * Shows a bottom sheet that asks the user to confirm ending a conversation. onCreateView reads the
 * conversation id from the navigation arguments, builds the view model through its factory and
 * inflates the binding. onViewCreated then wires the buttons and observes the chat-ended event, so
 * it relies on binding and viewModel already being set. Tapping cancel, or a true chat-ended
 * event, closes the sheet by navigating up.
 */
package com.dranebex.ui.ui.chat.end

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dranebex.core.DranebexCore
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusBottomsheetEndChatBinding
import com.dranebex.ui.model.KusEventObserver

internal class KusEndChatBottomSheet : BottomSheetDialogFragment() {

    private val safeArgs: KusEndChatBottomSheetArgs by navArgs()
    private lateinit var viewModelFactory: KusEndChatViewModelFactory
    private lateinit var viewModel: KusEndChatViewModel
    private lateinit var binding: KusBottomsheetEndChatBinding

    override fun getTheme() = R.style.KusAppTheme_BottomSheetDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val conversationId = safeArgs.conversationId
        val chatProvider = DranebexCore.instance.kusChatProvider()
        viewModelFactory = KusEndChatViewModelFactory(conversationId, chatProvider)
        // ViewModelProvider scoped to this fragment returns the existing KusEndChatViewModel if
        // one is already stored. The factory is only used when none exists, for example not after
        // a configuration change.
        viewModel =
            ViewModelProvider(this, viewModelFactory).get(KusEndChatViewModel::class.java)

        binding = KusBottomsheetEndChatBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.endChat.setOnClickListener {
            viewModel.endChat()
        }

        binding.cancel.setOnClickListener { closeBottomSheet() }

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed. A false
        // value leaves the sheet open.
        viewModel.chatEndedEvent.observe(viewLifecycleOwner, KusEventObserver {
            if (it) {
                closeBottomSheet()
            }
        })
    }

    private fun closeBottomSheet() {
        findNavController().navigateUp()
    }
}
