/*
 * Plays one ad at a time through a single shared ExoPlayer and shows its controls.
 * initializePlayer releases any earlier ad, prepares the audio, shows the countdown, the progress
 * bar, the skip button (skippable ads only) and the banner for the ad's size. It starts playback
 * only if the music volume reaches the current threshold, and otherwise shows the unmute prompt.
 * While playing, a 200 ms ticker on the main looper updates the countdown. Pauses, resumes, skips,
 * completion and volume changes report to the plugin, and releasePlayer resets the playback state
 * and hides the views.
 */
package com.evtavio.sdk.plugin

import android.content.Context
import android.database.ContentObserver
import android.graphics.BitmapFactory
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.evtavio.sdk.data.responses.AdRequestCustomResults
import com.evtavio.sdk.data.responses.AudioAd
import com.evtavio.sdk.data.responses.EvtavioAd
import com.evtavio.sdk.enums.AdPlaybackResult
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.enums.PauseAdEnum
import com.evtavio.sdk.enums.Placement
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.plugin.events.EventManager
import com.evtavio.sdk.utils.Util
import com.evtavio.sdk.utils.UtilPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URL

object EvtavioPlayer {
    /**
     * EvtavioPluginController reports request results through this same instance.
     */
    val evtavioPlugin = EvtavioPlugin()
    /**
     * Seconds left, computed by updateProgress as duration minus position and reset to 0 by
     * releasePlayer.
     */
    var timeRemaining = 0f
        private set
    private var player: ExoPlayer? = null
    private var audioAd: AudioAd? = null
    private var appContext: Context? = null
    private var volumeObserver: ContentObserver? = null
    /**
     * begun becomes true at the first startPlayer of an ad, which limits the started notification
     * to one per ad. paused is set only when a begun ad is paused, and both are cleared by
     * releasePlayer.
     */
    private var begun = false
    private var paused = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 200 ms. startPlayer removes it before posting so only one chain runs,
     * and pausing or releasing removes it.
     */
    private val ticker: Runnable = Runnable {
        updateProgress()
        handler.postDelayed(ticker, 200)
    }

    fun initializePlayer(context: Context, ad: EvtavioAd, playerView: PlayerView, audioAd: AudioAd) {
        // Releasing first clears the previous ad's views, observer and pause reasons before this
        // ad's are set.
        releasePlayer()
        this.audioAd = audioAd
        appContext = context.applicationContext
        val exoPlayer = ExoPlayer.Builder(context).build()
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only the ended state counts: it reports completion, emits COMPLETED on the bus
                // and frees the player.
                if (playbackState != Player.STATE_ENDED) return
                evtavioPlugin.notifyAdPlayBackCompleted()
                postEvent(AdPlaybackResult.COMPLETED)
                releasePlayer()
            }

            override fun onPlayerError(error: PlaybackException) {
                evtavioPlugin.notifyAdPlayBackFailed(error.message.toString())
                releasePlayer()
            }
        })
        exoPlayer.setMediaItem(MediaItem.fromUri(ad.audioUrl))
        exoPlayer.prepare()
        player = exoPlayer
        playerView.player = exoPlayer
        // list[2] shows the countdown and list[3] is the skip button; list[0], the unmute prompt,
        // is left to UtilPlayer.
        Util.list[1].visibility = View.VISIBLE
        Util.list[2].visibility = View.VISIBLE
        Util.list[3].visibility = if (ad.placement == Placement.SKIPPABLE) View.VISIBLE else View.GONE
        Util.list[3].setOnClickListener { evtavioPlugin.skipAd() }
        Util.progressBarList[0].visibility = View.VISIBLE
        // Index 0 of bannerList holds the leaderboard banner and index 1 the rectangle banner.
        val banner = Util.bannerList[if (ad.bannerSize == BannerSize.LEADERBOARD) 0 else 1]
        // The download runs off the main thread, and a failed download gives a null bitmap. The
        // banner is made visible only if a player still exists, so it stays hidden when the ad was
        // already released.
        CoroutineScope(Dispatchers.IO).launch {
            val bitmap = runCatching { URL(ad.bannerUrl).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
            handler.post {
                banner.setImageBitmap(bitmap)
                if (player != null) banner.visibility = View.VISIBLE
            }
        }
        // Reads the current volume into Util.currentVolume, which the next line compares.
        watchVolume(context.applicationContext)
        // Example: with the 0.3 threshold, volume 3 of 15 (0.2) is too low, so the ad waits behind
        // the unmute prompt, while 5 of 15 would start it.
        if (Util.currentVolume >= Util.volumeThresholdForCurrentAd) {
            startPlayer(context)
        } else {
            UtilPlayer.toggleUnMutePrompt(View.VISIBLE)
        }
    }

    /**
     * Does nothing when no player is prepared. Otherwise it hides the prompt, takes audio focus,
     * plays and restarts the ticker. The plugin hears that playback started only the first time
     * for this ad.
     */
    fun startPlayer(context: Context) {
        val exoPlayer = player ?: return
        UtilPlayer.toggleUnMutePrompt(View.GONE)
        requestAudioFocus()
        exoPlayer.play()
        paused = false
        handler.removeCallbacks(ticker)
        handler.post(ticker)
        // audioAd is set in initializePlayer before player, so it is non-null whenever the guard
        // above has passed.
        if (!begun) evtavioPlugin.notifyAdPlayBackStarted(audioAd!!)
        begun = true
    }

    /**
     * The reason is recorded even when nothing is playing, which keeps resumeAdInternal blocked
     * until the reason is removed. The player pauses, and the plugin is told, only for an ad that
     * has begun and is not already paused.
     */
    fun pausePlayer(isSdkPause: Boolean, reason: PauseAdEnum) {
        AdPauseManager.addPauseReason(reason)
        if (!begun || paused) return
        player?.pause()
        paused = true
        handler.removeCallbacks(ticker)
        if (isSdkPause) UtilPlayer.toggleUnMutePrompt(View.VISIBLE)
        evtavioPlugin.notifyAdPlayBackPaused(reason)
    }

    /**
     * Undoes what initializePlayer set up and clears begun, paused, the remaining time and all
     * pause reasons. Every step copes with nothing being set, so a repeated call changes nothing.
     */
    fun releasePlayer() {
        handler.removeCallbacks(ticker)
        volumeObserver?.let { appContext?.contentResolver?.unregisterContentObserver(it) }
        volumeObserver = null
        player?.release()
        player = null
        (Util.list + Util.bannerList + Util.progressBarList).forEach { it.visibility = View.GONE }
        begun = false
        paused = false
        timeRemaining = 0f
        AdPauseManager.pauseReasonList.clear()
    }

    /**
     * Only a loaded skippable ad is skipped; for any other ad the call does nothing.
     */
    fun skipAd(position: Long, adType: Placement, isPlaying: Boolean) {
        if (player == null || adType != Placement.SKIPPABLE) return
        evtavioPlugin.notifyAdPlayBackSkipped()
        postEvent(AdPlaybackResult.SKIPPED)
        releasePlayer()
    }

    fun requestAudioFocus() {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build()
        appContext?.getSystemService(AudioManager::class.java)?.requestAudioFocus(request)
    }

    /**
     * Removes the low-volume reason first, then starts only when a player exists, no other reason
     * remains and the ad is not already playing. If the ad had begun this counts as a resume and
     * the plugin's resumeAdEventBus is called; otherwise it is the first start after the unmute
     * prompt.
     */
    fun resumeAdInternal(context: Context) {
        AdPauseManager.popPauseReason(PauseAdEnum.PhoneVolumeLowered)
        if (player == null || AdPauseManager.pauseReasonList.isNotEmpty() || (begun && !paused)) return
        val resumed = begun
        startPlayer(context)
        if (resumed) evtavioPlugin.resumeAdEventBus()
    }

    fun currentPlaybackPosition() = player?.currentPosition ?: 0L

    fun isPlaying() = player?.isPlaying == true

    fun hasAdBegunPlaying() = begun

    fun isPaused() = paused

    private fun updateProgress() {
        val exoPlayer = player ?: return
        val position = exoPlayer.currentPosition.toInt()
        // Example: a duration of 10000 ms at position 4000 gives 6.0 s, shown as 6s; 5.2 s would
        // round up to 6s.
        timeRemaining = (exoPlayer.duration - position) / 1000f
        Util.list[2].text = "${Math.ceil(timeRemaining.toDouble()).toInt()}s"
        Util.progressBarList[0].max = exoPlayer.duration.toInt()
        Util.progressBarList[0].progress = position
    }

    /**
     * Launches without waiting, so the caller goes on to release the player before collectors see
     * the result.
     */
    private fun postEvent(result: AdPlaybackResult) = CoroutineScope(Dispatchers.Main).launch {
        EventManager.adPlaybackCompleted(AdRequestCustomResults(adPlaybackResult = result))
    }

    /**
     * Listens to any change under the system settings URI and compares the new music volume with
     * the previous one.
     */
    private fun watchVolume(context: Context) {
        Util.currentVolume = EvtavioInstance.getDeviceVolume(context)
        volumeObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                Util.previousVolume = Util.currentVolume
                Util.currentVolume = EvtavioInstance.getDeviceVolume(context)
                val low = Util.currentVolume < Util.volumeThresholdForCurrentAd
                // A drop that ends below the threshold skips a skippable ad or pauses any other. A
                // rise that ends at or above it asks for a resume. Example with threshold 0.3: 15
                // to 1 of 15 pauses, 1 back to 15 resumes, and 15 to 10 does nothing.
                if (low && Util.currentVolume < Util.previousVolume) {
                    if (EvtavioInstance.adType == Placement.SKIPPABLE) {
                        evtavioPlugin.skipAd()
                    } else {
                        evtavioPlugin.pauseAd(PauseAdEnum.PhoneVolumeLowered)
                    }
                } else if (!low && Util.currentVolume > Util.previousVolume) {
                    evtavioPlugin.resumeAdInternal(context)
                }
            }
        }
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver!!)
    }
}
