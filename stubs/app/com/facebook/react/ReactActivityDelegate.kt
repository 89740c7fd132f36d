// Stand-in for React Native's ReactActivityDelegate: starting it starts the application's React host.
package com.facebook.react

import android.app.Activity

open class ReactActivityDelegate(protected val activity: Activity, val mainComponentName: String?) {
  open fun onCreate() {
    (activity.application as ReactApplication).reactHost.start()
  }
}
