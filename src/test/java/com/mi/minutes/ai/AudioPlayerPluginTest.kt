/*
 * Checks the audio notification plug-in through a real MainActivity: the channel created on
 * attach, the notification with id 1001 that show and update post, its removal, button taps
 * reaching Flutter as calls back, and clean-up on destroy. JUnit builds a new instance per test,
 * so each test starts from a fresh activity.
 */
package com.mi.minutes.ai

import android.app.Notification
import android.app.NotificationManager
import app.audio.notification.AudioPlayerPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioPlayerPluginTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val flutter = FlutterSide(controller.get())
  private val manager = controller.get().getSystemService(NotificationManager::class.java)!!

  private fun call(method: String, arguments: Map<String, Any?>? = null) =
    flutter.call("audio_player_notification", method, arguments, waitMs = 200)

  private fun posted(): Notification? = shadowOf(manager).getNotification(1001)

  private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

  /** Taps the action with that title as Android does: its PendingIntent reaches MainActivity as a new intent. */
  private fun tap(title: String) {
    posted()!!.actions.first { it.title == title }.actionIntent.send()
    controller.newIntent(shadowOf(controller.get().application).nextStartedActivity)
  }

  @Test
  fun attachingCreatesALowImportanceChannel() {
    assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("audio_player_persistent_channel").importance)
  }

  @Test
  fun showNotificationPostsTheMediaControls() {
    call("showNotification", mapOf("title" to "Weekly sync", "artist" to "Team", "isPlaying" to true))
    assertEquals("Weekly sync", posted()!!.text(Notification.EXTRA_TITLE))
    assertEquals("Team", posted()!!.text(Notification.EXTRA_TEXT))
    assertEquals(listOf("上一首", "暂停", "下一首", "关闭"), posted()!!.actions.map { it.title })

    // With no arguments, the title and text fall back to the placeholders below and isPlaying
    // counts as false, so the second button changes title.
    call("updateNotification")
    assertEquals("未知标题", posted()!!.text(Notification.EXTRA_TITLE))
    assertEquals("未知艺术家", posted()!!.text(Notification.EXTRA_TEXT))
    assertEquals("播放", posted()!!.actions[1].title)
  }

  @Test
  fun hideNotificationRemovesIt() {
    call("showNotification")
    assertEquals(Reply(null), call("setNotificationPersistent", mapOf("persistent" to false)))
    call("hideNotification")
    assertNull(posted())
  }

  @Test
  fun tapsOnTheActionsReachFlutter() {
    call("showNotification", mapOf("isPlaying" to true))
    tap("上一首"); tap("暂停"); tap("下一首")
    // Showing again with isPlaying false replaces the second button, so the next tap finds it by
    // its new title.
    call("showNotification", mapOf("isPlaying" to false))
    tap("播放")
    // The close tap both sends onClose and removes the notification, as the last assertNull
    // checks.
    tap("关闭")
    // The trailing space matches FlutterSide's "channel method" entries.
    val channel = "audio_player_notification "
    assertEquals(listOf("onPrevious", "onPause", "onNext", "onPlay", "onClose").map { channel + it }, flutter.heard)
    assertNull(posted())
  }

  @Test
  fun destroyingTheActivityDetachesThePlugin() {
    call("showNotification")
    controller.destroy()
    assertNull(posted())
    assertNull(AudioPlayerPlugin.getInstance())
  }
}
