/*
 * Shows a conversation's images in a swipeable ViewPager2 pager with a header and a close button.
 * onCreateView reads the navigation arguments, builds the view model through its factory and the
 * repository from the service locator, and inflates the layout. onActivityCreated runs later and
 * relies on that: it wires the adapter and the LiveData observers, then registers a page callback
 * that reports swipes back to the view model. The close button pops this screen off the navigation
 * back stack.
 */
package com.dranebex.ui.ui.imageviewer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.viewpager2.widget.ViewPager2

import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentImageViewerBinding
import com.dranebex.ui.repository.KusUiChatMessageRepository

internal class KusLargeImageViewerFragment : Fragment() {

    private lateinit var binding: KusFragmentImageViewerBinding
    private lateinit var viewModel: KusLargeImageViewerViewModel
    private lateinit var viewModelFactory: KusLargeImageViewerViewModelFactory
    /**
     * Kept in a field so onDestroy can unregister the same instance that was registered.
     */
    private lateinit var viewpagerCallback: LargeImageViewPagerCallback
    /**
     * navArgs reads the fragment's argument bundle lazily, on first access.
     */
    private val safeArgs: KusLargeImageViewerFragmentArgs by navArgs()

    /**
     * The observers use viewLifecycleOwner, so they stop when the view is destroyed even if the
     * fragment itself lives on.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val adapter =
            KusAdapter.createInstance(KusLargeImageItemView())
        binding.imageViewpager.adapter = adapter
        viewModel.imageList.observe(viewLifecycleOwner, Observer {
            adapter.submitList(it)
        })
        viewModel.headerText.observe(viewLifecycleOwner, Observer {
            binding.tvHeader.text = it
        })
        viewModel.currentPosition.observe(viewLifecycleOwner, Observer {
            // Passing false jumps straight to the page with no smooth-scroll animation.
            binding.imageViewpager.setCurrentItem(it, false)
        })
        viewpagerCallback = LargeImageViewPagerCallback()
        binding.imageViewpager.registerOnPageChangeCallback(viewpagerCallback)
        binding.ivClose.setOnClickListener {
            findNavController().popBackStack()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val conversationId = safeArgs.conversationId
        val currentImageUrl = safeArgs.currentImageUrl

        val repository: KusUiChatMessageRepository =
            KusUiServiceLocator.provideChatMessageRepository()

        viewModelFactory = KusLargeImageViewerViewModelFactory(
                conversationId = conversationId,
                currentImageUrl = currentImageUrl,
                kusUiChatMessageRepository = repository
        )

        // The provider is scoped to this fragment, so a configuration change keeps the existing
        // view model and the factory is used only on first creation.
        viewModel = ViewModelProvider(
                this,
                viewModelFactory
        ).get(KusLargeImageViewerViewModel::class.java)

        binding = KusFragmentImageViewerBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * This is an inner class so it can reach the fragment's viewModel.
     */
    internal inner class LargeImageViewPagerCallback : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            viewModel.onPageSelected(position)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        binding.imageViewpager.unregisterOnPageChangeCallback(viewpagerCallback)
    }
}
