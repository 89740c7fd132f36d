/*
 * Stand-in for React Native's ReactHost, which cannot run on a JVM (no JavaScript engine). It does
 * the part the app relies on: on start it creates the ReactApplicationContext, asks each package
 * for its native modules, initializes them and keeps them by name for the JavaScript side.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set
  val nativeModules = LinkedHashMap<String, NativeModule>()

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    packages.flatMap { it.createNativeModules(reactContext) }.forEach {
      it.initialize()
      nativeModules[it.getName()] = it
    }
    currentReactContext = reactContext
  }
}
