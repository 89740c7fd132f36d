package kz.dratara.messenger

import android.app.Application
import android.os.Looper
import backend.Backend
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class Answer : Promise {
  @Volatile var value: Any? = null
  @Volatile var error: String? = null
  val done = CountDownLatch(1)

  override fun resolve(value: Any?) {
    this.value = value
    done.countDown()
  }

  override fun reject(code: String, message: String) {
    error = code
    done.countDown()
  }
}

/**
 * Android as Robolectric plays it, MainActivity launched and resumed, the DrataraDevice module that
 * the React host made, and the backend stand-in with one registered installation.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  val app: Application = RuntimeEnvironment.getApplication()
  val owner = UUID.randomUUID().toString()
  lateinit var backend: Backend
  lateinit var me: Backend.Installation
  val main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
  lateinit var device: DrataraDeviceModule
  private val services = mutableListOf<ServiceController<DrataraGroupCallService>>()

  @Before fun startApp() {
    backend = Backend.start()
    me = backend.register()
    main.setup()
    device = (app as ReactApplication).reactHost.nativeModules["DrataraDevice"] as DrataraDeviceModule
  }

  @After fun stopApp() {
    device.clearPush(Answer())
    settle()
    while (startedCallService() != null) {}
    services.forEach { it.destroy() }
    if (DrataraActivityState.resumed) main.pause()
    backend.stop()
  }

  /** Waits for the app's background work and runs what it posted to the main thread. */
  fun settle() {
    repeat(2) {
      DrataraPushStore.executor.submit {}.get()
      DrataraGroupCalls.executor.submit {}.get()
      shadowOf(Looper.getMainLooper()).idle()
      // Android destroys a service that stopped itself.
      services.removeAll { service -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
    }
  }

  fun call(block: (Promise) -> Unit) = Answer().also {
    block(it)
    it.done.await(10, TimeUnit.SECONDS)
    settle()
  }

  fun configure(vararg values: Pair<String, String?>) = call {
    device.configurePush(Arguments.makeNativeMap(mapOf("serverUrl" to "https://api.messenger.example",
      "installationId" to me.id, "installationSecret" to me.secret, "registrationVersion" to me.registrationVersion,
      "ownerId" to owner).plus(values).filterValues { it != null }), it)
  }

  fun diagnostics() = (call { device.pushDiagnostics(it) }.value as com.facebook.react.bridge.ReadableMap).toHashMap()

  /** Delivers a push as the Firebase SDK does. */
  fun push(vararg data: Pair<String, String>) =
    Robolectric.buildService(DrataraMessagingService::class.java).create().get()
      .onMessageReceived(RemoteMessage.Builder("sender").setData(mapOf(*data)).build())
      .also { settle() }

  lateinit var invitation: Backend.Invitation

  fun JSONObject.toMap() = keys().asSequence().associateWith { get(it) }

  /** The backend places a call to this installation; its push reaches the app and the service starts. */
  fun ring(isVideo: Boolean = true, seconds: Long = 30): DrataraGroupCallService {
    configure()
    invite(isVideo, seconds)
    return startedCallService()!!
  }

  /** The backend places a call to this installation and its push reaches the app. */
  fun invite(isVideo: Boolean = true, seconds: Long = 30) {
    invitation = backend.call("Team", isVideo, seconds, me)
    push(*invitation.json.toMap().map { it.key to it.value.toString() }.toTypedArray(),
      "type" to "dratara.group-call", "protocol" to "2", "installationId" to me.id, "registrationVersion" to "1")
  }

  /** Starts the group-call service as Android does for the app's last start request, if any. */
  fun startedCallService(): DrataraGroupCallService? {
    val intent = shadowOf(app).nextStartedService ?: return null
    return Robolectric.buildService(DrataraGroupCallService::class.java, intent).create().startCommand(0, 1)
      .also { services += it; settle() }.get()
  }
}
