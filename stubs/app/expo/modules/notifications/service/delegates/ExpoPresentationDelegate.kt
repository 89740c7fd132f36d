// Stand-in for Expo's ExpoPresentationDelegate: builds the Android notification and posts it under
// the notification's identifier as its tag.
package expo.modules.notifications.service.delegates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

open class ExpoPresentationDelegate(protected val context: Context) {
  /**
   * Ignores notificationBehavior and posts on one fixed channel; Expo's builder applies the
   * allowed behavior and the notification's own channel.
   */
  open suspend fun createNotification(
    notification: Notification,
    notificationBehavior: NotificationBehaviorRecord?,
  ): android.app.Notification {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_HIGH))
    return android.app.Notification.Builder(context, CHANNEL)
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(notification.title)
      .setContentText(notification.body)
      .build()
  }

  fun presentNotification(notification: Notification, notificationBehavior: NotificationBehaviorRecord?) {
    suspend { createNotification(notification, notificationBehavior) }.startCoroutine(Continuation(EmptyCoroutineContext) {
      context.getSystemService(NotificationManager::class.java)!!.notify(notification.identifier, 0, it.getOrThrow())
    })
  }

  private companion object {
    const val CHANNEL = "expo_notifications"
  }
}
