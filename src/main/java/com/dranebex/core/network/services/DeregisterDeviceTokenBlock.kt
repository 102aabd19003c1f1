package com.dranebex.core.network.services

import com.dranebex.core.models.KusResult
import com.dranebex.core.utils.log.KusLog
import com.pubnub.api.enums.PNPushType

internal suspend fun KusPubnubService.deregisterDeviceTokenOnPubnub(
    deviceToken: String
): KusResult<Boolean> {
    return try {
        // Every push-notification client must succeed; the first failure aborts the rest and
        // yields an error result.
        _pushNotificationPubnub.forEach {
            it.removeAllPushNotificationsFromDeviceWithPushToken(PNPushType.FCM, deviceToken)
                .await()
        }
        KusResult.Success(true)
    } catch (exception: Exception) {
        KusLog.kusLogError("Error while de registering device token on pubnub", exception)
        KusResult.Error(exception)
    }
}
