/*
 * Keeps an ongoing group call alive as a foreground service and shows its ringing or in-call
 * notification. Callers go through the companion's launch, refresh, ring and dismiss, which run
 * one at a time on the main looper and either start the service or refresh the live instance. Once
 * promoted, refreshForeground picks the foreground type and wake-lock length from the call's
 * "joined" flag and starts the poll loop. The loop reads DrataraGroupCalls.current and ends the
 * call or dismisses the service when the state is gone or expired.
 */
package kz.dratara.messenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class DrataraGroupCallService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private var wake: PowerManager.WakeLock? = null
  private var promoted = false
  private var mediaStarted = false
  private var running = false

  // Polls the call state: short interval while ringing, longer once joined.
  private val poll = object : Runnable {
    override fun run() {
      // finishService clears running, so a run that was already queued stops here instead of
      // rescheduling.
      if (!running) return
      val context = applicationContext
      val current = DrataraGroupCalls.current(context)
      if (current == null) {
        dismiss(context)
        return
      }
      if (DrataraGroupCalls.leaseExpired(current)) {
        DrataraGroupCalls.end(context, current.optString("nativeCallId"), current.optString("sessionId"), report = true)
        return
      }
      // The pending-expiry check applies only before joining; a joined call is limited only by its
      // lease.
      if (!current.optBoolean("joined") && DrataraGroupCalls.pendingExpired(current, System.currentTimeMillis())) {
        DrataraGroupCalls.end(context, current.optString("nativeCallId"), current.optString("sessionId"), report = true)
        return
      }
      DrataraGroupCalls.executor.execute {
        try {
          DrataraGroupCalls.tick(applicationContext)
        } finally {
          // Rescheduling sits in finally so a throwing tick never stops the loop; the delay is 15
          // s once joined and 2 s while ringing.
          handler.postDelayed(this, if (DrataraGroupCalls.current(applicationContext)?.optBoolean("joined") == true) 15000L else 2000L)
        }
      }
    }
  }

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The start requested by launch has now arrived, so launch and dismiss may act again.
    starting = false
    val current = DrataraGroupCalls.current(this)
    if (current == null) {
      // If the call vanished between launch and this start, the service still promotes itself with
      // the startup snapshot before stopping.
      finishPendingStart(intent?.getStringExtra("startup"))
      return START_NOT_STICKY
    }
    refreshForeground(current)
    return START_NOT_STICKY
  }

  private fun finishPendingStart(snapshot: String?) {
    // The promotion runs only once per instance; when refreshForeground already promoted, this
    // just stops the service.
    if (!promoted && snapshot != null) {
      try {
        val fallback = JSONObject(snapshot)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) startForeground(ID, notification(this, fallback), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        else startForeground(ID, notification(this, fallback))
        promoted = true
      } catch (_: Exception) {
      }
    }
    finishService()
  }

  private fun finishService() {
    // A stopping instance is no longer live, so a launch before its onDestroy starts a new one.
    if (instance === this) instance = null
    running = false
    handler.removeCallbacksAndMessages(null)
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun refreshForeground(current: JSONObject) {
    val wantsMedia = current.optBoolean("joined")
    try {
      if (wantsMedia && !mediaStarted) {
        // Media types need the app visible and the permissions granted; a failed check throws into
        // the catch below, which ends the call.
        check(DrataraActivityState.resumed) { "Accept while the app is visible" }
        check(checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED)
        if (current.optBoolean("isVideo")) check(checkSelfPermission(android.Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED)
      }
      // For example, a joined video call on API 33 gets MICROPHONE or CAMERA, a ringing call on
      // API 34 gets SHORT_SERVICE, and a ringing call on API 30 gets 0.
      val serviceType = when {
        wantsMedia && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or if (current.optBoolean("isVideo")) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
        !wantsMedia && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
        else -> 0
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, notification(this, current), serviceType)
      else startForeground(ID, notification(this, current))
      promoted = true
      mediaStarted = wantsMedia

      val lock = wake
      // The first wake lock lasts 4 h (14,400,000 ms) for a joined call or 65 s while ringing; a
      // later refresh renews it to 4 h only after joining.
      if (lock == null) {
        val power = getSystemService(Context.POWER_SERVICE) as PowerManager
        wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Dratara:groupCall").also { it.acquire(if (wantsMedia) 4 * 3600_000L else 65_000L) }
      } else if (wantsMedia) {
        if (lock.isHeld) lock.release()
        lock.acquire(4 * 3600_000L)
      }
      // Only the first successful refresh starts the poll loop, so repeated refreshes never post
      // it twice.
      if (!running) {
        running = true
        handler.post(poll)
      }
    } catch (error: Exception) {
      DrataraGroupCalls.end(this, current.optString("nativeCallId"), current.optString("sessionId"), report = true)
      // Here promoted may already be true, in which case this only stops the service.
      finishPendingStart(JSONObject().put("nativeCallId", current.getString("nativeCallId"))
        .put("chatName", current.optString("chatName", "Dratara")).put("action", true).toString())
    }
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    DrataraGroupCalls.current(this)?.let {
      DrataraGroupCalls.end(this, it.optString("nativeCallId"), it.optString("sessionId"), report = true)
    }
    stopSelf()
  }

  override fun onDestroy() {
    if (instance === this) instance = null
    running = false
    handler.removeCallbacksAndMessages(null)
    wake?.takeIf { it.isHeld }?.release()
    wake = null
    super.onDestroy()
  }

  /**
   * The system calls both onTimeout overloads when the foreground service outlives its allowed
   * time; the call state is cleared without reporting.
   */
  override fun onTimeout(startId: Int, foregroundServiceType: Int) {
    DrataraGroupCalls.clear(this)
    stopSelf()
  }

  override fun onTimeout(startId: Int) {
    DrataraGroupCalls.clear(this)
    stopSelf()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /**
     * The same ID is used by startForeground, direct notify and cancel, so every path replaces one
     * notification.
     */
    private const val ID = 176020
    private const val RING = "dratara.group.calls.incoming.v2"
    private const val ACTIVE = "dratara.group.calls.active.v2"
    private var instance: DrataraGroupCallService? = null
    /**
     * True from the start request until onStartCommand, so launch and dismiss do nothing while the
     * start is in flight.
     */
    private var starting = false
    /**
     * Posting every launch and dismiss to this main-looper handler orders them and serialises
     * access to instance and starting.
     */
    private val lifecycle = Handler(Looper.getMainLooper())

    fun launch(c: Context, media: Boolean = false) {
      val appContext = c.applicationContext
      lifecycle.post {
        val current = DrataraGroupCalls.current(appContext) ?: return@post
        if (starting) return@post
        val active = instance
        // A live service is refreshed in place instead of being started again.
        if (active != null) {
          active.refreshForeground(current)
          return@post
        }
        // Minimal snapshot so the service can still promote itself if the call is gone on start.
        val intent = Intent(appContext, DrataraGroupCallService::class.java).putExtra("startup", JSONObject()
          .put("nativeCallId", current.getString("nativeCallId"))
          .put("chatName", current.optString("chatName", "Dratara"))
          .put("action", true).toString())
        try {
          starting = true
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) appContext.startForegroundService(intent) else appContext.startService(intent)
        } catch (error: Exception) {
          starting = false
          // A call that is still ringing keeps a plain notification when the service cannot start;
          // a joined or connecting call is ended instead.
          val pending = current.optBoolean("joined") || current.has("action")
          if (!pending) {
            try {
              val notificationManager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
              notificationManager.notify(ID, notification(appContext, current))
            } catch (_: Exception) {
            }
            return@post
          }
          DrataraGroupCalls.end(appContext, current.optString("nativeCallId"), current.optString("sessionId"), report = true)
        }
      }
    }

    fun refresh(c: Context) {
      // launch only posts work, so these catches cover the setup before the post; ring also falls
      // back to a direct notification.
      try { launch(c) } catch (_: Exception) { }
    }
    fun ring(c: Context) {
      try { launch(c) } catch (_: Exception) {
        DrataraGroupCalls.current(c)?.let { current ->
          try {
            (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ID, notification(c, current))
          } catch (_: Exception) {
          }
        }
      }
    }
    fun dismiss(c: Context) {
      val appContext = c.applicationContext
      lifecycle.post {
        // A call that is present again, or a start in flight, cancels the dismissal.
        if (DrataraGroupCalls.current(appContext) != null || starting) return@post
        // A live instance finishes itself; otherwise stopService covers a service that has not yet
        // reached onCreate.
        instance?.finishService() ?: appContext.stopService(Intent(appContext, DrataraGroupCallService::class.java))
        (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(ID)
      }
    }

    /**
     * All PendingIntents share request code 0; the per-call, per-action data URI keeps them
     * distinct, and FLAG_UPDATE_CURRENT refreshes their extras.
     */
    private fun intent(c: Context, v: JSONObject, action: String) = PendingIntent.getActivity(c, 0,
      Intent(c, DrataraGroupCallActivity::class.java).setAction(action)
        .setData(Uri.parse("dratara-native-group://${v.getString("nativeCallId")}/$action"))
        .putExtra("nativeCallId", v.getString("nativeCallId"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun endIntent(c: Context, v: JSONObject) = PendingIntent.getBroadcast(c, 0,
      Intent(c, DrataraGroupCallActionReceiver::class.java).setAction("end")
        .setData(Uri.parse("dratara-native-group://${v.getString("nativeCallId")}/end"))
        .putExtra("nativeCallId", v.getString("nativeCallId")),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun notification(c: Context, v: JSONObject): Notification {
      val manager = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val joined = v.optBoolean("joined")
      // A snapshot carrying "action" means connecting, which is treated like joined: quiet
      // channel, ongoing style and no answer action.
      val connecting = v.has("action")
      val active = joined || connecting
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Both channels are created on every build so the ringtone channel exists before its first
        // use.
        manager.createNotificationChannel(NotificationChannel(RING,
          "Групповые звонки",
          NotificationManager.IMPORTANCE_HIGH).apply {
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            enableVibration(true)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
              AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
          })
        manager.createNotificationChannel(NotificationChannel(ACTIVE,
          "Активные групповые звонки",
          NotificationManager.IMPORTANCE_LOW).apply { setSound(null, null); enableVibration(false) })
      }
      val name = v.optString("chatName", "Dratara").ifBlank { "Dratara" }
      val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(c, if (active) ACTIVE else RING) else Notification.Builder(c)
      b.setSmallIcon(c.resources.getIdentifier("dratara_notification_icon", "drawable", c.packageName))
        .setContentTitle(name)
        .setContentText(if (joined) "Групповой звонок" else if (connecting) "Подключение…" else "Входящий групповой ${if (v.optBoolean("isVideo")) "видеозвонок" else "аудиозвонок"}")
        .setCategory(Notification.CATEGORY_CALL)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(intent(c, v, "open"))
        .setColor(Color.rgb(7, 128, 117))
      val end = endIntent(c, v)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        val caller = Person.Builder().setName(name).setImportant(true).build()
        // From API 31 CallStyle supplies the end and answer buttons; older versions add equivalent
        // actions by hand below.
        b.setStyle(if (active) Notification.CallStyle.forOngoingCall(caller, end)
          else Notification.CallStyle.forIncomingCall(caller, end, intent(c, v, "answer")).setIsVideo(v.optBoolean("isVideo")))
      } else {
        b.setPriority(Notification.PRIORITY_MAX)
          .addAction(Notification.Action.Builder(null, if (joined) "Завершить" else "Отклонить", end).build())
        if (!active) b.addAction(Notification.Action.Builder(null, "Ответить", intent(c, v, "answer")).build())
      }
      if (!active) {
        // On API 34+ the full-screen intent is set only when the system allows it; otherwise the
        // notification just alerts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()) b.setFullScreenIntent(intent(c, v, "open"), true)
        // The timeout is the time left until expiry, clamped to 1..60,000 ms; for example 30 s
        // left gives 30,000, while a past or unparsed expiry (0) gives 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter((expiry(v) - System.currentTimeMillis()).coerceIn(1L, 60_000L))
      }
      return b.build()
    }

    private fun expiry(v: JSONObject): Long {
      // A missing expiresAt yields 0.
      val value = v.opt("expiresAt")?.toString() ?: return 0L
      // A purely numeric value counts as seconds, so 120 becomes 120,000 ms.
      value.toLongOrNull()?.let { return it * 1000L }
      return try {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        // A fractional part such as ".123" is removed and "+00:00" becomes "Z" so the fixed UTC
        // pattern can parse it; any failure yields 0.
        format.parse(value.replace(Regex("\\.\\d+"), "").replace("+00:00", "Z"))?.time ?: 0L
      } catch (_: Exception) {
        0L
      }
    }
  }
}
