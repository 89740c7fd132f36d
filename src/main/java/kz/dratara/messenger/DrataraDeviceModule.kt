/*
 * Bridges JavaScript calls to the native push binding and group call stores, and settles the
 * caller's promise. Invite reporting runs on the group call executor through groupWork, while the
 * other methods run on the calling thread. configurePush and reconcilePushOwner compare the stored
 * binding with the incoming owner or credentials and clear group call state when they differ.
 * clearPush wipes both stores.
 */
package kz.dratara.messenger

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

/**
 * Exposed to JavaScript as "DrataraDevice" and forwards push and group call requests to the native
 * stores.
 */
class DrataraDeviceModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "DrataraDevice"

  override fun initialize() {
    super.initialize()
    // Binds group call events to this module's React context when the module is initialized.
    DrataraGroupCallEvents.attach(reactApplicationContext)
  }

  /**
   * Exposed to JavaScript as a fixed constant in the module's constants map.
   */
  override fun getConstants(): Map<String, Any> = mutableMapOf("groupCallProtocol" to 2)

  /**
   * Copies the bridge map into a JSONObject through its HashMap form, so the stores receive
   * org.json data.
   */
  private fun json(value: ReadableMap) = JSONObject(value.toHashMap())

  /**
   * Runs work on the shared group call executor and resolves with its return value. Any Exception,
   * including a failed require, becomes the same E_GROUP_CALL rejection, so the caller cannot tell
   * which step failed.
   */
  private fun groupWork(promise: Promise, work: () -> Any?) {
    DrataraGroupCalls.executor.execute {
      try {
        promise.resolve(work())
      } catch (_: Exception) {
        promise.reject("E_GROUP_CALL", "Could not update native group call")
      }
    }
  }

  @ReactMethod fun getGroupCallInstallationId(promise: Promise) =
    promise.resolve(DrataraGroupCalls.installation(reactApplicationContext))

  /** Clears native push and group call state unless it belongs to the given owner. */
  @ReactMethod fun reconcilePushOwner(ownerId: String?, promise: Promise) {
    val binding = DrataraPushStore.binding(reactApplicationContext)
    val persisted = binding?.optString("ownerId").orEmpty()
    // Clears state when no owner is given, or when a stored nonempty owner differs. For example,
    // stored "a" with "b" clears, but a binding without ownerId followed by "b" keeps the state.
    if (ownerId == null || persisted.isNotEmpty() && binding?.optString("ownerId") != ownerId) {
      DrataraGroupCalls.clear(reactApplicationContext)
      DrataraPushStore.clear(reactApplicationContext)
    }
    promise.resolve(null)
  }

  @ReactMethod fun reportGroupCallInvite(value: ReadableMap, promise: Promise) = groupWork(promise) {
    val invite = json(value)
    // Rejects through groupWork unless the owner id passes the policy check and the server URL
    // normalizes to a non-null origin.
    require(DrataraGroupCallPolicy.validId(invite.optString("ownerId")) && DrataraProductionOrigin.normalize(invite.optString("serverUrl")) != null)
    DrataraGroupCalls.report(reactApplicationContext, invite)
    null
  }

  /**
   * Resolves null when nothing is pending. Otherwise it copies each top-level key of the JSON
   * action into a native map.
   */
  @ReactMethod fun getGroupCallAction(promise: Promise) =
    promise.resolve(DrataraGroupCalls.pending(reactApplicationContext)?.let { action ->
      Arguments.makeNativeMap(action.keys().asSequence().associateWith { key -> action.get(key) })
    })

  @ReactMethod fun ackGroupCallAction(actionId: String, promise: Promise) {
    DrataraGroupCalls.ack(reactApplicationContext, actionId)
    promise.resolve(null)
  }

  @ReactMethod fun groupCallJoined(value: ReadableMap, promise: Promise) {
    // Runs synchronously on the calling thread, unlike groupWork, and maps any failure to its own
    // rejection message.
    try {
      DrataraGroupCalls.joined(reactApplicationContext, json(value))
      promise.resolve(null)
    } catch (_: Exception) {
      promise.reject("E_GROUP_CALL", "Could not start native group call")
    }
  }

  @ReactMethod fun dismissGroupCall(invitationId: String, promise: Promise) {
    DrataraGroupCalls.dismiss(reactApplicationContext, invitationId)
    promise.resolve(null)
  }

  @ReactMethod fun groupCallEnded(nativeCallId: String, sessionId: String, promise: Promise) {
    // This JavaScript-initiated path always passes report = false.
    DrataraGroupCalls.end(reactApplicationContext, nativeCallId, sessionId, report = false)
    promise.resolve(null)
  }

  @ReactMethod fun configurePush(value: ReadableMap, promise: Promise) {
    try {
      val binding = JSONObject()
      listOf("serverUrl", "installationId", "installationSecret", "registrationVersion").forEach {
        binding.put(it, value.getString(it))
      }
      // An origin that fails normalization throws here, before anything is stored, so a bad URL
      // leaves the previous binding in place.
      binding.put("serverUrl", DrataraProductionOrigin.normalize(binding.getString("serverUrl")) ?: throw IllegalArgumentException("Invalid origin"))
      // ownerId is optional. Without it the binding has no owner, and optString later reads the
      // owner as empty.
      if (value.hasKey("ownerId")) binding.put("ownerId", value.getString("ownerId"))
      val previous = DrataraPushStore.binding(reactApplicationContext)
      // Only a change in owner, installation id, secret or server clears group call state. A new
      // registrationVersion alone keeps it, and nothing is cleared when there is no previous
      // binding.
      if (previous != null && (
          previous.optString("ownerId") != binding.optString("ownerId") ||
              previous.optString("installationId") != binding.optString("installationId") ||
              previous.optString("installationSecret") != binding.optString("installationSecret") ||
              previous.optString("serverUrl") != binding.optString("serverUrl")
        )) {
        // Cleared before the new binding is stored, so leftover group call state is not carried
        // over to the new credentials.
        DrataraGroupCalls.clear(reactApplicationContext)
      }
      DrataraPushStore.configure(reactApplicationContext, binding)
      DrataraGroupCalls.rebind(reactApplicationContext, binding)
      DrataraPushStore.trigger(reactApplicationContext)
      promise.resolve(null)
    } catch (_: Exception) {
      promise.reject("E_PUSH_CONFIGURATION", "Could not configure device delivery receipts")
    }
  }

  @ReactMethod fun clearPush(promise: Promise) {
    DrataraGroupCalls.clear(reactApplicationContext)
    DrataraPushStore.clear(reactApplicationContext)
    promise.resolve(null)
  }

  @ReactMethod
  fun pushDiagnostics(promise: Promise) {
    val map = Arguments.createMap()
    val preferences = DrataraPushStore.preferences(reactApplicationContext)
    map.putBoolean("configured", DrataraPushStore.binding(reactApplicationContext) != null)
    map.putInt("received", preferences.getInt("received", 0))
    map.putInt("acknowledged", preferences.getInt("acknowledged", 0))
    // The stored long goes out as a double because bridge maps have no long type. It is 0 when
    // nothing was ever stored.
    map.putDouble("lastAcknowledgedAt", preferences.getLong("lastAcknowledgedAt", 0).toDouble())
    map.putInt("pending", DrataraPushStore.pendingCount(reactApplicationContext))
    map.putString("lastStatus", preferences.getString("lastStatus", "none"))
    promise.resolve(map)
  }
}
