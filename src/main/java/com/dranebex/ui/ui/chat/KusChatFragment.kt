package com.dranebex.ui.ui.chat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navOptions
import com.bumptech.glide.Glide
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusMllSelection
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentChatBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIChatEndedEvent
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.QuickReplyClickListener
import com.dranebex.ui.model.SatisfactionRatingItemListener
import com.dranebex.ui.ui.chat.itemview.KbDeflectClickListener
import com.dranebex.ui.ui.chat.itemview.KusAgentMessageItemView
import com.dranebex.ui.ui.chat.itemview.KusChatEndedItemView
import com.dranebex.ui.ui.chat.itemview.KusKbDeflectItemView
import com.dranebex.ui.ui.chat.itemview.KusMergedConversation
import com.dranebex.ui.ui.chat.itemview.KusMergedConversationItemView
import com.dranebex.ui.ui.chat.itemview.KusOpenMergedConversationClickListener
import com.dranebex.ui.ui.chat.itemview.KusQuickReplyItemView
import com.dranebex.ui.ui.chat.itemview.KusSatisfactionItemView
import com.dranebex.ui.ui.chat.itemview.KusSelfMessageItemView
import com.dranebex.ui.ui.chat.itemview.KusTypingIndicatorItemView
import com.dranebex.ui.ui.chat.mll.KusMLLBottomSheetArgs
import com.dranebex.ui.ui.chat.mll.MLL_SELECTION
import com.dranebex.ui.ui.chat.satisfaction.KusSatisfactionFragmentArgs
import com.dranebex.ui.ui.imageviewer.KusLargeImageViewerFragmentArgs
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class KusChatFragment : Fragment() {

    private var _binding: KusFragmentChatBinding? = null
    private val binding get() = _binding!!

    private val safeArgs: KusChatFragmentArgs by navArgs()

    private val viewModel: KusChatViewModel by viewModels {
        KusChatViewModelFactory(
            safeArgs.conversationId,
            safeArgs.openNewConversationWithDefaultMessage,
            KusUiServiceLocator.chatProvider(),
            KusUiServiceLocator.provideChatMessageRepository(),
            KusUiServiceLocator.provideKbRepository(),
            KusUiServiceLocator.provideNetworkLiveData(requireContext())
        )
    }

    private var connected = true
    private var chatEnded = false

    private val quickReplyClickListener = object : QuickReplyClickListener {
        override fun mllChipSelected(action: KusMLLChild, data: KusQuickReply) =
            navigate(R.id.kusMLLBottomSheet, KusMLLBottomSheetArgs(action).toBundle())

        override fun kbChipSelected(action: KusMessageAction, data: KusQuickReply) =
            viewModel.kbDeflectFollowupClicked(action, data.articles)

        override fun chipSelected(action: KusMessageAction) = viewModel.sendQuickReply(action)

        override fun kObjectActionSelected(action: KusKObjectAction) = viewModel.kObjectSelected(action)
    }

    private val kbDeflectClickListener = object : KbDeflectClickListener {
        override fun kbDeflectArticleClicked(data: KusKbArticle) {
            viewModel.visitKbArticle(data)
            openKbArticle(data)
        }
    }

    private val satisfactionListener = object : SatisfactionRatingItemListener {
        override fun onRatingClicked(rating: Int, satisfaction: KusUIChatSatisfaction) =
            viewModel.submitSatisfactionRating(rating, satisfaction)

        override fun changeFeedbackClicked(satisfaction: KusUIChatSatisfaction) = openFeedback(satisfaction)
    }

    private val mergedConversationListener = object : KusOpenMergedConversationClickListener {
        override fun openMergedConversation(conversationId: String) =
            navigate(
                R.id.kusChatFragment,
                KusChatFragmentArgs(conversationId).toBundle(),
                popCurrent = true
            )
    }

    private fun navigate(destinationId: Int, args: Bundle, popCurrent: Boolean = false) {
        try {
            findNavController().navigate(destinationId, args, navOptions {
                if (popCurrent) popUpTo(R.id.kusChatFragment) { inclusive = true }
            })
        } catch (e: Exception) {
            KusLog.kusLogError("Error while navigating from chat", e)
        }
    }

    /**
     * The article screen belongs to the knowledge base; it is opened only once the graph has it.
     */
    private fun openKbArticle(article: KusKbArticle) {
        if (findNavController().graph.findNode(R.id.kusArticleFragment) != null) {
            navigate(R.id.kusArticleFragment, bundleOf("articleId" to (article.articleId ?: article.id)))
        }
    }

    private fun openImage(url: String) {
        val conversationId = viewModel.conversation.value?.dataOrNull?.id ?: return
        navigate(R.id.kusLargeImageViewerFragment, KusLargeImageViewerFragmentArgs(conversationId, url).toBundle())
    }

    private fun openFeedback(satisfaction: KusUIChatSatisfaction) {
        val conversationId = viewModel.conversation.value?.dataOrNull?.id ?: return
        val questionId = satisfaction.question?.id ?: return
        navigate(
            R.id.kusSatisfactionFragment,
            KusSatisfactionFragmentArgs(satisfaction.id, questionId, conversationId, satisfaction.question.prompt).toBundle()
        )
    }

    private fun updateInput() {
        if (connected && !chatEnded) binding.inputView.enableInputView() else binding.inputView.disableInputView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = KusFragmentChatBinding.inflate(inflater, container, false).also { _binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy()
    }

    @Suppress("LongMethod")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding
        binding.inputView.initView(viewModel, viewLifecycleOwner)
        binding.back.setOnClickListener { findNavController().navigateUp() }

        val adapter = KusAdapter.createInstance(
            KusSelfMessageItemView({ viewModel.retryMessage(it) }, ::openImage),
            KusAgentMessageItemView(::openImage),
            KusKbDeflectItemView(kbDeflectClickListener),
            KusTypingIndicatorItemView(),
            KusChatEndedItemView(),
            KusMergedConversationItemView(mergedConversationListener),
            KusSatisfactionItemView(satisfactionListener),
            KusQuickReplyItemView(quickReplyClickListener)
        )
        binding.rvChat.adapter = adapter

        viewModel.chatUiData.observe(viewLifecycleOwner) { data ->
            val items = ArrayList<Any>(data.messages + data.localMessages)
            data.typingIndicator?.let { items.add(it) }
            if (data.conversationClosed) items.add(KusUIChatEndedEvent)
            data.mergedTo?.let { items.add(KusMergedConversation(it)) }
            data.satisfaction?.let { items.add(it) }
            data.quickReply?.let { items.add(it) }
            adapter.submitList(items) { _binding?.rvChat?.scrollToPosition(items.lastIndex) }
        }
        viewModel.chatEndedEvent.observe(viewLifecycleOwner) {
            chatEnded = it.peekContent()
            updateInput()
        }
        viewModel.networkConnected.observe(viewLifecycleOwner) {
            connected = it
            if (it) binding.offlineBanner.remove() else binding.offlineBanner.show()
            updateInput()
        }
        viewModel.tryReconnect.observe(viewLifecycleOwner, KusEventObserver { reconnect: Boolean ->
            if (reconnect) viewModel.retryFetchConversation()
        })
        viewModel.endChatButtonEnabled.observe(viewLifecycleOwner) {
            if (it) binding.endChat.show() else binding.endChat.remove()
        }
        binding.endChat.setOnClickListener {
            viewModel.conversation.value?.dataOrNull?.id?.let {
                navigate(R.id.kusEndChatBottomSheet, bundleOf("conversationId" to it))
            }
        }
        viewModel.avatarView.observe(viewLifecycleOwner) { user ->
            binding.agentAvatar.setAvatarView(user?.displayName, user?.avatarUrl)
            binding.title.text = user?.displayName
        }
        viewModel.waitingText.observe(viewLifecycleOwner) { binding.waiting.text = it }
        viewModel.shouldHideWaitingLabel.observe(viewLifecycleOwner) {
            if (it) binding.waiting.remove() else binding.waiting.show()
        }
        viewModel.offHoursImageUrl.observe(viewLifecycleOwner) { url ->
            if (url.isNullOrBlank() || viewModel.chatAvailability.value == KusChatAvailability.KUS_ONLINE) {
                binding.offHoursImage.remove()
            } else {
                binding.offHoursImage.show()
                Glide.with(binding.offHoursImage).load(url).into(binding.offHoursImage)
            }
        }
        viewModel.hideNewConversationButton.observe(viewLifecycleOwner) {
            if (it) binding.btnNewConversation.remove() else binding.btnNewConversation.show()
        }
        binding.btnNewConversation.setOnClickListener {
            navigate(R.id.kusChatFragment, KusChatFragmentArgs().toBundle(), popCurrent = true)
        }
        viewModel.dranebexBranding.observe(viewLifecycleOwner) {
            if (it) binding.dranebexWatermark.show() else binding.dranebexWatermark.remove()
        }
        viewModel.swipeRefreshValue.observe(viewLifecycleOwner) { binding.swipeRefresh.isRefreshing = it }
        binding.swipeRefresh.setOnRefreshListener { viewModel.fetchChatMessages() }
        viewModel.errorFetchingMessagesEvent.observe(viewLifecycleOwner, KusEventObserver { failed: Boolean ->
            if (failed) Toast.makeText(requireContext(), R.string.kus_error_fetching_messages, Toast.LENGTH_SHORT).show()
        })
        viewModel.showOfflineErrorToast.observe(viewLifecycleOwner, KusEventObserver { message: Int ->
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        })
        viewModel.showSatisfactionFeedback.observe(viewLifecycleOwner, KusEventObserver(::openFeedback))
        viewModel.showSatisfactionConfirmation.observe(viewLifecycleOwner, KusEventObserver { _: KusUIChatSatisfaction ->
            Toast.makeText(requireContext(), R.string.kus_satisfaction_thanks, Toast.LENGTH_SHORT).show()
        })
        viewModel.requestPermissionEvent.observe(viewLifecycleOwner, KusEventObserver {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(it.permission), it.requestCode)
        })
        viewModel.startIntentEvent.observe(viewLifecycleOwner, KusEventObserver {
            @Suppress("DEPRECATION")
            startActivityForResult(it.intent, it.requestCode)
        })
        findNavController().currentBackStackEntry?.savedStateHandle?.let { handle ->
            handle.getLiveData<KusMllSelection>(MLL_SELECTION).observe(viewLifecycleOwner) {
                if (it != null) {
                    handle.remove<KusMllSelection>(MLL_SELECTION)
                    viewModel.mllOptionSelected(it)
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        binding.inputView.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        binding.inputView.onActivityResult(requestCode, resultCode, data)
    }
}
