/*
 * Launches MainActivity under Robolectric, with the React Native stubs in place of the real host,
 * and checks what the start sets up and how back behaves on each Android version. The start test
 * takes the device module from the host's native modules and checks the entry point's flags and
 * the resumed state. The back tests differ only in Build.VERSION.SDK_INT.
 */
package kz.dratara.messenger

import android.content.Intent
import android.os.Build
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The start and the back button; run alone, it is the README's start command and prints what started. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
  /**
   * Starts from the package's launch intent, as the launcher would, and setup() drives the
   * activity through create, start and resume.
   */
  private fun launch() = RuntimeEnvironment.getApplication().let { app ->
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
  }

  @Test fun startsTheAppWithItsDeviceModule() {
    val app = RuntimeEnvironment.getApplication()
    launch()
    val host = (app as ReactApplication).reactHost
    val module = host.nativeModules["DrataraDevice"] as DrataraDeviceModule
    println("Started ${app.javaClass.name} (React Native loaded: ${ReactNativeApplicationEntryPoint.loaded}, " +
      "release level ${DefaultNewArchitectureEntryPoint.releaseLevel}); MainActivity resumed: ${DrataraActivityState.resumed}; " +
      "native modules ${host.nativeModules.keys}; ${module.getName()} constants ${module.getConstants()}")
    // In the stub, only loadReactNative sets loaded, so this shows the application called it
    // during start.
    assertTrue(app is MainApplication && ReactNativeApplicationEntryPoint.loaded && DrataraActivityState.resumed)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals(2, module.getConstants()["groupCallProtocol"])
  }

  @Test fun backMovesTheTaskBackOnAndroid11AndBelow() {
    // 30 is Android 11's API level, and it is set before launch so that MainActivity sees it when
    // back is pressed.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val activity = launch().get()
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
  }

  @Test fun backRunsTheDefaultOnAndroid12AndUp() {
    val activity = launch().get()
    // With SDK_INT left as Robolectric configured it, back reaches ReactActivity's default, which
    // in the stub calls Activity.onBackPressed and finishes the activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
