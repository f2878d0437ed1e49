/*
 * Holds audio playback settings as an immutable value and turns its usage and content type into
 * AudioAttributes that it applies to a MediaPlayer.
 */
package app.audio

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer

data class AudioContextAndroid(
    val isSpeakerphoneOn: Boolean = false,
    val stayAwake: Boolean = false,
    val contentType: Int = AudioAttributes.CONTENT_TYPE_MUSIC,
    val usageType: Int = AudioAttributes.USAGE_MEDIA,
    val audioFocus: Int = AudioManager.AUDIOFOCUS_GAIN,
    val audioMode: Int = AudioManager.MODE_NORMAL,
) {
    /**
     * Builds new AudioAttributes on each call from usageType and contentType alone, so the
     * defaults give USAGE_MEDIA with CONTENT_TYPE_MUSIC.
     */
    fun getAudioAttributes(): AudioAttributes {
        val audioAttributesBuilder = AudioAttributes.Builder()
            .setUsage(usageType)
            .setContentType(contentType)
        return audioAttributesBuilder.build()
    }

    fun applyTo(player: MediaPlayer) {
        player.setAudioAttributes(getAudioAttributes())
    }
}
