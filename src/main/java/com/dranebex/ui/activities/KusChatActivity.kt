package com.dranebex.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.navOptions
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusResult
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import kotlinx.coroutines.launch

/**
 * Hosts the library's screens. The start screen is the conversation list, the knowledge base when
 * opened for it, or the disabled screen when chat is off or its state can't be had; the intent
 * extras are the start screen's arguments.
 */
class KusChatActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.kus_activity_chat)
        // The graph is set only once availability is known, because the start screen depends on
        // it.
        lifecycleScope.launch {
            val availability = KusUiServiceLocator.chatProvider().isChatAvailable()
            val start = when {
                // Any non-success result counts as disabled, as does KUS_DISABLED. The disabled
                // screen takes precedence over the knowledge base extra.
                availability !is KusResult.Success || availability.data == KusChatAvailability.KUS_DISABLED ->
                    R.id.kusDisabledFragment
                intent.getBooleanExtra(EXTRA_OPEN_KNOWLEDGE_BASE, false) -> R.id.kusKbRootCategoryFragment
                else -> R.id.kusConversationFragment
            }
            val navController =
                (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
            val graph = navController.navInflater.inflate(R.navigation.kus_nav_graph)
            // Must be set before setGraph, which opens the graph at its start destination.
            graph.startDestination = start
            navController.setGraph(graph, intent.extras)
            // If start is not on the back stack, getBackStackEntry throws. Navigating with popUpTo
            // the graph inclusive then leaves start as the only entry.
            try {
                navController.getBackStackEntry(start)
            } catch (e: IllegalArgumentException) {
                navController.navigate(start, intent.extras, navOptions { popUpTo(graph.id) { inclusive = true } })
            }
        }
    }

    companion object {
        /**
         * Boolean extra. True opens the knowledge base root category unless chat is disabled or
         * its state is unavailable.
         */
        const val EXTRA_OPEN_KNOWLEDGE_BASE = "openKnowledgeBase"
    }
}
