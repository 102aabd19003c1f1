/*
 * Shows the user's list of chat conversations and opens a chosen one through the navigation graph.
 * The fragment owns no data of its own: it registers LiveData observers in onViewCreated that copy
 * view-model state into the views, and wires clicks and swipe-to-refresh back to the view model.
 * onResume hands any notification extras from the host activity's intent to the view model, which
 * answers through openConversationWithId. That observer is registered in onViewCreated, which runs
 * before onResume, and it then navigates with the default message from the nav args. The binding
 * exists only between onCreateView and onDestroyView.
 */
package com.dranebex.ui.ui.conversation

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navOptions
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentConversationBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.helpers.KusNotificationService

class KusConversationFragment : Fragment() {

    private var _binding: KusFragmentConversationBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so only use it while the view
     * exists.
     */
    private val binding get() = _binding!!

    private val safeArgs: KusConversationFragmentArgs by navArgs()

    /**
     * The factory lambda runs lazily on first access and calls requireContext, so the view model
     * must first be touched while the fragment is attached.
     */
    private val viewModel: KusConversationViewModel by viewModels {
        KusConversationViewModelFactory(
            chatProvider = KusUiServiceLocator.chatProvider(),
            conversationRepository = KusUiServiceLocator.provideConversationRepository(),
            networkMonitor = KusUiServiceLocator.provideNetworkLiveData(context = requireContext())
        )
    }

    /**
     * Both arguments are passed through to the destination unchanged. The new-conversation buttons
     * call this with none, and list taps and view-model events supply an id.
     */
    private fun openChat(conversationId: String? = null, defaultMessage: String? = null) {
        try {
            val action = KusConversationFragmentDirections.actionOpenConversation(
                conversationId = conversationId,
                openNewConversationWithDefaultMessage = defaultMessage,
            )
            // launchSingleTop keeps repeated taps from stacking copies of the destination when it
            // is already on top. A navigate failure is logged instead of crashing the screen.
            findNavController().navigate(
                action,
                navOptions { launchSingleTop = true },
            )
        } catch (e: Exception) {
            KusLog.kusLogError(
                message = "Error while navigating to conversation",
                throwable = e,
                dispatchKey = true,
            )
        }
    }

    private fun setupAppBar() {
        // The close button and toolbar views are nullable bindings because not every layout
        // variant has them. Finishing the activity closes the whole chat screen, not just this
        // fragment.
        binding.min?.setOnClickListener { requireActivity().finish() }
        binding.appbarLayout.background = null
        viewModel.chatSettingLiveData.observe(viewLifecycleOwner) { chatSetting ->
            if (chatSetting != null) {
                // Avatar and greeting are filled only in portrait, while the title below is set in
                // every orientation.
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    binding.motionToolbar?.apply {
                        teamAvatar?.setAvatarView(chatSetting.teamName, chatSetting.teamIconUrl)
                        greeting?.text = chatSetting.greeting
                    }
                }
                binding.title?.text = chatSetting.teamName
            }
        }
    }

    /**
     * Returns the adapter so onViewCreated can push conversation lists into it.
     */
    private fun setupRecyclerView(): KusAdapter {
        val adapter: KusAdapter =
            KusAdapter
                .createInstance(
                    KusConversationItemView(
                        listener = object : KusConversationItemViewHolder.ConversationItemListener {
                            // A row tap opens that conversation by id with no default message.
                            override fun onClick(conversation: KusUIConversation) =
                                openChat(conversationId = conversation.id)
                        }, lifecycleOwner = viewLifecycleOwner
                    )
                )
        binding.rvConversation.apply {
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            setAdapter(adapter)
        }
        return adapter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = KusFragmentConversationBinding
        .inflate(inflater, container, false)
        .also { _binding = it }
        .root

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference stops the fragment from holding the destroyed view tree while it
        // sits on the back stack.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        binding.root.hideKeyboard()
        // Runs on every resume, with or without a notification. With no extras, the call is
        // openChat(-1, "-1").
        requireActivity().intent.extras.let { extras ->
            val notificationId = extras?.getInt(KusNotificationService.EXTRA_NOTIFICATION_ID, -1) ?: -1
            val conversationId = extras?.getString(KusNotificationService.EXTRA_CONVERSATION_ID) ?: "-1"
            viewModel.openChat(notificationId, conversationId)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.openConversationWithId.observe(viewLifecycleOwner, KusEventObserver { conversationId: String ->
            KusLog.kusLogDebug("Opening conversation with id $conversationId")
            // The conversation id comes from the view model, but the default message always comes
            // from this fragment's nav args.
            openChat(conversationId, safeArgs.openNewConversationWithDefaultMessage)
        })

        // This local copy is captured by the lambdas below. They are scoped to viewLifecycleOwner
        // and stop before onDestroyView clears _binding.
        val binding = binding

        setupAppBar()

        val adapter = setupRecyclerView()

        viewModel.conversationList.observe(viewLifecycleOwner) { conversations ->
            adapter.submitList(conversations)
        }
        viewModel.emptyChatHistory.observe(viewLifecycleOwner) { isEmpty ->
            if (isEmpty) binding.emptyChatView.root.show() else binding.emptyChatView.root.remove()
        }
        viewModel.hideNewConversationButton.observe(viewLifecycleOwner) { hide ->
            if (hide) binding.btnNewConversation.remove() else binding.btnNewConversation.show()
        }
        viewModel.hideNewConversationButtonInEmptyView.observe(viewLifecycleOwner) { hide ->
            if (hide) binding.emptyChatView.btnCreateConversation.remove() else binding.emptyChatView.btnCreateConversation.show()
        }
        viewModel.networkError.observe(viewLifecycleOwner) { hasError ->
            if (hasError) binding.noNetworkView.root.show() else binding.noNetworkView.root.remove()
        }

        // While offline, the new-conversation button stays visible but is disabled and dimmed to
        // half opacity. Its visibility is controlled separately by hideNewConversationButton.
        viewModel.networkConnected.observe(viewLifecycleOwner) { isConnected ->
            if (isConnected) {
                binding.conversationOfflineBanner.remove()
                binding.btnNewConversation.isEnabled = true
                binding.btnNewConversation.alpha = 1f
            } else {
                binding.conversationOfflineBanner.show()
                binding.btnNewConversation.isEnabled = false
                binding.btnNewConversation.alpha = 0.5f
            }
        }
        // Refetches only when the event carries true, and a false value does nothing.
        viewModel.tryReconnect.observe(viewLifecycleOwner, KusEventObserver { shouldReconnect: Boolean ->
            if (shouldReconnect) {
                viewModel.fetchConversations()
            }
        })
        binding.emptyChatView.btnCreateConversation.setOnClickListener { openChat() }
        binding.noNetworkView.retryConversation.setOnClickListener { viewModel.fetchConversations() }

        // Mirrors the view model's loading flag, so the spinner stops only when the view model
        // reports false.
        viewModel.swipeRefreshValue.observe(viewLifecycleOwner) { isRefreshing ->
            binding.conversationListSwipeRefresh.isRefreshing = isRefreshing
        }

        // A manual pull goes through the same fetchConversations path as retry and reconnect.
        binding.conversationListSwipeRefresh.setOnRefreshListener {
            KusLog.kusLogDebug("onRefresh called from KUS Conversation")
            viewModel.fetchConversations()
        }

        binding.btnNewConversation.setOnClickListener { openChat() }

        // Every availability other than KUS_ONLINE, null included, switches both buttons to the
        // leave-a-message label.
        viewModel.chatAvailability.observe(viewLifecycleOwner) { kusAvailability ->
            when (kusAvailability) {
                KusChatAvailability.KUS_ONLINE -> {
                    binding.btnNewConversation.text =
                        getString(R.string.kus_new_conversation)
                    binding.emptyChatView.btnCreateConversation.text =
                        getString(R.string.kus_new_conversation)
                }

                else -> {
                    binding.btnNewConversation.text =
                        getString(R.string.kus_leave_a_message)
                    binding.emptyChatView.btnCreateConversation.text =
                        getString(R.string.kus_leave_a_message)
                }
            }
        }

        // Blank or null greetings are ignored, so the greeting set from chatSetting in setupAppBar
        // stays in place.
        viewModel.greetingText.observe(viewLifecycleOwner) { greeting ->
            if (!greeting.isNullOrBlank()) {
                binding.motionToolbar?.greeting?.text = greeting
            }
        }

        viewModel.waitingText.observe(viewLifecycleOwner) { waitingText ->
            if (!waitingText.isNullOrBlank()) {
                binding.motionToolbar?.waiting?.text = waitingText
            }
        }

        // The watermark's visibility follows the view model's branding flag.
        viewModel.dranebexBranding.observe(viewLifecycleOwner) { showDranebexBranding ->
            if (showDranebexBranding) {
                binding.dranebexWatermark.show()
            } else {
                binding.dranebexWatermark.remove()
            }
        }

    }
}
