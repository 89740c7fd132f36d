// Stand-in for React Native's ReadableMap: a JavaScript object handed to native code.
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean

  /** Throws for a missing key, as React Native does. */
  fun getString(name: String): String?

  fun toHashMap(): HashMap<String, Any?>
}
