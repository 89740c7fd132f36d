// Stand-in for Expo's ExpoFirebaseMessagingService: presents each push through Expo's delegates.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.delegates.ExpoPresentationDelegate
import expo.modules.notifications.service.delegates.FirebaseMessagingDelegate

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    // Presents every push at once, with no behavior; Expo passes it through its messaging delegate
    // instead.
    ExpoPresentationDelegate(this).presentNotification(FirebaseMessagingDelegate(this).createNotification(message), null)
  }
}
