/*
 * Routes incoming push data: group-call payloads go to DrataraGroupCalls, while message payloads
 * must pass DrataraPushStore and are then shown by DrataraNotifications or the base Expo service.
 */
package kz.dratara.messenger

import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

class DrataraMessagingService : ExpoFirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["type"] == "dratara.group-call") {
            DrataraGroupCalls.receive(applicationContext, data)
            return
        }
        // Drops the push with no notification when the type differs, any of the three keys is
        // missing, or DrataraPushStore.receive returns false.
        if (data["type"] != "dratara.message" ||
            !DrataraPushStore.receive(
                applicationContext,
                data["eventId"] ?: return,
                data["installationId"] ?: return,
                data["registrationVersion"] ?: return
            )
        ) return
        DrataraPushStore.trigger(applicationContext)
        // While resumed, the base Expo service handles the message.
        if (DrataraActivityState.resumed) {
            super.onMessageReceived(message)
            return
        }
        try {
            DrataraNotifications.present(applicationContext, message)
        } catch (e: Exception) {
            // Falls back to the base service if custom presentation throws.
            super.onMessageReceived(message)
        }
    }
}
