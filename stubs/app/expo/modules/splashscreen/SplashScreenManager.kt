// Stand-in for Expo's SplashScreenManager: the splash is the activity's theme
// (Theme.App.SplashScreen); there is no system splash to hold on a JVM.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(@Suppress("UNUSED_PARAMETER") activity: Activity) = Unit
}
