// Stand-in for media3's Player, MediaItem and PlaybackException (not served here).
package androidx.media3.common

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int)
        fun onPlayerError(error: PlaybackException)
    }

    companion object {
        const val STATE_ENDED = 4
    }
}

class MediaItem private constructor(val uri: String) {
    companion object {
        fun fromUri(uri: String) = MediaItem(uri)
    }
}

class PlaybackException(message: String) : Exception(message)
