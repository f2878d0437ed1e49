/*
 * Acts as the Dart end of the channels in tests. call sends a MethodCall through the engine's
 * messenger and pumps the main looper until a Result arrives or time runs out. Meanwhile the
 * listener set at construction records each call the native side sends back.
 */
package com.mi.minutes.ai

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** An answer to a call: a value, a Flutter error, or not implemented. */
data class Reply(val value: Any?, val code: String? = null, val message: String? = null, val notImplemented: Boolean = false)

/** Plays the Flutter (Dart) side: sends calls through the engine's messenger and hears calls back. */
class FlutterSide(activity: MainActivity) {
  private val messenger = activity.flutterEngine.binaryMessenger
  /** The calls the native side made, as "channel method". */
  val heard = CopyOnWriteArrayList<String>()

  init {
    // The messenger keeps one listener, so a second FlutterSide on this activity replaces this
    // one.
    messenger.setFlutterListener { channel, call -> heard += "$channel ${call.method}" }
  }

  /** Sends one call and waits up to waitMs for its reply, running the main looper meanwhile; null when none came. */
  fun call(channel: String, method: String, arguments: Map<String, Any?>? = null, waitMs: Long = 5000): Reply? {
    val latch = CountDownLatch(1)
    // Written by the Result callbacks; the latch's countDown and await order that write before the
    // read at return.
    var reply: Reply? = null
    messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { reply = Reply(result); latch.countDown() }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        reply = Reply(null, errorCode, errorMessage); latch.countDown()
      }
      override fun notImplemented() { reply = Reply(null, notImplemented = true); latch.countDown() }
    })
    val deadline = System.currentTimeMillis() + waitMs
    do {
      // Runs queued main-thread work so handlers that answer on the main looper can reply; e.g.
      // with waitMs 200, a missing reply costs about 200 ms.
      shadowOf(Looper.getMainLooper()).idle()
    } while (!latch.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline)
    return reply
  }
}
