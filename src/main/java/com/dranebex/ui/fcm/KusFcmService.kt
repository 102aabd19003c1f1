/*
 * Handles Firebase Cloud Messaging callbacks for the service. Incoming pushes go to
 * KusNotificationService with the application context. Each new token is sent to
 * Dranebex.getInstance().registerDeviceToken in a coroutine launched in the service's own scope,
 * so registration runs on Dispatchers.Default rather than in the callback.
 */
package com.dranebex.ui.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.Dranebex
import com.dranebex.ui.utils.helpers.KusNotificationService
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

 /**
  * Unless the caller passes them in, the job and scope start as a fresh Job and a
  * Default-dispatcher scope built on that job.
  */
 class KusFcmService(private val job: CompletableJob = Job(), private val scope: CoroutineScope = CoroutineScope(
        Dispatchers.Default + job)) : FirebaseMessagingService() {

     private fun registerDeviceToken(token: String) {
         KusLog.kusLogDebug("Registering Device Token from FCM Service $token")
         scope.launch {
             // Any exception from registration is caught and only logged, so a failed token
             // registration is not retried here.
             try {
                 Dranebex.getInstance().registerDeviceToken(token)
             } catch (exception: Exception) {
                 KusLog.kusLogDebug("Error while registerDeviceToken from KusFcmService with token : $token")
             }
         }
     }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        KusLog.kusLogDebug("Push notification received : $remoteMessage")
        // The result only reaches the log; messages not recognised as Dranebex pushes are left
        // unhandled by this service.
        val isDranebexPush = KusNotificationService.onMessageReceived(remoteMessage, applicationContext)
        KusLog.kusLogDebug("isDranebexPush : $isDranebexPush")
    }

    override fun onNewToken(token: String) {
        KusLog.kusLogDebug("New FCM Token received in FCM Service $token ")
        registerDeviceToken(token)
    }
}
