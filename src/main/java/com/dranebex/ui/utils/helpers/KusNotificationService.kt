/*
 * Filters an incoming push by its name and conversation id and makes sure the channel exists. It
 * then builds an intent to the chat activity carrying that id and posts the notification under an
 * id derived from the conversation.
 */
package com.dranebex.ui.utils.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dranebex.ui.R
import com.dranebex.ui.activities.KusChatActivity
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows a chat message push (data `name` = the agent-message event, `conversationId`, `title`,
 * `body`) as a notification that opens the host activity at that conversation.
 */
object KusNotificationService {

    const val CHANNEL_ID = "dranebex_chat"
    const val CHAT_MESSAGE_PUSH = "dranebex.app.chat.message.send"
    const val EXTRA_NOTIFICATION_ID = "pushNotificationId"
    const val EXTRA_CONVERSATION_ID = "openConversationWithId"

    /**
     * Returns false, posting nothing, for a push that is not a chat message.
     */
    fun onMessageReceived(remoteMessage: RemoteMessage, context: Context): Boolean {
        val data = remoteMessage.data
        val conversationId = data["conversationId"]
        // Both checks must pass, so a blank conversation id also returns false.
        if (data["name"] != CHAT_MESSAGE_PUSH || conversationId.isNullOrBlank()) return false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on; creating a channel that already exists keeps
            // the user's settings for it.
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.kus_notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // The same value serves as notification id and PendingIntent request code. A new message
        // in a conversation therefore replaces that conversation's earlier notification, and each
        // conversation keeps its own intent.
        val notificationId = conversationId.hashCode()
        val intent = Intent(context, KusChatActivity::class.java)
            .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
            .putExtra(EXTRA_CONVERSATION_ID, conversationId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        val pendingIntent = PendingIntent.getActivity(
            context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_kus_notification)
            .setContentTitle(data["title"] ?: context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(data["body"])
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        NotificationManagerCompat.from(context).notify(notificationId, notification)
        return true
    }
}
