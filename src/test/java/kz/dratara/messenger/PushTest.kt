package kz.dratara.messenger

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.util.Base64
import androidx.core.app.NotificationCompat
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Push configuration, diagnostics and chat messages, against the backend stand-in. */
class PushTest : AppTest() {
  /**
   * The notifications currently shown by Robolectric's notification manager.
   */
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications

  /**
   * The registrationVersion is fixed at 1, so a message matches the binding only while the binding
   * also holds version 1.
   */
  private fun message(eventId: String, installationId: String = me.id) =
    push("type" to "dratara.message", "eventId" to eventId, "installationId" to installationId,
      "registrationVersion" to "1", "title" to "Dratara", "body" to "New message")

  @Test fun configurePushStoresTheNormalizedOriginAndRejectsWhatItCannotUse() {
    // Upper-case scheme, default port and trailing slash all normalize to
    // DrataraProductionOrigin.FIXED.
    assertNull(configure("serverUrl" to "HTTPS://api.messenger.example:443/").error)
    assertEquals(DrataraProductionOrigin.FIXED, DrataraPushStore.binding(app)!!.getString("serverUrl"))
    // The bad cases are a host that merely starts with the expected one, and a missing secret.
    // Each also changes installationId, so the stored id staying me.id shows that a rejected
    // configure leaves the old binding in place.
    for (bad in listOf("serverUrl" to "https://api.messenger.example.evil/", "installationSecret" to null)) {
      assertEquals("E_PUSH_CONFIGURATION", configure(bad, "installationId" to "other").error)
      assertEquals(me.id, DrataraPushStore.binding(app)!!.getString("installationId"))
    }
  }

  @Test fun groupCallStateSurvivesOnlyARegistrationVersionChange() {
    ring()
    me.registrationVersion = "2"
    // A new registration version alone keeps the ringing call and updates its version; a changed
    // secret drops it.
    configure()
    assertEquals("2", DrataraGroupCalls.current(app)!!.getString("registrationVersion"))
    configure("installationSecret" to "changed")
    assertNull(DrataraGroupCalls.current(app))
  }

  @Test fun clearPushAndReconcileForgetTheBindingOfAnotherOwner() {
    configure()
    // The same owner keeps the binding; another owner or null clears it, and clearing it also
    // drops a ringing call.
    call { device.reconcilePushOwner(owner, it) }
    assertTrue(diagnostics()["configured"] as Boolean)
    call { device.reconcilePushOwner("someone else", it) }
    assertFalse(diagnostics()["configured"] as Boolean)
    ring()
    call { device.reconcilePushOwner(null, it) }
    assertFalse(diagnostics()["configured"] as Boolean)
    assertNull(DrataraGroupCalls.current(app))
    configure()
    call { device.clearPush(it) }
    assertFalse(diagnostics()["configured"] as Boolean)
  }

  @Test fun diagnosticsReportReceiptsAsTheyHappen() {
    assertEquals("none", diagnostics()["lastStatus"])
    configure()
    // The binding still holds version 1 while the backend now expects 2. e1 is received, but its
    // receipt gets 401, so it stays pending: received 1, acknowledged 0, pending 1.
    me.registrationVersion = "2"
    message("e1")
    var report = diagnostics()
    assertEquals(listOf(true, 1, 0, 1, "401"), listOf("configured", "received", "acknowledged", "pending", "lastStatus").map(report::get))
    // Reconfiguring stores version 2; the resent receipt then gets 204, moving e1 from pending to
    // acknowledged.
    configure()
    report = diagnostics()
    assertEquals(listOf(1, 1, 0, "204"), listOf("received", "acknowledged", "pending", "lastStatus").map(report::get))
    assertTrue(report["lastAcknowledgedAt"] as Double > 0)
    assertEquals(setOf("e1"), backend.delivered[me.id])
  }

  @Test fun installationIdNeedsAValidOwner() {
    // An ownerId that is not a valid id leaves the installation id null; groupCallProtocol is 2,
    // the same protocol that invite sends.
    configure("ownerId" to "not-an-id")
    assertNull(call { device.getGroupCallInstallationId(it) }.value)
    configure()
    assertEquals(me.id, call { device.getGroupCallInstallationId(it) }.value)
    assertEquals(2, device.getConstants()["groupCallProtocol"])
  }

  @Test fun aMessageIsCountedOnceAndExpoShowsItInTheForeground() {
    configure()
    val eventId = backend.post(me, "c1", "Ann Lee", "Hi")
    // The second copy of the event and the event for another installation are both ignored, so
    // received stays 1 and the backend has one receipt. With MainActivity resumed, one
    // notification shows the push's own body.
    message(eventId)
    message(eventId)
    message("other", installationId = "someone else's")
    assertEquals(1, diagnostics()["received"])
    assertEquals(setOf(eventId), backend.delivered[me.id])
    assertEquals(listOf("New message"), notifications.map { it.notification.extras.getString(Notification.EXTRA_TEXT) })
  }

  @Test fun inTheBackgroundMessagesOfAChatStackWithTheSendersAvatar() {
    configure()
    main.pause()
    val image = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val texts = (1..5).map { "m$it" }
    // Six messages in chat c1 stack into a single notification tagged with the chat. The style
    // keeps the last five texts, m2 to m5 and Hi, and number reads 5.
    texts.forEach { message(backend.post(me, "c1", "Bob Roe", it)) }
    message(backend.post(me, "c1", "Ann Lee", "Hi", Base64.encodeToString(image.toByteArray(), Base64.DEFAULT)))
    val shown = notifications.single()
    assertEquals("dratara.chat.1.c1", shown.tag)
    val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown.notification)!!
    assertEquals(texts.drop(1) + "Hi", style.messages.map { it.text.toString() })
    assertEquals(5, shown.notification.number)
    val avatars = style.messages.map { (it.person!!.icon!!.toIcon(app).loadDrawable(app) as android.graphics.drawable.BitmapDrawable).bitmap }
    // The four messages without an image get 96-pixel-wide avatars, while the 40 × 30 PNG keeps
    // its width of 40.
    assertEquals(listOf(96, 96, 96, 96, 40), avatars.map { it.width })
    assertEquals(Icon.TYPE_BITMAP, shown.notification.getLargeIcon().type)
  }

  @Test fun aMutedChatShowsNothingAndWithoutAPreviewThePlainMessageShows() {
    configure()
    main.pause()
    backend.muted[me.id] = mutableSetOf("muted")
    // A chat in the backend's muted set posts nothing.
    message(backend.post(me, "muted", "Ann", "Hi"))
    assertTrue(notifications.isEmpty())
    me.registrationVersion = "2"
    message("e2")
    // With the backend's version bumped to 2, e2 shows the push's plain body, tagged with its
    // event id.
    assertEquals(listOf("e2" to "New message"), notifications.map { it.tag to it.notification.extras.getString(Notification.EXTRA_TEXT) })
  }
}
