package com.mi.minutes.ai

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CommonMethodPluginTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val flutter = FlutterSide(controller.get())

  private fun call(method: String, arguments: Map<String, Any?>? = null) =
    flutter.call("bd_common_method", method, arguments, waitMs = 200)

  @Test
  @Config(qualifiers = "zh-rCN")
  fun getLocaleIdentifierAnswersTheFirstLocalesLanguage() {
    assertEquals("zh", call("getLocaleIdentifier")!!.value)
  }
}
