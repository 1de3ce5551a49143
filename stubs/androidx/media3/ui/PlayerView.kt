// Stand-in for media3's PlayerView (not served here): a FrameLayout holding the player.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer

class PlayerView(context: Context) : FrameLayout(context) {
    var player: ExoPlayer? = null
}
