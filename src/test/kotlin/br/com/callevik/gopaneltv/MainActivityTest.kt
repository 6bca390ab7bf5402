package br.com.callevik.gopaneltv

import android.app.ActivityManager
import android.content.ComponentName
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun launchShowsPairingOverlayKeepsScreenOnAndStartsTheService() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    val texts = visibleTexts(activity.window.decorView)
    assertTrue(texts.contains("Parear esta TV"))
    assertTrue(texts.contains(activity.getString(R.string.pairing_instructions)))
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    @Suppress("DEPRECATION")
    assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
    val am = activity.getSystemService(ActivityManager::class.java)
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am!!.lockTaskModeState)
    assertEquals(
      ComponentName(activity, KioskForegroundService::class.java),
      shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component,
    )
  }

  private fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is android.view.ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
  }
}
