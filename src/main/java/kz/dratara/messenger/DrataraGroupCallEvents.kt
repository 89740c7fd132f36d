/*
 * Keeps the React context weakly and emits a payload-less DrataraGroupCallAction event when
 * signalled.
 */
package kz.dratara.messenger

import com.facebook.react.bridge.ReactApplicationContext

import java.lang.ref.WeakReference

object DrataraGroupCallEvents {
  @Volatile private var context=WeakReference<ReactApplicationContext>(null)
  fun attach(value:ReactApplicationContext){context=WeakReference(value)}
  /**
   * No context, no active instance, or a throwing emit each drop the signal silently.
   */
  fun signal(){try{context.get()?.takeIf{it.hasActiveReactInstance()}?.emitDeviceEvent("DrataraGroupCallAction")}catch(_:Exception){}}
}
