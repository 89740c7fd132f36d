// Stand-in for React Native's entry point: there are no native libraries to load on a JVM.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {
    loaded = true
  }
}
