package kz.dratara.messenger

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Group calls from their push or invite to the call screen, the joined service and the end. */
class GroupCallTest : AppTest() {
  /**
   * Reads the notification the service last put in the foreground, so it shows the current state,
   * whether ringing or joined.
   */
  private fun notification(service: DrataraGroupCallService) = shadowOf(service).lastForegroundNotification

  /**
   * Builds the call screen from the intent saved in that notification's full-screen PendingIntent
   * and returns the screen's first content view. The tests find its parts by index: child 0 holds
   * the title, child 2 answers and child 3 declines.
   */
  private fun screen(service: DrataraGroupCallService): ViewGroup =
    Robolectric.buildActivity(DrataraGroupCallActivity::class.java, shadowOf(notification(service).fullScreenIntent).savedIntent)
      .setup().get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

  /**
   * Converts the pending action to a plain map, or gives null when the module resolves with none,
   * as happens after an acknowledge.
   */
  private fun action() = (call { device.getGroupCallAction(it) }.value as ReadableMap?)?.toHashMap()

  /**
   * Sends the invitation's fields plus the owner, the media kind, the origin, the invitationId as
   * nativeCallId and the session id; the returned Answer's error shows whether the module accepted
   * the join.
   */
  private fun joined(sessionId: String, isVideo: Boolean = true) = call {
    device.groupCallJoined(Arguments.makeNativeMap(invitation.json.toMap() + mapOf("ownerId" to owner, "isVideo" to isVideo,
      "serverUrl" to "https://api.messenger.example", "nativeCallId" to invitation.json.getString("invitationId"), "sessionId" to sessionId)), it)
  }

  /** Answers on the call screen, then joins as the JavaScript side does once the backend took the session. */
  private fun join(isVideo: Boolean = true): DrataraGroupCallService {
    val service = ring(isVideo)
    // Both permissions are granted before answering so that the join can keep microphone and
    // camera; the permission test below answers without them.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    // settle lets the stored answer action and its session id be written before action() reads
    // them.
    screen(service).getChildAt(2).performClick()
    settle()
    val sessionId = action()!!["sessionId"] as String
    backend.join(invitation, me, sessionId)
    assertNull(joined(sessionId, isVideo).error)
    return service
  }

  /**
   * idleFor advances the main looper's fake clock and runs what falls due; for example, poll(15)
   * fires everything scheduled within 15 seconds, and settle then finishes the work those
   * callbacks handed to the executors.
   */
  private fun poll(seconds: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    settle()
  }

  /**
   * action is what JavaScript should still find: null when the end came from JavaScript itself or
   * from another device.
   */
  private fun assertEndedWithAction(action: String?) {
    assertNull(DrataraGroupCalls.current(app))
    assertEquals(action, action()?.get("action"))
  }

  @Test fun aPushRingsWithTheIncomingCallNotificationAndTheCallScreen() {
    val shown = notification(ring())
    // ring() defaults to video, so the text is the incoming video-call wording under the group's
    // name; the request list shows that the app called the push status endpoint while ringing.
    assertEquals(listOf("Team", "Входящий групповой видеозвонок"),
      listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { shown.extras.getCharSequence(it).toString() })
    assertEquals(DrataraGroupCallActivity::class.java.name, shadowOf(shown.fullScreenIntent).savedIntent.component!!.className)
    assertTrue("/api/group-calls/push/status" in backend.requests)
  }

  @Test fun reportGroupCallInviteRingsAndRejectsABadOwnerOrServer() {
    configure()
    invitation = backend.call("Team", false, 30, me)
    fun report(vararg values: Pair<String, Any>) = call {
      device.reportGroupCallInvite(Arguments.makeNativeMap(invitation.json.toMap() + values), it)
    }
    // An owner other than the configured one, and then an origin other than the binding's, are
    // both rejected, and neither leaves a current call behind.
    assertEquals("E_GROUP_CALL", report("ownerId" to "nobody", "serverUrl" to "https://api.messenger.example").error)
    assertEquals("E_GROUP_CALL", report("ownerId" to owner, "serverUrl" to "https://example.org").error)
    assertNull(DrataraGroupCalls.current(app))
    assertNull(report("ownerId" to owner, "serverUrl" to "https://api.messenger.example").error)
    // The backend placed this invitation with isVideo false, so the service shows the audio-call
    // wording.
    assertEquals("Входящий групповой аудиозвонок", notification(startedCallService()!!).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
  }

  @Test fun answeringStoresAnActionForJavaScriptUntilItIsAcknowledged() {
    val events = mutableListOf<String>()
    (app as ReactApplication).reactHost.currentReactContext!!.addDeviceEventListener { events += it }
    val screen = screen(ring())
    assertEquals("Team", (screen.getChildAt(0) as TextView).text)
    screen.getChildAt(2).performClick()
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component!!.className)
    // The listener collects the names of device events, so exactly one DrataraGroupCallAction
    // event is expected.
    assertEquals(listOf("DrataraGroupCallAction"), events)
    val answer = action()!!
    assertEquals("answer", answer["action"])
    // The answer stays stored, and action() keeps returning it, until ackGroupCallAction is called
    // with its actionId.
    call { device.ackGroupCallAction(answer["actionId"] as String, it) }
    assertNull(action())
  }

  @Test fun declineOnTheCallScreenEndsTheCallAndTellsTheBackend() {
    // Child 3 is decline: the call ends, an end action is left for JavaScript, and the backend
    // records the invitation as Declined.
    ring().let(::screen).getChildAt(3).performClick()
    settle()
    assertEndedWithAction("end")
    assertEquals("Declined", invitation.status)
  }

  @Test fun theNotificationsEndButtonEndsTheCall() {
    // The notification's end button is its EXTRA_DECLINE_INTENT; sending it ends the call the same
    // way decline on the screen does.
    notification(ring()).extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
    settle()
    assertEndedWithAction("end")
  }

  @Test fun aJoinedCallStaysInAnOngoingServiceWhileTheHeartbeatRenewsItsLease() {
    val service = join()
    // lastLeaseElapsed is read before and after 15 seconds of polling, and it must grow, which
    // shows the lease was renewed.
    val lease = DrataraGroupCalls.current(app)!!.getLong("lastLeaseElapsed")
    // A video join runs the service with both the microphone and the camera types.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)
    assertEquals("Групповой звонок", notification(service).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    poll(15)
    assertTrue(DrataraGroupCalls.current(app)!!.getLong("lastLeaseElapsed") > lease)
    // Once the backend marks the invitation Ended, the next poll ends the call here.
    invitation.change("Ended")
    poll(15)
    assertEndedWithAction("end")
  }

  @Test fun aLapsedLeaseEndsTheCall() {
    join(isVideo = false)
    backend.stop()
    // With the backend stopped, no renewal can succeed, yet the call is still joined after 4 × 15
    // = 60 seconds of polling.
    repeat(4) { poll(15) }
    assertTrue(DrataraGroupCalls.current(app)!!.optBoolean("joined"))
    // By 105 seconds the call has ended, with an end action.
    repeat(3) { poll(15) }
    assertEndedWithAction("end")
    // A new backend is started so that stopApp has one to stop.
    backend = Backend.start()
  }

  @Test fun withoutThePermissionOrWithTheAppHiddenAJoinedCallEnds() {
    // The first pass answers without any permission granted; the second grants the permissions but
    // pauses MainActivity. Either way, reporting the join is expected to end the call.
    for (hidden in listOf(false, true)) {
      val service = ring()
      if (hidden) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        main.pause()
      }
      screen(service).getChildAt(2).performClick()
      settle()
      joined(action()!!["sessionId"] as String)
      assertEndedWithAction("end")
    }
  }

  @Test fun groupCallEndedEndsTheSessionForGood() {
    join()
    val sessionId = invitation.json.getString("acceptedSessionId")
    // The end comes from JavaScript, so no action is left; afterwards the backend invitation reads
    // Ended and joining the same session again fails.
    call { device.groupCallEnded(invitation.json.getString("invitationId"), sessionId, it) }
    assertEndedWithAction(null)
    assertEquals("Ended", invitation.status)
    assertEquals("E_GROUP_CALL", joined(sessionId).error)
  }

  @Test fun dismissGroupCallDropsARingingInvitation() {
    val service = ring()
    call { device.dismissGroupCall(invitation.json.getString("invitationId"), it) }
    assertEndedWithAction(null)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test fun aCallAnsweredElsewhereStopsRingingHereWithoutAnAction() {
    val service = ring()
    // A different installation takes the call on the backend; within 2 seconds of polling this
    // device stops ringing, leaves no action, and its service stops itself.
    backend.join(invitation, backend.register(), java.util.UUID.randomUUID().toString())
    poll(2)
    assertEndedWithAction(null)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test fun aNewCallRightAfterTheLastOneRingsInItsOwnServiceOnTheOpenScreen() {
    val first = ring()
    val screen = Robolectric.buildActivity(DrataraGroupCallActivity::class.java, shadowOf(notification(first).fullScreenIntent).savedIntent).setup()
    device.dismissGroupCall(invitation.json.getString("invitationId"), Answer())
    shadowOf(Looper.getMainLooper()).idle()
    // The first service has stopped itself, and the next call arrives before Android destroys it.
    invite(isVideo = false)
    val next = startedCallService()!!
    // The screen that was opened for the first call receives the second call's intent and must
    // still be open one second later.
    screen.newIntent(shadowOf(notification(next).fullScreenIntent).savedIntent)
    poll(1)
    assertFalse(screen.get().isFinishing)
  }

  @Test fun aRingingCallThatExpiresIsEndedByThePoll() {
    ring(seconds = 2)
    // The invitation rings for only 2 seconds, but 2 seconds of fake looper time do not end it.
    poll(2)
    assertTrue(DrataraGroupCalls.current(app) != null)
    Thread.sleep(2000)
    // Only after 2 real seconds have passed does the next poll end the call with an end action.
    poll(2)
    assertEndedWithAction("end")
  }
}
