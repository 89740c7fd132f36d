package kz.dratara.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the end button of the group call notification. */
class DrataraGroupCallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == "end") DrataraGroupCalls.action(context, "end", intent.getStringExtra("nativeCallId") ?: return)
  }
}
