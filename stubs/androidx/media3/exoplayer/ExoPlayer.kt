// Stand-in for media3's ExoPlayer (not served here): hands playback on to android.media.MediaPlayer.
package androidx.media3.exoplayer

import android.content.Context
import android.media.MediaPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class ExoPlayer private constructor() {
    class Builder(context: Context) {
        fun build() = ExoPlayer()
    }

    private val mediaPlayer = MediaPlayer()
    val isPlaying get() = mediaPlayer.isPlaying
    val currentPosition get() = mediaPlayer.currentPosition.toLong()
    val duration get() = mediaPlayer.duration.toLong()

    fun addListener(listener: Player.Listener) {
        mediaPlayer.setOnCompletionListener { listener.onPlaybackStateChanged(Player.STATE_ENDED) }
        mediaPlayer.setOnErrorListener { _, what, _ ->
            listener.onPlayerError(PlaybackException("MediaPlayer error $what"))
            true
        }
    }

    fun setMediaItem(mediaItem: MediaItem) = mediaPlayer.setDataSource(mediaItem.uri)

    /**
     * Prepares synchronously and throws on failure, unlike media3, whose prepare returns at once
     * and reports errors to onPlayerError.
     */
    fun prepare() = mediaPlayer.prepare()

    fun play() = mediaPlayer.start()

    fun pause() = mediaPlayer.pause()

    fun release() = mediaPlayer.release()
}
