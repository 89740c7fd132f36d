package kz.dratara.messenger

import android.content.Context
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the push binding stored by configurePush, counts the chat messages received for it and
 * sends their delivery receipts to the binding's origin.
 */
internal object DrataraPushStore {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val gate = Any()

    fun preferences(c: Context) = c.getSharedPreferences("dratara.push.v1", Context.MODE_PRIVATE)

    /** Returns null when nothing is stored or on a parse error. */
    fun binding(c: Context): JSONObject? = try {
        preferences(c).getString("binding", null)?.let(::JSONObject)
    } catch (e: Exception) { null }

    fun configure(c: Context, binding: JSONObject) =
        check(preferences(c).edit().putString("binding", binding.toString()).commit())

    fun clear(c: Context) = synchronized(gate) {
        check(preferences(c).edit().remove("binding").remove("pending").commit())
    }

    private fun ids(c: Context, key: String) = preferences(c).getString(key, "")!!
        .split(',').filter { it.isNotEmpty() }

    /**
     * True only for an event of this binding's installation and registration that was not seen
     * before; it is then counted as received and its receipt is pending. The 256 most recent event
     * ids are remembered.
     */
    fun receive(c: Context, eventId: String, installationId: String, registrationVersion: String): Boolean =
        synchronized(gate) {
            val binding = binding(c) ?: return@synchronized false
            if (installationId != binding.optString("installationId") ||
                registrationVersion != binding.optString("registrationVersion") ||
                eventId in ids(c, "seen")
            ) return@synchronized false
            val preferences = preferences(c)
            check(preferences.edit()
                .putString("seen", (ids(c, "seen") + eventId).takeLast(256).joinToString(","))
                .putString("pending", (ids(c, "pending") + eventId).joinToString(","))
                .putInt("received", preferences.getInt("received", 0) + 1)
                .commit())
            true
        }

    fun pendingCount(c: Context) = ids(c, "pending").size

    /** Sends the pending receipts on the executor, off the caller's thread. */
    fun trigger(c: Context) {
        val context = c.applicationContext
        executor.execute { send(context) }
    }

    /**
     * A 2xx answer acknowledges the sent ids; lastStatus records the HTTP status, or the exception
     * class name when no answer came.
     */
    private fun send(c: Context) {
        val binding = binding(c) ?: return
        val eventIds = ids(c, "pending").ifEmpty { return }
        val server = DrataraProductionOrigin.normalize(binding.optString("serverUrl")) ?: return
        val status = try {
            val body = JSONObject().apply {
                listOf("installationId", "installationSecret", "registrationVersion")
                    .forEach { put(it, binding.getString(it)) }
                put("eventIds", JSONArray(eventIds))
            }
            val connection = URL("${server}api/push/receipts").openConnection() as HttpsURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 4000
                connection.readTimeout = 4000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                connection.responseCode
            } finally { connection.disconnect() }
        } catch (e: Exception) {
            preferences(c).edit().putString("lastStatus", e.javaClass.simpleName).commit()
            return
        }
        synchronized(gate) {
            val preferences = preferences(c)
            val edit = preferences.edit().putString("lastStatus", status.toString())
            if (status in 200..299) {
                edit.putString("pending", ids(c, "pending").filterNot { it in eventIds }.joinToString(","))
                    .putInt("acknowledged", preferences.getInt("acknowledged", 0) + eventIds.size)
                    .putLong("lastAcknowledgedAt", System.currentTimeMillis())
            }
            edit.commit()
        }
    }
}
