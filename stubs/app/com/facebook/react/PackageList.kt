// Stand-in for React Native's generated PackageList: no package is autolinked here.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: MutableList<ReactPackage> = ArrayList()
}
