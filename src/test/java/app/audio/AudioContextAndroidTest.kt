/*
 * Checks that AudioContextAndroid defaults to media usage with music content, and that applyTo
 * gives the player the same attributes that getAudioAttributes builds.
 */
package app.audio

import android.media.AudioAttributes
import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioContextAndroidTest {
  @Test
  fun audioAttributesCarryUsageAndContentTypeToThePlayer() {
    val music = AudioContextAndroid().getAudioAttributes()
    assertEquals(AudioAttributes.USAGE_MEDIA, music.usage)
    assertEquals(AudioAttributes.CONTENT_TYPE_MUSIC, music.contentType)

    val alarm = AudioContextAndroid(usageType = AudioAttributes.USAGE_ALARM, contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION)
    val player = MediaPlayer()
    alarm.applyTo(player)
    // The player's private mAttributes field is read by reflection, which ties the test to that
    // framework name; AudioAttributes compares by value.
    assertEquals(alarm.getAudioAttributes(), ReflectionHelpers.getField<AudioAttributes>(player, "mAttributes"))
  }
}
