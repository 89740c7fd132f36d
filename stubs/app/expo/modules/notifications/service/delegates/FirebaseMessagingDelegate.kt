// Stand-in for Expo's FirebaseMessagingDelegate: turns a push's data into Expo's Notification model
// (title, body, data), identified by the data's "tag".
package expo.modules.notifications.service.delegates

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.notifications.model.Notification
import java.util.UUID

open class FirebaseMessagingDelegate(protected val context: Context) {
  fun createNotification(remoteMessage: RemoteMessage): Notification {
    val data = remoteMessage.data
    return Notification(data["tag"] ?: UUID.randomUUID().toString(), data["title"], data["body"] ?: data["message"], data)
  }
}
