/*
 * Registers the app's three plug-ins on the Flutter engine and passes the action of each new
 * intent to the audio plug-in.
 */
package com.mi.minutes.ai

import android.content.Intent
import app.audio.notification.AudioPlayerPlugin
import app.commonmethod.CommonMethodPlugin
import billing.BillingPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    flutterEngine.plugins.add(CommonMethodPlugin())
    flutterEngine.plugins.add(AudioPlayerPlugin())
    flutterEngine.plugins.add(BillingPlugin())
  }

  // Notification buttons reopen this activity with CLEAR_TOP | SINGLE_TOP, so their taps arrive here.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // An intent without an action is ignored; any action string is passed on unchecked.
    intent.action?.let { AudioPlayerPlugin.handleNotificationAction(it) }
  }
}
