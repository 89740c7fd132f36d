// Stand-in for React Native's ReactMethod: marks the methods JavaScript may call.
package com.facebook.react.bridge

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
