/*
 * Checks the bd_common_method channel from a fresh MainActivity per start(): locale answers under
 * configured qualifiers, the Play Store and email intents it starts, methods that do nothing on
 * Android answering null, and notImplemented for unknown names.
 */
package com.mi.minutes.ai

import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CommonMethodPluginTest {
  /**
   * A new activity each time, so a qualifier change takes effect at the next start.
   */
  private fun start() = FlutterSide(Robolectric.buildActivity(MainActivity::class.java).setup().get())

  private fun FlutterSide.call(method: String, arguments: Map<String, Any?>? = null) =
    call("bd_common_method", method, arguments, waitMs = 200)

  /**
   * Takes one recorded activity start off Robolectric's list; null when none is left.
   */
  private fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

  @Test
  @Config(qualifiers = "zh-rCN")
  fun getLocaleIdentifierAnswersTheFirstLocalesLanguage() {
    // Only the language comes back, zh, without the CN region.
    assertEquals("zh", start().call("getLocaleIdentifier")!!.value)
  }

  @Test
  @Config(qualifiers = "zh-rCN")
  fun localeIsChinaMainlandOnlyForRegionCN() {
    assertEquals(true, start().call("localeIsChinaMainland")!!.value)
    // zh-TW keeps the language but changes the region, so the same call must now answer false.
    RuntimeEnvironment.setQualifiers("zh-rTW")
    assertEquals(false, start().call("localeIsChinaMainland")!!.value)
  }

  @Test
  fun rateOnAppStoreOpensThePlayStorePage() {
    assertEquals(Reply(null), start().call("rateOnAppStore", mapOf("appId" to "com.example.app")))
    val intent = nextStarted()!!
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("market://details?id=com.example.app", intent.dataString)
    // The intent is bound to the Play Store package, with appId as the id query of the market URI.
    assertEquals("com.android.vending", intent.`package`)
  }

  @Test
  fun sendEmailOpensAComposerWithTheFooter() {
    val flutter = start()
    assertEquals(Reply(null), flutter.call("sendEmail",
      mapOf("email" to "help@example.com", "contactUs" to "Feedback", "userID" to "u-7", "deviceId" to "")))
    val intent = nextStarted()!!
    assertEquals(Intent.ACTION_SENDTO, intent.action)
    assertEquals("mailto:", intent.dataString)
    assertArrayEquals(arrayOf("help@example.com"), intent.getStringArrayExtra(Intent.EXTRA_EMAIL))
    assertEquals("Feedback", intent.getStringExtra(Intent.EXTRA_SUBJECT))
    val footer = intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
    assertTrue(footer, footer.contains("appName: Meeting Minutes") && footer.contains("appVersion: 1.0.0"))
    assertTrue(footer, footer.contains("userID: u-7") && footer.contains("Android"))
    // An empty deviceId is left out of the footer, key included.
    assertFalse(footer, footer.contains("deviceId"))

    // Without email the call is refused and no composer starts, as the next assertNull checks.
    assertEquals("paramError", flutter.call("sendEmail", mapOf("contactUs" to "Feedback"))!!.code)
    assertNull(nextStarted())
  }

  @Test
  fun theMethodsEmptyOnAndroidAnswerNull() {
    val flutter = start()
    for (method in listOf("recognizedImageText", "showAppReview", "showAppWriteReview", "showActionSheet")) {
      // The method name is the assertion message, so a failure names it.
      assertEquals(method, Reply(null), flutter.call(method))
    }
  }

  @Test
  fun anUnknownMethodIsNotImplemented() {
    assertTrue(start().call("noSuchMethod")!!.notImplemented)
  }
}
