// Stand-in for React Native's Arguments: makes the maps that cross to and from JavaScript.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = NativeMap(HashMap())

  @JvmStatic fun makeNativeMap(values: Map<String, Any?>): WritableMap = NativeMap(HashMap(values))

  private class NativeMap(private val values: HashMap<String, Any?>) : WritableMap {
    override fun hasKey(name: String) = values.containsKey(name)

    override fun getString(name: String): String? {
      if (!hasKey(name)) throw NoSuchElementException(name)
      return values[name] as String?
    }

    // An Int stays Int here; React Native's native map returns all numbers as Double.
    override fun toHashMap() = HashMap(values)

    override fun putBoolean(key: String, value: Boolean) = values.set(key, value)

    override fun putInt(key: String, value: Int) = values.set(key, value)

    override fun putDouble(key: String, value: Double) = values.set(key, value)

    override fun putString(key: String, value: String?) = values.set(key, value)
  }
}
