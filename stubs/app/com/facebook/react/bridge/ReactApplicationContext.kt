// Stand-in for React Native's ReactApplicationContext: device events go to what JavaScript registered.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

  fun hasActiveReactInstance() = true

  fun addDeviceEventListener(listener: (String) -> Unit) {
    listeners.add(listener)
  }

  fun emitDeviceEvent(name: String) = listeners.forEach { it(name) }
}
