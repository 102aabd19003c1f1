/*
 * Shows a bottom sheet dialog that lets the user step through a list of KusMLLChild entries and
 * hand a selection back to the previous screen. The navigation argument seeds a fragment-scoped
 * view model, and the view model's title, back-button and children LiveData drive the header and
 * the list. Item clicks call addChild and the back button calls removeChild. Closing, or a submit
 * event from the view model, pops this sheet off the back stack. onCreateView must run before
 * onViewCreated, because both the view model and the binding are lateinit and are first set there.
 */
package com.dranebex.ui.ui.chat.mll

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMllSelection
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusBottomsheetMllBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.ui.chat.itemview.KusMLLItemView
import com.dranebex.ui.ui.chat.itemview.MLLClickListener
import com.dranebex.ui.utils.extensions.hide
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.show

/**
 * Key under which the chosen KusMllSelection is stored in the previous back stack entry's saved
 * state, so the receiving screen must read this same key.
 */
internal const val MLL_SELECTION = "mllSelection"

/**
 * MLL bottom sheet. This is a dialog.
 */
class KusMLLBottomSheet : BottomSheetDialogFragment() {

    private lateinit var viewModel: KusMLLChatViewModel
    private lateinit var viewModelFactory: KusMLLChatViewModelFactory
    private lateinit var binding: KusBottomsheetMllBinding
    private lateinit var adapter: KusAdapter
    private val safeArgs: KusMLLBottomSheetArgs by navArgs()

    /**
     * Forwards every item click to the view model; whatever the list shows next arrives through
     * the observers registered in onViewCreated.
     */
    private val mllClickListener = object : MLLClickListener {
        override fun mllClicked(data: KusMLLChild) {
            viewModel.addChild(data)
        }
    }

    override fun getTheme(): Int = R.style.KusAppTheme_BottomSheetDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val mllChild = safeArgs.mllChild
        viewModelFactory = KusMLLChatViewModelFactory(mllChild)
        // The provider is scoped to this fragment, so the factory and its child are only used when
        // no view model exists yet; on re-creation the existing instance is returned.
        viewModel = ViewModelProvider(this, viewModelFactory).get(KusMLLChatViewModel::class.java)

        binding = KusBottomsheetMllBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the children observer is registered, since that observer uses the
        // lateinit adapter.
        setupAdapter()

        binding.apply {
            back.setOnClickListener { viewModel.removeChild() }
            close.setOnClickListener { closeBottomSheet(root, null) }
        }
        viewModel.title.observe(viewLifecycleOwner) {
            binding.title.text = it
        }
        viewModel.showBackButton.observe(viewLifecycleOwner) { shouldShow ->
            if (shouldShow) {
                binding.back.show()
            } else {
                binding.back.hide()
            }
        }
        viewModel.children.observe(viewLifecycleOwner) { children ->
            if (children.isNullOrEmpty().not()) {
                adapter.submitList(children)
            }
        }
        // A submit event closes the sheet and passes its selection back, unlike the close button,
        // which passes null.
        viewModel.mllSubmitEvent.observe(viewLifecycleOwner, KusEventObserver {
            closeBottomSheet(binding.root, it)
        })
    }

    private fun setupAdapter() {
        adapter = KusAdapter.createInstance(KusMLLItemView(mllClickListener))
        binding.rvMll.let {
            it.adapter = adapter
            it.addItemDecoration(
                DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL
                )
            )
        }
    }

    /**
     * close dialog
     */
    private fun closeBottomSheet(view: View, kusMLLSelection: KusMllSelection?) {
        view.hideKeyboard()
        // The selection is written to the previous entry before popping so that screen can read it
        // on return; with null nothing is written.
        findNavController().run {
            kusMLLSelection?.let {
                previousBackStackEntry?.savedStateHandle?.set(MLL_SELECTION, it)
            }
            popBackStack()
        }
    }
}
