package kz.dratara.messenger

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set up the splash screen before the host activity wakes the React runtime.
    SplashScreenManager.registerOnActivity(this)
    // Passing null instead of savedInstanceState means the activity never restores saved view or
    // fragment state, even after the process is recreated.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        fabricEnabled,
      ) {},
    )

  /**
   * On Android 11 and below the activity is moved to the back of the task instead of being
   * finished, so the process and current screens remain live for a quick return.
   */
  override fun invokeDefaultOnBackPressed() {
    // VERSION_CODES.R is API 30, so this branch covers Android 11 and below; newer versions fall
    // through to the default at the end.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // Fall back to the default handling when the task cannot be moved back.
      if (!moveTaskToBack(false)) {
        // moveTaskToBack(false) only succeeds when this activity is the task root and returns
        // false otherwise.
        super.invokeDefaultOnBackPressed()
      }
      // Return here so the default handling does not also finish the activity once the task has
      // moved back.
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
