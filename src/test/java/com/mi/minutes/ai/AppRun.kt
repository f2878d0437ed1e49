/*
 * Each call is sent through FlutterSide or replayed as a notification tap. After each one it
 * prints the reply, the calls the native side made to Flutter, the activities started and the
 * notifications posted. Destroying the activity at the end shows what stays posted.
 */
package com.mi.minutes.ai

import android.app.Notification
import android.app.NotificationManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric is the Android host and this plays the Flutter side. It starts MainActivity and sends
 * each call of -Dcalls ("<channel> <method> [JSON arguments]" or "tap <n>", separated by ';').
 * Run: mvn -q test -Dtest=AppRun -Dcalls='bd_common_method getLocaleIdentifier'
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
  @Test
  fun run() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val app = shadowOf(controller.get().application)
    val notifications = shadowOf(controller.get().getSystemService(NotificationManager::class.java))
    val flutter = FlutterSide(controller.get())
    // Empty pieces are dropped, so an unset property or a trailing ';' runs only the final
    // destroy.
    for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      println("> $line")
      // A limit of 3 keeps JSON with spaces in one piece, e.g. yl_iap getWeeklyPrice {"price":
      // 52.0, "currencyCode": "USD"}.
      val parts = line.split(Regex("\\s+"), 3)
      if (parts[0] == "tap") {
        // Taps count from 1 over the newest notification's actions, so tap 2 takes actions[1];
        // with nothing posted, last() throws.
        val action = notifications.allNotifications.last().actions[parts[1].toInt() - 1]
        println("  tap \"${action.title}\"")
        action.actionIntent.send()
        // Robolectric only records the activity start, so the intent is handed to the activity as
        // a new intent, where MainActivity reads its action.
        controller.newIntent(app.nextStartedActivity)
      } else {
        val reply = flutter.call(parts[0], parts[1], parts.getOrNull(2)?.let { plain(JSONObject(it)) } as Map<String, Any?>?)
        println(when {
          // Null when no answer came within FlutterSide's default 5-second wait.
          reply == null -> "  no reply (none came)"
          reply.notImplemented -> "  not implemented"
          reply.code != null -> "  error ${reply.code}: ${reply.message}"
          else -> "  value: ${reply.value}"
        })
      }
      flutter.heard.forEach { println("  native called Flutter: $it") }
      flutter.heard.clear()
      generateSequence { app.nextStartedActivity }.forEach {
        println("  started activity: ${it.action} ${it.data} ${it.extras?.keySet()?.associateWith { k -> it.extras!!.get(k).let { v -> if (v is Array<*>) v.toList() else v } }}")
      }
      printNotifications(notifications.allNotifications)
    }
    controller.destroy()
    println("> activity destroyed")
    printNotifications(notifications.allNotifications)
  }

  private fun printNotifications(posted: List<Notification>) {
    if (posted.isEmpty()) println("  no notification posted")
    posted.forEach { n ->
      println("  notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
        "${n.extras.getCharSequence(Notification.EXTRA_TEXT)} actions ${n.actions?.map { it.title }}")
    }
  }

  /**
   * Converts org.json values to Kotlin maps and lists recursively; JSONObject.NULL becomes null.
   */
  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
