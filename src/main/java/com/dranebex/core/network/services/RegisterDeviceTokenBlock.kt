package com.dranebex.core.network.services

import com.dranebex.core.models.KusResult
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.enums.PNPushType

internal suspend fun KusPubnubService.registerDeviceTokenOnPubnub(
    deviceToken: String
): KusResult<Boolean> {
    return try {
        val currentDeviceToken = sharedPreferences.currentDeviceToken
        // A different stored token is deregistered first, so the old device token stops receiving
        // pushes; a null stored token skips this.
        if (currentDeviceToken != null &&
            currentDeviceToken != deviceToken
        ) {
            deregisterDeviceForPushNotifications()
        }
        KusLog.kusLogDebug("Adding Push Notification on ${pushChannelName()} in Pubnub")
        _pushNotificationPubnub.forEach {
            it.addPushNotificationsOnChannels(
                PNPushType.FCM,
                listOf(pushChannelName()),
                deviceToken
            ).await()
        }
        // Saved only after every client registered, so a failure leaves the previous token stored
        // and is retried next time.
        sharedPreferences.currentDeviceToken = deviceToken
        KusResult.Success(true)
    } catch (exception: Exception) {
        KusLog.kusLogError("Error while registering device token on pubnub", exception)
        KusResult.Error(exception)
    }
}
