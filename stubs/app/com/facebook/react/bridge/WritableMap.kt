// Stand-in for React Native's WritableMap: a map native code hands to JavaScript.
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
  fun putBoolean(key: String, value: Boolean)

  fun putInt(key: String, value: Int)

  fun putDouble(key: String, value: Double)

  fun putString(key: String, value: String?)
}
