/*
 * Keeps at most one group-call record per device as JSON in private shared preferences, valid only
 * while its owner, server, installation and registration version match the push binding from
 * DrataraPushStore. Push data enters through receive and report, is confirmed by a server "status"
 * request, and update merges the reply, then saves and rings or clears through
 * DrataraGroupCallService. User actions, join confirmation and tick change that record; tick polls
 * status or sends heartbeats. Queued answer and end actions are handed out by pending until ack
 * removes them. Record changes take the gate lock; end notices run on the single executor.
 */
package kz.dratara.messenger

import android.content.Context
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal object DrataraGroupCalls {
    /**
     * A single thread runs the fire-and-forget "end" requests one at a time, in the order they
     * were queued.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Random per process, so a joined record carrying another nonce was joined in an earlier
     * process (see current).
     */
    private val processNonce = UUID.randomUUID().toString()
    /**
     * Monitor for all record changes; synchronized is reentrant, so locked methods such as update
     * and tick can call current and end.
     */
    private val gate = Any()

    private fun prefs(c: Context) = c.getSharedPreferences("dratara.group.calls.v2", Context.MODE_PRIVATE)

    /**
     * Yields null when the JSON is unparsable, the server does not normalize, or a stored action
     * names a different normalized server.
     */
    private fun read(c: Context): JSONObject? = try {
        val call = JSONObject(prefs(c).getString("call", null) ?: return null)
        val server = DrataraProductionOrigin.normalize(call.optString("serverUrl"))
            ?: return null
        val action = call.optJSONObject("action")
        if (action != null && DrataraProductionOrigin.normalize(action.optString("serverUrl")) != server) {
            return null
        }
        // The record is rewritten only when normalization changed a stored serverUrl; otherwise it
        // is returned untouched.
        if (call.optString("serverUrl") == server && (action == null || action.optString("serverUrl") == server)) {
            call
        } else call.put("serverUrl", server).also { action?.put("serverUrl", server); save(c, it) }
    } catch (e: Exception) { null }

    /**
     * Writes synchronously with commit, and check turns a false commit into an
     * IllegalStateException; null removes the record.
     */
    private fun save(c: Context, v: JSONObject?) = check(
        prefs(c).edit().apply { if (v == null) remove("call") else putString("call", v.toString()) }.commit())

    /**
     * Stored as one comma-joined string; an empty value splits to a single "" that the filter
     * drops.
     */
    private fun endedSessions(c: Context): List<String> = prefs(c).getString("endedSessions", "")!!
        .split(',').filter { it.isNotEmpty() }

    // Keeps only the 32 most recently ended sessions.
    private fun rememberEnd(c: Context, session: String) {
        // An unanswered call has no valid sessionId, so nothing is recorded for it.
        if (!DrataraGroupCallPolicy.validId(session)) return
        check(prefs(c).edit()
            .putString(
                "endedSessions",
                (endedSessions(c).filterNot { it == session } + session).takeLast(32).joinToString(","),
            )
            .commit())
    }

    /**
     * The ownerId check is on the binding, so a binding without a valid owner never matches any
     * record.
     */
    private fun matches(v: JSONObject, b: JSONObject) =
        v.optString("ownerId") == b.optString("ownerId") &&
            v.optString("serverUrl") == b.optString("serverUrl") &&
            v.optString("installationId") == b.optString("installationId") &&
            v.optString("registrationVersion") == b.optString("registrationVersion") &&
            DrataraGroupCallPolicy.validId(b.optString("ownerId"))

    /**
     * A record that fails the binding match yields null but stays stored. Unjoined records, and
     * joined ones from this process, are returned as stored.
     */
    fun current(c: Context): JSONObject? = synchronized(gate) {
        val call = read(c) ?: return@synchronized null
        val binding = DrataraPushStore.binding(c)
        if (binding == null || !matches(call, binding)) return@synchronized null
        if (!call.optBoolean("joined")) return@synchronized call
        if (call.optString("processNonce") == processNonce) return@synchronized call
        // A joined call left from an earlier process survives only while it is being answered.
        val action = call.optJSONObject("action")
        if (action?.optString("action") == "answer") {
            call.put("joined", false).put("processNonce", processNonce)
            save(c, call)
            return@synchronized call
        }
        // Any other stale joined call is deleted, its UI dismissed and the server told to end it;
        // its session is not added to the ended list.
        save(c, null)
        DrataraGroupCallService.dismiss(c)
        executor.execute { request(binding, call, "end") }
        null
    }

    /**
     * Gives the installation id only when the binding has a valid owner.
     */
    fun installation(c: Context): String? {
        val binding = DrataraPushStore.binding(c) ?: return null
        if (!DrataraGroupCallPolicy.validId(binding.optString("ownerId"))) return null
        return binding.optString("installationId")
    }

    /**
     * The owner, installation and server must already agree, so stamping can change only
     * registrationVersion.
     */
    fun rebind(c: Context, b: JSONObject) = synchronized(gate) {
        val call = read(c) ?: return@synchronized
        if (call.optString("ownerId") != b.optString("ownerId") ||
            call.optString("installationId") != b.optString("installationId") ||
            call.optString("serverUrl") != b.optString("serverUrl")
        ) return@synchronized
        save(c, stamp(call, b))
    }

    /**
     * Mutates v in place and returns it; getString throws if the binding lacks any of the four
     * keys.
     */
    private fun stamp(v: JSONObject, b: JSONObject) = v.also {
        listOf("ownerId", "serverUrl", "installationId", "registrationVersion")
            .forEach { key -> it.put(key, b.getString(key)) }
    }

    /**
     * Numbers and numeric strings are taken as seconds, so 90 becomes 90000 ms; null and
     * unparsable text become 0.
     */
    private fun date(v: Any?): Long = when (v) {
        is Number -> v.toLong() * 1000
        null -> 0L
        else -> {
            val raw = v.toString()
            raw.toLongOrNull()?.times(1000) ?: try {
                // Fractional seconds are stripped and a "+00:00" suffix becomes "Z" before strict
                // UTC parsing, so "...T10:00:00.5+00:00" parses like "...T10:00:00Z"; other
                // offsets fail and give 0.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
                    .parse(raw
                        .replace(Regex("\\.\\d+"), "")
                        .replace(Regex("\\+00:00$"), "Z"))?.time ?: 0L
            } catch (e: Exception) { 0L }
        }
    }

    /**
     * Returns null when a required field is missing or mistyped or the status name is unknown; a
     * missing status counts as Ringing.
     */
    private fun invitation(v: JSONObject) = try {
        DrataraGroupInvitation(
            v.getString("invitationId"),
            v.getString("chatId"),
            v.getString("callId"),
            v.getString("callerId"),
            v.optString("callerDisplayName", v.optString("callerName")),
            v.getString("chatName"),
            v.getBoolean("isVideo"),
            date(v.opt("expiresAt")),
            v.getLong("sequence"),
            DrataraGroupCallStatus.valueOf(v.optString("status", "Ringing")),
            v.optString("acceptedSessionId").takeIf(DrataraGroupCallPolicy::validId),
            v.optString("acceptedInstallationId").takeIf(DrataraGroupCallPolicy::validId),
        )
    } catch (e: Exception) { null }

    /**
     * Blocks the calling thread; it returns null on a bad server, a transport error, other non-2xx
     * codes or an unparsable body.
     */
    private fun request(b: JSONObject, v: JSONObject, operation: String): JSONObject? {
        val server = DrataraProductionOrigin.normalize(b.optString("serverUrl")) ?: return null
        val body = JSONObject().apply {
            listOf("installationId", "installationSecret", "registrationVersion")
                .forEach { put(it, b.getString(it)) }
            // Without an invitationId the callId is sent under that key.
            put("invitationId", v.optString("invitationId", v.optString("callId")))
            listOf("callId", "sessionId")
                .filter { DrataraGroupCallPolicy.validId(v.optString(it)) }
                .forEach { put(it, v.getString(it)) }
        }
        // The operation is the last path segment; this file uses "status", "heartbeat" and "end".
        val connection = URL("${server}api/group-calls/push/$operation")
            .openConnection() as HttpsURLConnection
        return try {
            // Redirects are not followed, so a 3xx reply counts as a non-2xx status and yields
            // null.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use {
                it.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            val status = connection.responseCode
            // These codes become {"invalid": true}, which callers treat as a call the server no
            // longer knows; a 2xx body, or {} when blank, is tagged with "_http" so tick can
            // detect 204.
            if (status in listOf(401, 403, 404, 410)) JSONObject().put("invalid", true)
            else if (status !in 200..299) null
            else (connection.inputStream.use { it.reader(Charsets.UTF_8).readText() }
                .takeIf(String::isNotBlank)?.let(::JSONObject) ?: JSONObject()).put("_http", status)
        } catch (e: Exception) { null }
        finally { connection.disconnect() }
    }

    /**
     * Only protocol "2" payloads addressed to the current installation and registration version
     * are considered.
     */
    fun receive(c: Context, data: Map<String, String>) {
        if (data["protocol"] != "2") return
        val binding = DrataraPushStore.binding(c) ?: return
        if (data["installationId"] != binding.optString("installationId") ||
            data["registrationVersion"] != binding.optString("registrationVersion") ||
            !DrataraGroupCallPolicy.validId(binding.optString("ownerId"))
        ) return
        // All map values are strings; org.json's getBoolean and getLong still accept text such as
        // "true" or "12".
        val value = JSONObject(data)
        val invitation = invitation(value) ?: return
        // Only an invitation that can ring now is reported, and report makes its network request
        // on this thread.
        if (DrataraGroupCallPolicy.valid(invitation) && invitation.canRing(System.currentTimeMillis())) {
            report(c, value, binding)
        }
    }

    /**
     * The pushed payload is never saved directly; only the server's status reply reaches update.
     */
    fun report(c: Context, value: JSONObject, b: JSONObject? = DrataraPushStore.binding(c)) {
        if (b == null) return
        if (value.has("ownerId") && value.optString("ownerId") != b.optString("ownerId")) return
        if (value.has("serverUrl") &&
            DrataraProductionOrigin.normalize(value.optString("serverUrl")) != b.optString("serverUrl")
        ) return
        val invitation = invitation(value) ?: return
        if (!DrataraGroupCallPolicy.valid(invitation)) return
        // An "invalid" reply or a failed request leaves the stored state unchanged.
        request(b, value, "status")?.takeUnless { it.optBoolean("invalid") }
            ?.let { update(c, it, b) }
    }

    /**
     * The binding is reloaded because it may have changed during the network request; a mismatch
     * drops the reply.
     */
    private fun update(c: Context, value: JSONObject, binding: JSONObject) = synchronized(gate) {
        val b = DrataraPushStore.binding(c) ?: return@synchronized
        if (!listOf("ownerId", "installationId", "registrationVersion", "serverUrl")
                .all { b.optString(it) == binding.optString(it) }) return@synchronized
        val invitation = invitation(value) ?: return@synchronized
        val known = current(c)
        // A joined call ignores replies that still say Ringing.
        if (known?.optBoolean("joined") == true && invitation.status == DrataraGroupCallStatus.Ringing) return@synchronized
        // A different invitation cannot displace a joined call or one that can still ring.
        if (known != null && matches(known, binding) && known.optString("invitationId") != invitation.invitationId) {
            if (known.optBoolean("joined") || this.invitation(known)?.canRing(System.currentTimeMillis()) == true) return@synchronized
        }
        // The stored record is reused only for the same invitation id.
        val matched = known?.takeIf { matches(it, binding) && it.optString("invitationId") == invitation.invitationId }
        val existing = matched?.let { this.invitation(it) }
        if (!DrataraGroupCallPolicy.acceptUpdate(existing, invitation, System.currentTimeMillis())
        ) return@synchronized
        // A copy is stamped, so the reply object is not mutated.
        val incoming = stamp(JSONObject(value.toString()), binding)
        // These fields exist only locally, so they are carried over from the matched record.
        listOf("action", "sessionId", "joined", "nativeCallId", "answerDeadline")
            .forEach { key -> matched?.takeIf { it.has(key) }?.let { incoming.put(key, it.get(key)) } }
        if (invitation.status == DrataraGroupCallStatus.Ringing) {
            // The native call id is the invitation id; action later requires this exact token.
            incoming.put("nativeCallId", invitation.invitationId)
            save(c, incoming)
            DrataraGroupCallService.ring(c)
        } else {
            val installation = binding.getString("installationId")
            val session = incoming.optString("sessionId").ifEmpty { null }
            when {
                // Accepted here, so the record is kept with the new status.
                invitation.acceptedHere(installation, session) -> save(c, incoming)
                // A joined call that ended or was taken elsewhere is ended and reported; an
                // unjoined one is just cleared.
                matched?.optBoolean("joined") == true ->
                    end(c, matched.optString("nativeCallId"), matched.optString("sessionId"), true)
                else -> {
                    save(c, null)
                    DrataraGroupCallService.dismiss(c)
                }
            }
        }
    }

    fun tick(c: Context) {
        // With no valid record, any leftover call UI is dismissed.
        val call = current(c) ?: run { DrataraGroupCallService.dismiss(c); return }
        val binding = DrataraPushStore.binding(c) ?: return
        if (call.optBoolean("joined")) {
            // The heartbeat runs outside the lock; the state is checked again afterwards in case
            // it changed meanwhile.
            val result = request(binding, call, "heartbeat")
            synchronized(gate) {
                val latest = current(c) ?: return@synchronized
                if (latest.optString("sessionId") != call.optString("sessionId") ||
                    latest.optString("registrationVersion") != binding.optString("registrationVersion"))
                    return@synchronized
                when {
                    result?.optBoolean("invalid") == true ->
                        end(c, call.optString("nativeCallId"), call.optString("sessionId"), true)
                    // Only a 204 renews the lease; another 2xx or a failure leaves it to run out.
                    result?.optInt("_http") == 204 -> {
                        latest.put("lastLeaseElapsed", android.os.SystemClock.elapsedRealtime())
                        save(c, latest)
                    }
                    leaseExpired(latest) ->
                        end(c, call.optString("nativeCallId"), call.optString("sessionId"), true)
                }
            }
        } else {
            val invitation = invitation(call)
            // An unreadable or expired pending call is ended and reported without asking the
            // server.
            if (invitation == null || pendingExpired(call, System.currentTimeMillis())) {
                end(c, call.optString("nativeCallId"), call.optString("sessionId"), true)
                return
            }
            val result = request(binding, call, "status")
            if (result == null) return
            if (result.optBoolean("invalid")) {
                // On an "invalid" reply the call is dropped only if the registration did not
                // change meanwhile; dismiss leaves joined records alone.
                val latest = current(c) ?: return
                if (latest.optString("registrationVersion") == binding.optString("registrationVersion"))
                    dismiss(c, call.optString("invitationId"))
            } else update(c, result, binding)
        }
    }

    fun action(c: Context, name: String, token: String): Boolean = synchronized(gate) {
        val call = current(c)
        // The token must equal the record's nativeCallId; "end" works in any state.
        if (call == null || token != call.optString("nativeCallId")) return@synchronized false
        if (name == "end") { end(c, token, call.optString("sessionId"), true); return@synchronized true }
        val invitation = invitation(call)
        // Answering needs a ringable invitation and no session yet, so a second answer returns
        // false.
        if (invitation == null || name != "answer" || !invitation.canRing(System.currentTimeMillis()) ||
            call.has("sessionId")
        ) return@synchronized false
        val session = UUID.randomUUID().toString()
        // Gives a new session a 90_000 ms answer deadline and queues an answer action for pending
        // and ack.
        call.put("sessionId", session)
            .put("answerDeadline", System.currentTimeMillis() + 90_000)
            .put("action", JSONObject()
                .put("actionId", UUID.randomUUID().toString())
                .put("invitationId", invitation.invitationId)
                .put("sessionId", session)
                .put("installationId", call.getString("installationId"))
                .put("ownerId", call.getString("ownerId"))
                .put("serverUrl", call.getString("serverUrl"))
                .put("action", "answer"))
        save(c, call)
        DrataraGroupCallEvents.signal()
        DrataraGroupCallService.refresh(c)
        true
    }

    /**
     * Expired unjoined calls are ended first, so a stale answer action is never handed out.
     */
    fun pending(c: Context): JSONObject? = synchronized(gate) {
        current(c)?.takeIf {
            !it.optBoolean("joined") &&
                pendingExpired(it, System.currentTimeMillis())
        }?.let { end(c, it.optString("nativeCallId"), it.optString("sessionId"), true) }
        // An action on the current call takes precedence; otherwise the stored end action is
        // returned if it belongs to the current binding.
        current(c)?.optJSONObject("action") ?: try {
            prefs(c).getString("endAction", null)
                ?.let { JSONObject(it) }
                ?.takeIf {
                    val b = DrataraPushStore.binding(c)
                    val server = DrataraProductionOrigin.normalize(it.optString("serverUrl"))
                    b != null && server == b.optString("serverUrl") &&
                        it.optString("ownerId") == b.optString("ownerId") &&
                        it.optString("installationId") == b.optString("installationId")
                }?.also {
                    // A stored end action with an unnormalized server is rewritten once in
                    // normalized form.
                    if (it.optString("serverUrl") != DrataraProductionOrigin.normalize(it.optString("serverUrl"))) {
                        it.put(
                            "serverUrl",
                            DrataraProductionOrigin.normalize(it.optString("serverUrl")),
                        )
                        check(prefs(c).edit().putString("endAction", it.toString()).commit())
                    }
                }
        } catch (e: Exception) { null }
    }

    /**
     * Removes the call's action when its id matches.
     */
    fun ack(c: Context, id: String): Unit = synchronized(gate) {
        current(c)?.also {
            if (it.optJSONObject("action")?.optString("actionId") == id) {
                it.remove("action")
                save(c, it)
            }
        }
        // The end action is removed only when pending returns it, that is, when the call holds no
        // other action.
        pending(c)?.takeIf { it.optString("actionId") == id }
            ?.let { prefs(c).edit().remove("endAction").commit() }
    }

    /**
     * Unparsable records count as expired; the answer deadline counts only while an action is
     * queued.
     */
    fun pendingExpired(v: JSONObject, now: Long): Boolean {
        val invitation = invitation(v) ?: return true
        return DrataraGroupCallPolicy.pendingExpired(
            invitation.status,
            invitation.expiresAt,
            if (v.has("action")) v.optLong("answerDeadline", 0) else null,
            now,
        )
    }

    /**
     * Uses elapsedRealtime, the time since boot, so wall-clock changes do not affect the lease; an
     * unset lease counts from 0.
     */
    fun leaseExpired(v: JSONObject) = v.optBoolean("joined") &&
        DrataraGroupCallPolicy.leaseExpired(v.optLong("lastLeaseElapsed", 0),
            android.os.SystemClock.elapsedRealtime())

    /**
     * Failed preconditions throw: error and check give IllegalStateException, require gives
     * IllegalArgumentException.
     */
    fun joined(c: Context, v: JSONObject): Unit = synchronized(gate) {
        val b = DrataraPushStore.binding(c) ?: error("No device binding")
        require(v.optString("ownerId") == b.optString("ownerId") &&
            DrataraProductionOrigin.normalize(v.optString("serverUrl")) == b.optString("serverUrl"))
        require(listOf("nativeCallId", "chatId", "callId", "sessionId")
            .all { DrataraGroupCallPolicy.validId(v.optString(it)) })
        val invitation = v.optString("invitationId").takeIf(DrataraGroupCallPolicy::validId)
        // nativeCallId must equal the invitationId, or the callId when no valid invitationId
        // exists.
        require(v.getString("nativeCallId") == (invitation ?: v.getString("callId")))
        val known = current(c)
        // An ended session cannot join again.
        require(v.getString("sessionId") !in endedSessions(c)) { "Session already ended" }
        require(known == null || known.optString("nativeCallId") == v.getString("nativeCallId"))
        // A repeat report of the same joined session and media type changes nothing.
        if (known != null && known.optBoolean("joined") &&
            known.optString("sessionId") == v.getString("sessionId") &&
            known.optBoolean("isVideo") == v.optBoolean("isVideo")
        ) return
        // Fields from v overwrite the known record; known fields that v lacks survive.
        val incoming =
            if (known != null) JSONObject(known.toString()).also { for (k in v.keys()) it.put(k, v.get(k)) }
            else JSONObject(v.toString())
        stamp(incoming, b)
            .put("invitationId", invitation ?: v.getString("callId"))
            .put("joined", true).put("status", "Joined")
            .put("acceptedSessionId", v.getString("sessionId"))
            .put("acceptedInstallationId", b.getString("installationId"))
            .put("processNonce", processNonce)
            .apply {
                // The lease is reset only for a newly joined session, so repeat reports cannot
                // extend it.
                if (known?.optBoolean("joined") != true ||
                    known.optString("sessionId") != v.getString("sessionId"))
                    put("lastLeaseElapsed", android.os.SystemClock.elapsedRealtime())
                // Restores the known queued action even if v carried its own "action".
                known?.optJSONObject("action")?.let { put("action", it) }
            }
        save(c, incoming)
        // If the service cannot start, the record is rolled back, the server is told to end, and
        // the error is rethrown.
        try { DrataraGroupCallService.launch(c, true) } catch (error: Exception) {
            save(c, null)
            executor.execute { request(b, incoming, "end") }
            throw error
        }
    }

    /**
     * Uses read, not current, so it skips the binding check; joined records are never removed
     * here.
     */
    fun dismiss(c: Context, id: String): Unit = synchronized(gate) {
        read(c)?.takeIf { !it.optBoolean("joined") && it.optString("invitationId") == id }
            ?.let { save(c, null); DrataraGroupCallService.dismiss(c) }
    }

    /**
     * The id must equal nativeCallId, and a joined call also needs the matching session.
     */
    fun end(c: Context, id: String, session: String?, report: Boolean) = synchronized(gate) {
        val call = current(c) ?: return@synchronized
        if (call.optString("nativeCallId") != id ||
            (call.optBoolean("joined") && call.optString("sessionId") != session)) return@synchronized
        val binding = DrataraPushStore.binding(c) ?: return@synchronized
        rememberEnd(c, call.optString("sessionId"))
        if (report) {
            // The end action is stored separately, so it outlives the record until acked; an
            // invalid sessionId is replaced with a random one.
            val action = JSONObject().put("actionId", UUID.randomUUID().toString()).put("action", "end")
            listOf("invitationId", "sessionId", "installationId", "ownerId", "serverUrl")
                .forEach { action.put(it, call.optString(it)) }
            if (!DrataraGroupCallPolicy.validId(action.optString("sessionId")))
                action.put("sessionId", UUID.randomUUID().toString())
            prefs(c).edit().putString("endAction", action.toString()).commit()
            DrataraGroupCallEvents.signal()
        }
        save(c, null)
        DrataraGroupCallService.dismiss(c)
        // The request uses the captured record, after it has been removed from storage.
        executor.execute { request(binding, call, "end") }
    }

    /**
     * The call is ended without queuing an end action, then any old end action is removed and
     * listeners are signalled.
     */
    fun clear(c: Context) = synchronized(gate) {
        current(c)?.let { end(c, it.optString("nativeCallId"), it.optString("sessionId"), false) }
        save(c, null)
        prefs(c).edit().remove("endAction").commit()
        DrataraGroupCallEvents.signal()
        DrataraGroupCallService.dismiss(c)
    }
}
