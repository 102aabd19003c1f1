/*
 * Asks the chat provider whether chat is available once the view exists, then shows either a
 * disabled panel or a no-network panel with a retry button. The binding is valid only between
 * onCreateView and onDestroyView, and retry starts the provider's init and recreates the hosting
 * activity.
 */
package com.dranebex.ui.ui.kusdisabled

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusResult
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusFragmentDisabledBinding
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class KusDisabledFragment : Fragment() {

    private var _binding: KusFragmentDisabledBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    private val chatProvider = DranebexCore.instance.kusChatProvider()

    private fun retryClicked() {
        // GlobalScope keeps init running after recreate() destroys this fragment; recreate is
        // called at once, without waiting for init to finish.
        GlobalScope.launch {
            chatProvider.init()
        }
        requireActivity().recreate()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both branches finish the activity, so any menu item closes it; returning true marks the
        // click as handled.
        binding.toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.close_chat) {
                requireActivity().finish()
            } else {
                requireActivity().finish()
            }
            return@setOnMenuItemClickListener true
        }
        // This scope is cancelled with the view, so the binding is not touched after
        // onDestroyView.
        viewLifecycleOwner.lifecycleScope.launch {
            // Only KUS_DISABLED and Error change the panels; any other availability value and
            // Loading leave them as inflated.
            when (val result = chatProvider.isChatAvailable()) {
                is KusResult.Success -> when {
                    result.data == KusChatAvailability.KUS_DISABLED -> {
                        binding.noNetworkView.root.remove()
                        binding.chatDisabled.root.show()
                    }
                }
                is KusResult.Error -> {
                    binding.noNetworkView.root.show()
                    binding.chatDisabled.root.remove()
                    binding.noNetworkView.retryConversation.setOnClickListener {
                        retryClicked()
                    }
                }
                KusResult.Loading -> {}
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        _binding = KusFragmentDisabledBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the destroyed view hierarchy.
        _binding = null
    }
}
