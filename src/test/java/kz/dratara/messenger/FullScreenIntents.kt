package kz.dratara.messenger

import android.app.NotificationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

/** Android lets a calling app use full-screen intents; Robolectric's notification service says no. */
@Implements(NotificationManager::class)
class FullScreenIntents : ShadowNotificationManager() {
  @Implementation protected fun canUseFullScreenIntent() = true
}
