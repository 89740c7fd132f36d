/*
 * Shows an incoming push message as a chat notification, or drops it. present reads the stored
 * binding and asks the server for a preview over HTTPS. It then checks again that the activity is
 * not resumed and that the binding's registrationVersion did not change during the request. The
 * message data is given a per-chat tag, converted into Expo's Notification model through the
 * Firebase delegate, and posted through an Expo presentation delegate whose createNotification
 * hook hands the result to decorate. decorate rebuilds the notification in messaging style and
 * carries earlier messages forward, and avatar supplies a decoded or drawn sender image.
 */
package kz.dratara.messenger

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.service.delegates.ExpoPresentationDelegate
import expo.modules.notifications.service.delegates.FirebaseMessagingDelegate
import java.io.ByteArrayOutputStream
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object DrataraNotifications {
    fun present(context: Context, message: RemoteMessage) {
        // Without a stored binding no preview can be requested, so the message is dropped.
        val binding = DrataraPushStore.binding(context) ?: return
        val preview = preview(context, message, binding)
        // This check runs after the preview request, which can take up to its 3-second connect and
        // read timeouts.
        if (DrataraActivityState.resumed) return
        val active = DrataraPushStore.binding(context) ?: return
        // A changed registrationVersion means the preview belongs to an older registration, so
        // nothing is shown.
        if (active.optString("registrationVersion") != binding.optString("registrationVersion")) return
        if (preview?.optBoolean("suppressed") == true) return
        // With a preview, every message of one chat shares one tag, e.g. registrationVersion 7 and
        // chatId 42 give "dratara.chat.7.42", so each message replaces the chat's notification.
        // Without a preview the data tag is used, then eventId, and a message with neither is
        // dropped.
        val tag = if (preview != null) "dratara.chat.${binding.getString("registrationVersion")}.${preview.getString("chatId")}" else message.data["tag"] ?: message.data["eventId"] ?: return
        val delivered = message.data.toMutableMap().apply {
            this["tag"] = tag
            if (preview != null) this["threadIdentifier"] = "dratara.messages.${binding.getString("registrationVersion")}"
        }
        // Payload exposes the delegate's createNotification to turn the rewritten message into
        // Expo's model. The sender falls back to "dratara" when from is null.
        val rebuilt = Payload(context).convert(
            RemoteMessage.Builder(message.from ?: "dratara").setData(delivered).build()
        )
        // The anonymous subclass lets Expo build the notification and then passes it through
        // decorate before it is posted.
        object : ExpoPresentationDelegate(context) {
            override suspend fun createNotification(
                notification: Notification,
                notificationBehavior: NotificationBehaviorRecord?,
            ): android.app.Notification {
                val built = super.createNotification(notification, notificationBehavior)
                return decorate(context, built, preview, tag)
            }
        }.presentNotification(rebuilt, null)
    }

    private fun decorate(
        context: Context,
        built: android.app.Notification,
        content: JSONObject?,
        tag: String,
    ): android.app.Notification {
        val smallIcon = IconCompat.createWithResource(
            context,
            context.resources.getIdentifier("dratara_notification_icon", "drawable", context.packageName),
        )
        // The builder starts from Expo's notification. The public version with generic text is
        // what VISIBILITY_PRIVATE shows on a secure lock screen.
        val replicated = NotificationCompat.Builder(context, built)
            .setSmallIcon(smallIcon)
            .setColor(Color.rgb(0, 92, 75))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setPublicVersion(
                NotificationCompat.Builder(context, "dratara_messages")
                    .setSmallIcon(
                        context.resources.getIdentifier(
                            "dratara_notification_icon",
                            "drawable",
                            context.packageName,
                        ),
                    )
                    .setContentTitle("Dratara")
                    .setContentText("Новое сообщение")
                    .build(),
            )
        // Without a preview only branding and privacy settings are applied.
        if (content == null) return replicated.build()

        val sender = Person.Builder()
            .setName(content.getString("senderName"))
            .setKey(content.getString("senderId"))
            .setIcon(IconCompat.createWithBitmap(avatar(content)))
            .build()
        val group = content.optBoolean("isGroup")
        val messaging = NotificationCompat.MessagingStyle(Person.Builder().setName("Вы").build())
            .setGroupConversation(group)
        if (group) messaging.setConversationTitle(content.optString("chatName"))
        // The notification currently shown under the same tag supplies the earlier messages of
        // this chat.
        val active = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .activeNotifications
            .firstOrNull { it.tag == tag }
            ?.notification
        val existing = active?.let(NotificationCompat.MessagingStyle::extractMessagingStyleFromNotification)
        // Only the last four earlier messages are kept, so the style holds at most five.
        val carried = existing?.messages?.takeLast(4).orEmpty()
        carried.forEach(messaging::addMessage)
        // A blank text or the literal string "null" falls back to a label chosen by kind.
        val text = content.optString("text").takeIf { it.isNotBlank() && it != "null" }
            ?: when (content.optString("kind")) {
                "Voice" -> "Голосовое сообщение"
                "File" -> "Вложение"
                else -> "Новое сообщение"
            }
        // Only the first 19 characters are parsed as UTC, which drops fractional seconds and any
        // zone suffix. A missing or unparsable sentAt uses the current time.
        val timestamp = try {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(content.getString("sentAt").take(19))!!.time
        } catch (_: Exception) {
            System.currentTimeMillis()
        }
        messaging.addMessage(text, timestamp, sender)
        // The count is the carried messages plus the new one, e.g. 4 + 1 = 5.
        // setOnlyAlertOnce(false) makes each replacement under the same tag alert again.
        replicated.setStyle(messaging)
            .setContentTitle(if (group) content.optString("chatName") else sender.name)
            .setContentText(text)
            .setLargeIcon(avatar(content))
            .setNumber(carried.size + 1)
            .setWhen(timestamp)
            .setOnlyAlertOnce(false)
        return replicated.build()
    }

    private class Payload(context: Context) : FirebaseMessagingDelegate(context) {
        fun convert(message: RemoteMessage) = createNotification(message)
    }

    /**
     * Posts the installation credentials and eventId to the preview endpoint. Returns the parsed
     * preview, a suppressed marker, or null.
     */
    private fun preview(
        context: Context,
        message: RemoteMessage,
        binding: JSONObject,
    ): JSONObject? {
        val eventId = message.data["eventId"]
        var connection: HttpsURLConnection? = null
        return try {
            val body = JSONObject()
                .put("installationId", binding.getString("installationId"))
                .put("installationSecret", binding.getString("installationSecret"))
                .put("registrationVersion", binding.getString("registrationVersion"))
                .put("eventId", eventId)
                .toString()
                .toByteArray()
            val origin = binding.getString("serverUrl").trimEnd('/')
            connection = URI("$origin/api/push/preview").toURL().openConnection() as HttpsURLConnection
            connection.requestMethod = "POST"
            // A redirect is not followed; its 3xx status falls to the null branch.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 3_000
            connection.readTimeout = 3_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            // The status is stored for every response, not only 200.
            DrataraPushStore.preferences(context)
                .edit()
                .putInt("previewStatus", connection.responseCode)
                .apply()
            // 403 and 404 both mean the notification is to be suppressed
            when (if (connection.responseCode in listOf(403, 404)) 403 else connection.responseCode) {
                200 -> {
                    val data = connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        // At most 400,000 bytes are read. A body that reaches the cap counts as
                        // too large and gives null.
                        while (output.size() < 400_000) {
                            val read = input.read(buffer, 0, minOf(buffer.size, 400_000 - output.size()))
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }.takeIf { it.size < 400_000 } ?: return null
                    // The reply must echo the same eventId. optString never returns null, so a
                    // message without an eventId always gets null here.
                    JSONObject(String(data)).takeIf { it.optString("eventId") == eventId }
                }
                403 -> JSONObject().put("suppressed", true)
                else -> null
            }
        } catch (error: Exception) {
            // Any failure, such as a timeout, bad URL or bad JSON, records only the exception
            // class name. The message is then shown without a preview.
            DrataraPushStore.preferences(context).edit().putString("previewFailure", error.javaClass.simpleName).apply()
            null
        } finally {
            // The connection is released on every path, including early returns and exceptions.
            connection?.disconnect()
        }
    }

    /**
     * Decodes avatarBase64 when it is shorter than 350,000 characters and its image is 1 to 8192
     * pixels per side. Otherwise it draws a 96-pixel circle with initials.
     */
    private fun avatar(value: JSONObject): Bitmap {
        value.optString("avatarBase64")
            .takeIf { it.isNotBlank() && it.length < 350_000 }
            ?.let {
                try {
                    val bytes = Base64.decode(it, Base64.DEFAULT)
                    // This first pass reads only the dimensions, without allocating pixels.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    if (bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192) {
                        var sample = 1
                        // sample doubles until both sides fit within 160. For 1000x600 it goes 1,
                        // 2, 4, 8, so the image decodes near 125x75.
                        while (bounds.outWidth / sample > 160 || bounds.outHeight / sample > 160) sample *= 2
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                            inSampleSize = sample
                        })
                    } else {
                        null
                    }
                } catch (_: Exception) {
                    null
                }
            }
            ?.let { return it }
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0, 92, 75) }
        canvas.drawCircle(48f, 48f, 48f, paint)
        paint.color = Color.WHITE
        paint.textSize = 38f
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        paint.textAlign = Paint.Align.CENTER
        // The initials are the first letters of the first two words, e.g. "john smith" gives "JS".
        // A blank name gives an empty string and a plain circle.
        val initials = value.optString("senderName")
            .trim()
            .split(Regex("\\s+"))
            .take(2)
            .joinToString("") { it.take(1) }
            .uppercase(Locale.ROOT)
        // ascent is negative and descent positive, so this baseline centres the text vertically on
        // the circle.
        canvas.drawText(initials, 48f, 48f - (paint.ascent() + paint.descent()) / 2f, paint)
        return bitmap
    }
}
