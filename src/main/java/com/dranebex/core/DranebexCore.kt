/*
 * Starts the library and gives access to the started core. init first asks DranebexCoreManager to
 * verify the API key; if that throws, nothing is stored and the callback gets an Error. If the key
 * is accepted, init stores the options and organization details in volatile companion fields,
 * points KusServiceLocator at a service address and publishes the instance. It then runs
 * DranebexCoreManager.setup on an IO coroutine and hands the result to the callback. Until init
 * succeeds, instance and getInstance throw IllegalStateException.
 */
package com.dranebex.core

import android.content.Context
import android.util.Log
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.models.KusResult
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.constants.KusConstants
import com.dranebex.core.utils.log.KusLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Only init can construct the core, so every instance holds an application context.
 */
class DranebexCore private constructor(@JvmField val context: Context) {

    fun getContext(): Context = context

    /**
     * Each call reads KusServiceLocator's current graph, so it returns the same provider until
     * init or KusServiceLocator.reset replaces that graph.
     */
    fun kusChatProvider(): KusChatProvider = KusServiceLocator.getChatProvider(context)

    companion object {
        /**
         * JVM system property that, when set, replaces the service address derived from the API key.
         */
        const val BASE_URL_PROPERTY = "dranebex.baseUrl"

        // The SupervisorJob keeps one failed launch from cancelling the scope, so later init calls
        // can still start setup.
        private val initScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        @Volatile
        private var current: DranebexCore? = null

        // The getter is exposed to Java as requireInstance, so it does not clash with the
        // getInstance() function below.
        @get:JvmName("requireInstance")
        val instance: DranebexCore
            get() = current ?: throw IllegalStateException("DranebexCore.init has not been called")

        fun getInstance(): DranebexCore = instance

        @Volatile
        var dranebexOptions: DranebexCoreOptions? = null

        @Volatile
        var orgId: String? = null

        @Volatile
        var orgName: String? = null

        // Falls back to Log.WARN when init was given null options or has not run.
        fun logLevel(): Int = dranebexOptions?.logLevel ?: Log.WARN

        /**
         * Checks the API key, then starts the core in the background. The callback gets the result
         * of the start, on a background thread; a rejected key is reported through it too.
         */
        fun init(
            context: Context,
            apiKey: String,
            options: DranebexCoreOptions?,
            callback: ((KusResult<Boolean>) -> Unit)? = null
        ) {
            // The key is checked before any field changes, so a rejected key leaves all earlier
            // state untouched. This rejection callback runs synchronously on the calling thread,
            // not on the IO scope.
            val apiInfo = try {
                DranebexCoreManager.verifyApiKeyAndGetOrgInfo(apiKey)
            } catch (e: Throwable) {
                KusLog.kusLogError("Dranebex API key rejected: ${e.message}")
                // When the thrown error has no message, a fixed text is used instead.
                callback?.invoke(KusResult.Error(KusApplicationException(e.message ?: "Invalid Dranebex API key")))
                return
            }
            // Keeps the application context when there is one and otherwise uses the context that
            // was passed in.
            val appContext = context.applicationContext ?: context
            dranebexOptions = options
            // Copies the level into KusLog before anything below can log.
            KusLog.logLevel = logLevel()
            orgId = apiInfo.orgId
            orgName = apiInfo.orgName
            KusServiceLocator.init(
                appContext,
                System.getProperty(BASE_URL_PROPERTY)?.trimEnd('/')
                    ?: "https://${apiInfo.orgName}.${KusConstants.Network.PROD1_HOST_DOMAIN}"
            )
            // The instance is published before setup starts, so callers can reach it while setup
            // is still running.
            current = DranebexCore(appContext)
            initScope.launch {
                // Only Exception is caught here; the Success or Error result reaches the callback
                // on an IO thread.
                val result = try {
                    DranebexCoreManager.setup()
                } catch (e: Exception) {
                    KusLog.kusLogError("Error while starting Dranebex", e)
                    KusResult.Error(e)
                }
                callback?.invoke(result)
            }
        }
    }
}
