/*
 * Starts React Native for the process. The React host is built lazily from the autolinked packages
 * plus the hand-added device package. onCreate registers the activity state tracker, sets the
 * release level, loads React Native and then notifies Expo's lifecycle dispatcher, and
 * configuration changes are forwarded to the same dispatcher.
 */
package kz.dratara.messenger

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
        applicationContext,
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked are added manually here.
          add(DrataraDevicePackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    registerActivityLifecycleCallbacks(DrataraActivityState())
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // "stable" uppercases to STABLE. If the enum lacks that name, valueOf throws and STABLE
          // is used directly.
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (_: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
