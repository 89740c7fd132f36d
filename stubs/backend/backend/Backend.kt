/*
 * Stand-in for the messenger's backend (https://api.messenger.example/), which cannot be had here:
 * a small HTTPS server on 127.0.0.1:443 with only the endpoints the app calls, answering from the
 * state it keeps (installations, chat events and their receipts, group-call invitations and their
 * sessions). Tests play the backend's other users through its plain methods. Its key store is the
 * tests' trust store (javax.net.ssl.trustStore), made for api.messenger.example.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class Backend private constructor(private val server: HttpsServer) {
  class Installation(val id: String, val secret: String, var registrationVersion: String)

  class Event(val installationId: String, val preview: JSONObject)

  class Invitation(val json: JSONObject, val installations: Set<String>) {
    val status: String get() = json.getString("status")

    fun change(status: String) = json.put("status", status).put("sequence", json.getLong("sequence") + 1)
  }

  val installations = mutableMapOf<String, Installation>()
  val events = mutableMapOf<String, Event>()
  /** installationId to the chats muted there. */
  val muted = mutableMapOf<String, MutableSet<String>>()
  /** installationId to the events delivered there. */
  val delivered = mutableMapOf<String, MutableSet<String>>()
  val invitations = mutableMapOf<String, Invitation>()
  val requests = mutableListOf<String>()

  fun register(): Installation = synchronized(this) {
    Installation(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "1").also { installations[it.id] = it }
  }

  /** Posts a chat event to an installation; the fields are those of the preview. */
  fun post(installation: Installation, chatId: String, senderName: String, text: String, avatarBase64: String? = null,
           chatName: String = "Chat", isGroup: Boolean = false): String = synchronized(this) {
    val eventId = UUID.randomUUID().toString()
    events[eventId] = Event(installation.id, JSONObject().put("eventId", eventId).put("chatId", chatId)
      .put("chatName", chatName).put("isGroup", isGroup).put("senderId", UUID.randomUUID().toString())
      .put("senderName", senderName).put("text", text).put("kind", "Text").put("sentAt", "2026-12-16T10:00:00Z")
      .put("avatarBase64", avatarBase64))
    eventId
  }

  /** Places a ringing call to the given installations, expiring in [seconds]. */
  fun call(chatName: String, isVideo: Boolean, seconds: Long, vararg to: Installation): Invitation = synchronized(this) {
    val id = UUID.randomUUID().toString()
    Invitation(JSONObject().put("invitationId", id).put("chatId", UUID.randomUUID().toString())
      .put("callId", UUID.randomUUID().toString()).put("callerId", UUID.randomUUID().toString())
      .put("callerDisplayName", "Caller").put("chatName", chatName).put("isVideo", isVideo)
      .put("expiresAt", System.currentTimeMillis() / 1000 + seconds).put("sequence", 1).put("status", "Ringing"),
      to.map { it.id }.toSet()).also { invitations[id] = it }
  }

  /** An installation's user joins the call with a new session, as the app's JavaScript side does. */
  fun join(invitation: Invitation, installation: Installation, sessionId: String) = synchronized(this) {
    invitation.change("Joined").put("acceptedSessionId", sessionId).put("acceptedInstallationId", installation.id)
  }

  fun stop() = server.stop(0)

  private fun handle(exchange: HttpExchange) {
    val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    val (status, answer) = synchronized(this) {
      requests += exchange.requestURI.path
      answer(exchange.requestURI.path.removePrefix("/api/"), body)
    }
    val bytes = answer?.toString()?.toByteArray() ?: ByteArray(0)
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun answer(path: String, body: JSONObject): Pair<Int, JSONObject?> {
    val installation = installations[body.optString("installationId")] ?: return 404 to null
    if (installation.secret != body.optString("installationSecret") ||
      installation.registrationVersion != body.optString("registrationVersion")) return 401 to null
    if (path.startsWith("push/")) {
      if (path == "push/receipts") {
        val ids = body.getJSONArray("eventIds")
        delivered.getOrPut(installation.id) { mutableSetOf() } += (0 until ids.length()).map(ids::getString)
        return 204 to null
      }
      val event = events[body.optString("eventId")]?.takeIf { it.installationId == installation.id } ?: return 404 to null
      if (event.preview.getString("chatId") in muted[installation.id].orEmpty()) return 403 to null
      return 200 to event.preview
    }
    val invitation = invitations[body.optString("invitationId")]?.takeIf { installation.id in it.installations }
      ?: return 404 to null
    val json = invitation.json
    if (invitation.status == "Ringing" && json.getLong("expiresAt") * 1000 <= System.currentTimeMillis()) invitation.change("Expired")
    val session = body.optString("sessionId")
    val live = invitation.status == "Joined" && json.optString("acceptedSessionId") == session
    return when (path.removePrefix("group-calls/push/")) {
      "status" -> 200 to json
      "heartbeat" -> (if (live) 204 else 410) to null
      "end" -> {
        if (invitation.status == "Ringing") invitation.change("Declined") else if (live) invitation.change("Ended")
        204 to null
      }
      else -> 404 to null
    }
  }

  companion object {
    fun start(): Backend {
      val keys = KeyStore.getInstance("PKCS12")
      val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
      File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
      val ssl = SSLContext.getInstance("TLS")
      ssl.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
      val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
      server.httpsConfigurator = HttpsConfigurator(ssl)
      server.executor = Executors.newCachedThreadPool()
      return Backend(server).also { backend ->
        server.createContext("/api/") { backend.handle(it) }
        server.start()
      }
    }
  }
}
