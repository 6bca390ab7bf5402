/*
 * Checks that PrefsRepo keeps its values in storage shared by all instances, not in the object.
 */
package br.com.callevik.gopaneltv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsRepoTest {
  private val context = RuntimeEnvironment.getApplication()

  @Test
  fun theInstallIdIsMadeOnceAndKept() {
    val id = PrefsRepo(context).installId
    // A second instance reads the same id, so the id is stored on first read and not made again.
    assertEquals(id, PrefsRepo(context).installId)
  }

  @Test
  fun theDeviceTokenIsStoredAndCleared() {
    PrefsRepo(context).deviceToken = "tok"
    assertEquals("tok", PrefsRepo(context).deviceToken)
    PrefsRepo(context).clearDeviceToken()
    assertNull(PrefsRepo(context).deviceToken)
  }
}
