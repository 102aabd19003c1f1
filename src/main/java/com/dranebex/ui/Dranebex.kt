/*
 * Gives the host app one Dranebex object, which init creates only after the API key is verified.
 * init sets up the core, attaches the UI chat listener after resetting the UI service locator, and
 * installs a process lifecycle observer once the core reports back. getInstance throws until init
 * has finished. The instance methods start KusChatActivity, pass customer and logout calls to the
 * core chat provider, and store and then register push tokens.
 */
package com.dranebex.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwner
import com.dranebex.core.DranebexCore
import com.dranebex.core.DranebexCoreManager
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.activities.KusActivityDetector
import com.dranebex.ui.activities.KusChatActivity
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The library's entry point for the host app: init once from the Application, then open the chat
 * screens, describe the customer, register for push and log out through getInstance().
 */
class Dranebex private constructor(private val application: Application) {

    /**
     * Read from DranebexCore on each access, so each call uses whichever provider the core holds
     * at that moment.
     */
    private val chatProvider get() = DranebexCore.instance.kusChatProvider()

    fun open() {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the Application
        // context, not from an Activity.
        application.startActivity(
            Intent(application, KusChatActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun openKnowledgeBase() {
        application.startActivity(
            Intent(application, KusChatActivity::class.java)
                .putExtra(KusChatActivity.EXTRA_OPEN_KNOWLEDGE_BASE, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun logOut() {
        chatProvider.logOut()
        KusUiServiceLocator.clear()
    }

    suspend fun describeCustomer(attributes: KusCustomerDescribeAttributes): KusResult<Boolean> =
        chatProvider.describeCustomer(attributes)

    fun registerDevice() {
        try {
            // The token arrives asynchronously, and registration then runs on the companion scope
            // with its result dropped. If Firebase is not set up, getInstance throws
            // IllegalStateException, which is logged, and nothing is registered.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                scope.launch { registerDeviceToken(token) }
            }
        } catch (e: IllegalStateException) {
            KusLog.kusLogError("Push registration unavailable", e)
        }
    }

    suspend fun registerDeviceToken(token: String): KusResult<Boolean> {
        val context = DranebexCore.instance.context
        // Saved before registering, so the token stays stored even when this registration returns
        // an error.
        KusServiceLocator.provideSharedPreferences(context).newDeviceToken = token
        return KusServiceLocator.providePubnubService(context).registerDeviceToken(token)
    }

    companion object {
        /**
         * SupervisorJob keeps one failed registration from cancelling the scope for later ones.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private var instance: Dranebex? = null
        /**
         * Kept so that a repeated init removes the previous observer before adding a new one.
         */
        private var activityDetector: KusActivityDetector? = null

        var dranebexOptions: DranebexOptions? = null
            private set

        val openNewConversationMap: MutableMap<String, (KusResult<KusConversation>) -> Unit> = mutableMapOf()

        fun getInstance(): Dranebex =
            instance ?: throw IllegalStateException("Dranebex.init must succeed before getInstance")

        /**
         * A rejected key is reported to the listener as KusResult.Error and nothing is set up;
         * otherwise the core is set up in the background and the listener then gets Success(true).
         */
        fun init(
            application: Application,
            apiKey: String,
            options: DranebexOptions? = null,
            listener: ((KusResult<Boolean>) -> Unit)? = null
        ) {
            try {
                // Runs on the caller's thread before any of this class's state is set, so any
                // Throwable here ends init with nothing changed.
                DranebexCoreManager.verifyApiKeyAndGetOrgInfo(apiKey)
            } catch (e: Throwable) {
                KusLog.kusLogError("Dranebex init failed: ${e.message}")
                // For example, an exception with a null message yields
                // KusApplicationException("Invalid API key").
                listener?.invoke(KusResult.Error(KusApplicationException(e.message ?: "Invalid API key")))
                return
            }
            dranebexOptions = options
            DranebexCore.init(application, apiKey, options) { result ->
                scope.launch(Dispatchers.Main) {
                    val lifecycle = ProcessLifecycleOwner.get().lifecycle
                    activityDetector?.let { lifecycle.removeObserver(it) }
                    activityDetector = KusActivityDetector(KusUiServiceLocator.chatProvider())
                        .also { lifecycle.addObserver(it) }
                    listener?.invoke(result)
                }
            }
            // Runs as soon as DranebexCore.init returns, possibly before its callback fires. Reset
            // comes first, so the listener attaches to the provider the locator hands out
            // afterwards.
            KusUiServiceLocator.reset()
            KusUiServiceLocator.chatProvider().addChatListener(KusUiChatListener)
            // Assigned last, so getInstance keeps throwing if any earlier step throws.
            instance = Dranebex(application)
        }
    }
}
