// Stand-in for React Native's Promise: the answer to a JavaScript call.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String)
}
