/*
 * Keeps a process-wide flag that is true only between MainActivity's resume and its next pause or
 * destroy. Other activities never change it, and readers see it through the companion's read-only
 * resumed property.
 */
package kz.dratara.messenger

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Tracks whether [MainActivity] is currently resumed. */
class DrataraActivityState : Application.ActivityLifecycleCallbacks {
  override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
  override fun onActivityStarted(activity: Activity) = Unit
  override fun onActivityResumed(activity: Activity) {
    if (activity is MainActivity) resumedState = true
  }
  override fun onActivityPaused(activity: Activity) {
    if (activity is MainActivity) resumedState = false
  }
  override fun onActivityStopped(activity: Activity) = Unit
  override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
  override fun onActivityDestroyed(activity: Activity) {
    if (activity is MainActivity) resumedState = false
  }

  companion object {
    /**
     * Volatile so that a read on another thread sees the latest value written by these lifecycle
     * callbacks.
     */
    @Volatile private var resumedState = false
    val resumed: Boolean
      get() = resumedState
  }
}
