/*
 * Exposes the SDK's public entry points for setup, consent, ad requests and playback control, and
 * hands each one to EvtavioInstance, ConsentSetter, EvtavioPluginController or EvtavioPlayer.
 * State is shared through singletons rather than fields: UtilPlayer.callbacks receives every
 * notify* fan-out, Util lists hold the caller's views, and AdPauseManager keeps the set of active
 * pause reasons. A request registers the views and sets the in-progress flag before the controller
 * fetches the ad, and onAdPrePlaybackStarted then builds a PlayerView and initializes the player.
 * Pause and resume paths compare device volume with Util thresholds, skipping skippable ads and
 * holding other ads paused when volume is too low.
 */
package com.evtavio.sdk.plugin

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import com.evtavio.sdk.data.responses.ADAvailability
import com.evtavio.sdk.data.responses.AdRequestCustomResults
import com.evtavio.sdk.data.responses.AudioAd
import com.evtavio.sdk.data.responses.EvtavioAd
import com.evtavio.sdk.enums.AdPlaybackResult
import com.evtavio.sdk.enums.AdRequestResult
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.enums.LanguageType
import com.evtavio.sdk.enums.PauseAdEnum
import com.evtavio.sdk.enums.Placement
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.plugin.consentSetter.ConsentSetter
import com.evtavio.sdk.plugin.events.EventManager
import com.evtavio.sdk.plugin.interfaces.EvtaVioPluginCallbacks
import com.evtavio.sdk.utils.Util
import com.evtavio.sdk.utils.UtilPlayer
import com.google.android.material.imageview.ShapeableImageView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements both callback interfaces itself, but most of its own overrides do nothing; the
 * listeners that receive events are the ones added through initCallbacks into the shared
 * UtilPlayer.callbacks.
 */
class EvtavioPlugin : AdsCallBack, EvtaVioPluginCallbacks {

    private var exoPlayer: ExoPlayer? = null
    private var isEnabled = true
    private var retryCount: Int = 0
    private var startTime: Long = 0

    fun init(
        apiKey: String,
        bundleId: String,
        context: Context,
        sendAdvertisingId: Boolean,
        languageType: LanguageType
    ) {
        EvtavioInstance.init(apiKey, bundleId, context, sendAdvertisingId, languageType)
    }

    /**
     * An empty value is replaced with the same sentinel used as the default, so passing "" behaves
     * exactly like omitting the argument.
     */
    fun setGdpr(consent: Boolean, value: String = "default_evtavio_value"){
        if (value.isEmpty()) {
            ConsentSetter.setGdpr(consent, "default_evtavio_value")
        } else {
            ConsentSetter.setGdpr(consent, value)
        }
    }

    fun setCcpa(value: String){
        ConsentSetter.setCcpa(value)
    }

    fun setCoppa(value: Boolean){
        ConsentSetter.setCoppa(value)
    }

    fun setForceTestAds(test: Boolean) {
        EvtavioInstance.setForceTestAds(test)
    }

    /**
     * Starts the advertising id client for the given context.
     */
    fun determineAdvertisingInfo(context: Context) {
        EvtavioAdvertisingIdClient(context).start()
    }

    /**
     *  Pauses the player when the app goes to the background.
     */
    fun pauseLifeCycle() {
        // Sets the lifecycle flag first, then pauses with AppInBackground as the reason;
        // resumeLifeCycle clears both.
        UtilPlayer.isLifeCyclePaused = true
        EvtavioPlayer.pausePlayer(true, PauseAdEnum.AppInBackground)
    }

    /**
     *  Resumes or keeps the ad paused when the app returns to the foreground,
     *  depending on the pause reasons and the device volume.
     */
    fun resumeLifeCycle(context: Context) {
        UtilPlayer.isLifeCyclePaused = false
        // Refreshes the cached volume, because it may have changed while the app was in the
        // background.
        Util.currentVolume = EvtavioInstance.getDeviceVolume(context)
        // If the caller never paused the ad, the normal resume path runs and rechecks volume
        // itself. Otherwise the ad stays paused for the caller: only audio focus is taken and the
        // unmute prompt in Util.list[0] is shown or hidden.
        if (!AdPauseManager.pauseReasonList.contains(PauseAdEnum.PauseMethodCalled)) {
            resumePausedAd(context)
        } else {
            EvtavioPlayer.requestAudioFocus()
            // With volume back at or above the threshold, the low-volume reason is cleared and the
            // prompt is hidden, but playback does not restart because PauseMethodCalled is still
            // held.
            if (EvtavioInstance.getDeviceVolume(context) >= Util.volumeThresholdForCurrentAd) {
                AdPauseManager.popPauseReason(PauseAdEnum.PhoneVolumeLowered)
                setListVisibility(View.GONE)
            } else {
                // Below the threshold, a skippable ad is skipped outright, and any other ad shows
                // the prompt.
                if (EvtavioInstance.adType == Placement.SKIPPABLE) {
                    skipAd()
                } else {
                    setListVisibility(View.VISIBLE)
                }
            }
        }
        // AppInBackground is removed on every branch, after resumePausedAd, which may already have
        // cleared the whole reason list.
        AdPauseManager.popPauseReason(PauseAdEnum.AppInBackground)
    }

    private fun createPlayerView(context: Context) = PlayerView(context)

    fun initCallbacks(callback: AdsCallBack) {
        addCallback(callback)
    }

    /**
     * Each notify* method sends one event to every callback in the shared UtilPlayer.callbacks, so
     * listeners registered through any plugin instance receive it.
     */
    internal fun notifyAdRequestStarted() {
        for (callback in UtilPlayer.callbacks) {
            callback.onAdRequestStarted()
        }
    }

    internal fun notifyAdRequestCompleted(context: Context, audioAd: AudioAd) {
        for (callback in UtilPlayer.callbacks) {
            callback.onAdRequestCompleted(context, audioAd)
        }

    }

    internal fun notifyAdRequestFailed(errorMessage: String) {
        for (callback in UtilPlayer.callbacks) {
            callback.onAdRequestFailed(errorMessage)
        }
    }

    internal fun notifyAdPlayBackStarted(audioAd: AudioAd) {
        for (callback in UtilPlayer.callbacks) {
            callback.onAdPlaybackStarted(audioAd)
        }
    }

    internal fun notifyAdAvailabilityRequestCompleted(result: ADAvailability) {
        for (callback in UtilPlayer.callbacks) {
            callback.onAdAvailabilityRequestCompleted(result)
        }
    }

    internal fun notifyAdPlayBackSkipped() {
        for (callback in UtilPlayer.callbacks) {
            callback.onAdPlaybackSkipped()
        }
    }

    internal fun notifyAdPlayBackStopped() {
        for (callback in UtilPlayer.callbacks) {
            callback.onAdPlaybackStopped()
        }
    }

    internal fun notifyAdPlayBackCompleted() {
        for (callback in UtilPlayer.callbacks) {
            callback.onAdPlaybackCompleted()
        }

    }

    internal fun notifyAdPlayBackPaused(pauseReason: PauseAdEnum) {
        for (callback in UtilPlayer.callbacks) {
            callback.onAdPlaybackPaused(pauseReason)
        }

    }

    internal fun notifyAdPlayBackResumed() {
        for (callback in UtilPlayer.callbacks) {
            callback.onAdPlaybackResumed()
        }
    }

    /**
     * Playback failures reach listeners through the same error method that request failures use.
     */
    internal fun notifyAdPlayBackFailed(error: String) {
        for (callback in UtilPlayer.callbacks) {
            callback.error(error)
        }
    }

    /**
     * Builds a fresh controller on each call; nothing is returned here.
     */
    suspend fun getAdAvailability(context: Context) {
        EvtavioPluginController(context).getGeosResponse()
    }

    suspend fun requestAndPlayAd(
        context: Context,
        unMutePrompt: TextView,
        adPlayingNotice: TextView,
        adTimer: TextView,
        adTimerBar: ProgressBar,
        adSkip: TextView,
        adLeaderboard: ShapeableImageView,
        adRectangle: ShapeableImageView,
        placement: Placement,
        bannerSize: BannerSize
    ) {
        // A skippable ad is not requested when volume is below the skippable threshold, and this
        // Kotlin path returns without notifying anyone.
        if (placement == Placement.SKIPPABLE) {
            if (EvtavioInstance.getDeviceVolume(context)
                < Util.volumeThresholdForSkippableAd
            ) {
                return
            }
        }

        // Requests made while an ad is playing or another request is pending are ignored silently.
        // The in-progress flag is set only after these checks pass.
        if (hasAdBegunPlaying()) return
        if (UtilPlayer.isRequestInProgress) return
        Util.updateVolumeThreshold(placement)
        UtilPlayer.isRequestInProgress = true

        // Lists are cleared and refilled at fixed indices, and other methods read them by
        // position: list[0] is treated as the unmute prompt by setListVisibility, pauseAd and
        // resumePausedAd. Changing this order changes which view those methods show or hide.
        Util.list.clear()
        Util.bannerList.clear()
        Util.progressBarList.clear()

        Util.list.add(0, unMutePrompt)
        Util.list.add(1, adPlayingNotice)
        Util.list.add(2, adTimer)
        Util.list.add(3, adSkip)

        Util.bannerList.add(0, adLeaderboard)
        Util.bannerList.add(1, adRectangle)

        Util.progressBarList.add(0, adTimerBar)

        EvtavioPluginController(context).getAdsResponse(placement, bannerSize)
    }

    // For java clients
    fun getJavaAdAvailability(context: Context) {
        EvtavioPluginController(context).getGeosResponseJava()
    }

    // For java clients
    fun getRequestAndPlayAd(
        context: Context,
        unMutePrompt: TextView,
        adPlayingNotice: TextView,
        adTimer: TextView,
        adTimerBar: ProgressBar,
        adSkip: TextView,
        adLeaderboard: ShapeableImageView,
        adRectangle: ShapeableImageView,
        placement: Placement,
        bannerSize: BannerSize
    ) {
        // Unlike requestAndPlayAd, this path tells listeners the ad was skipped when volume is too
        // low.
        if (placement == Placement.SKIPPABLE) {
            if (EvtavioInstance.getDeviceVolume(context)
                < Util.volumeThresholdForSkippableAd
            ) {
                notifyAdPlayBackSkipped()
                return
            }
        }

        // Same guards as the suspend variant: an ad that is already playing or a pending request
        // causes a silent return.
        if (hasAdBegunPlaying()) return
        if (UtilPlayer.isRequestInProgress) return
        Util.updateVolumeThreshold(placement)
        UtilPlayer.isRequestInProgress = true

        Util.list.clear()
        Util.bannerList.clear()
        Util.progressBarList.clear()

        Util.list.add(0, unMutePrompt)
        Util.list.add(1, adPlayingNotice)
        Util.list.add(2, adTimer)
        Util.list.add(3, adSkip)

        Util.bannerList.add(0, adLeaderboard)
        Util.bannerList.add(1, adRectangle)

        Util.progressBarList.add(0, adTimerBar)

        EvtavioPluginController(context).getAdsResponseJava(placement, bannerSize)
    }

    fun stopAd() {
        // The prompt is hidden and the player is released even if playback never began. Stopped
        // events fire only once playback has started.
        UtilPlayer.toggleUnMutePrompt(View.GONE)
        if (hasAdBegunPlaying()) {
            notifyAdPlayBackStopped()
            // The STOPPED event is launched on an IO scope without waiting, so releasePlayer may
            // run before it is sent.
            CoroutineScope(Dispatchers.IO).launch {
                EventManager.adPlaybackCompleted(
                    AdRequestCustomResults(
                        adPlaybackResult = AdPlaybackResult.STOPPED
                    )
                )
            }
        }
        EvtavioPlayer.releasePlayer()
    }

    fun pauseAd(context: Context) {
        // Pauses only after playback has begun, using PauseMethodCalled, the reason
        // resumeLifeCycle checks to keep the ad paused when the app returns to the foreground.
        if (EvtavioPlayer.hasAdBegunPlaying()) {
            EvtavioPlayer.pausePlayer(false, PauseAdEnum.PauseMethodCalled)
        }
    }

    internal fun resumeAdInternal(context: Context) {
        EvtavioPlayer.resumeAdInternal(context)
    }

    fun resumePausedAd(context: Context) {
        if (hasAdBegunPlaying()) {
            EvtavioPlayer.requestAudioFocus()

            if (EvtavioInstance.getDeviceVolume(context)
                < Util.volumeThresholdForCurrentAd
            ) {
                // Volume too low to play: skippable ads are skipped, others stay paused
                if (EvtavioInstance.adType == Placement.SKIPPABLE) {
                    skipAd()
                } else {
                    // Swaps the caller's pause reason for PhoneVolumeLowered, so the ad stays
                    // paused because of volume rather than because of the earlier pauseAd call.
                    Util.previousVolume -= 0.07f
                    AdPauseManager.addPauseReason(PauseAdEnum.PhoneVolumeLowered)
                    EvtavioPlayer.evtavioPlugin.pauseAd(PauseAdEnum.PhoneVolumeLowered)
                    AdPauseManager.popPauseReason(PauseAdEnum.PauseMethodCalled)
                }
            } else {
                // All pause reasons are cleared before starting, so no stale reason survives the
                // resume. The resume event follows the player start.
                AdPauseManager.pauseReasonList.clear()
                EvtavioPlayer.startPlayer(context)
                resumeAdEventBus()
            }
        } else {
            // Playback has not begun: the player starts only when the unmute prompt is visible and
            // volume meets the current threshold; otherwise nothing happens.
            if (Util.list.isNotEmpty() && Util.list[0].visibility == View.VISIBLE) {
                if (EvtavioInstance.getDeviceVolume(context)
                    >= Util.volumeThresholdForCurrentAd
                ) {
                    AdPauseManager.pauseReasonList.clear()
                    EvtavioPlayer.startPlayer(context)
                    resumeAdEventBus()
                }
            }
        }

    }

    fun skipAd() {
        // Passes the current position, ad type and playing state so EvtavioPlayer can decide how
        // to skip.
        EvtavioPlayer.skipAd(
            EvtavioPlayer.currentPlaybackPosition(),
            EvtavioInstance.adType,
            isPlayerPlaying()
        )
    }

    fun getTimeRemaining(): Float {
        return EvtavioPlayer.timeRemaining
    }

    private fun isPlayerPlaying(): Boolean {
        return EvtavioPlayer.isPlaying()
    }

    fun hasAdBegunPlaying(): Boolean {
        return EvtavioPlayer.hasAdBegunPlaying()
    }

    fun isAdPaused(): Boolean {
        return EvtavioPlayer.isPaused()
    }

    override fun onAdRequestStarted() {

    }

    override fun onAdRequestCompleted(context: Context, result: AudioAd) {
    }

    /**
     * A new PlayerView is created for each ad; exceptions reach listeners as playback failures.
     */
    override fun onAdPrePlaybackStarted(
        context: Context,
        adResponse: EvtavioAd,
        audioAd: AudioAd
    ) {
        try {
            val playerView = createPlayerView(context)
            EvtavioPlayer.initializePlayer(context, adResponse, playerView, audioAd)
        } catch (e: Exception) {
            e.printStackTrace()
            notifyAdPlayBackFailed(e.message.toString())
        }
    }

    override fun onAdPlaybackStarted(audioAd: AudioAd) {
    }

    override fun onAdAvailabilityRequestCompleted(result: ADAvailability) {
    }

    override fun onAdPlaybackSkipped() {
    }

    override fun onAdPlaybackStopped() {
    }

    override fun onAdPlaybackCompleted() {
    }

    override fun onAdPlaybackPaused(pauseReason: PauseAdEnum) {
    }

    override fun onAdPlaybackResumed() {
    }

    override fun onAdRequestFailed(error: String) {
    }

    /**
     * Listeners are notified synchronously, while the EventManager resume event is posted from a
     * Main-dispatcher scope.
     */
    internal fun resumeAdEventBus() {
        notifyAdPlayBackResumed()
        CoroutineScope(Dispatchers.Main).launch {
            EventManager.adPlaybackResumed(
                AdRequestCustomResults(
                    adPlaybackResult = AdPlaybackResult.RESUMED
                )
            )
        }
    }

    /**
     * If the ad is already paused, the unmute prompt is made visible before pausing again with the
     * new reason.
     */
    internal fun pauseAd(pauseReason: PauseAdEnum) {
        if (EvtavioPlayer.isPaused() && Util.list.isNotEmpty()) {
            Util.list[0].visibility = View.VISIBLE
        }
        EvtavioPlayer.pausePlayer(true, pauseReason)
    }

    private fun addCallback(callback: AdsCallBack) {
        UtilPlayer.callbacks.add(callback)
    }

    private fun removeCallback(callback: AdsCallBack) {
        UtilPlayer.callbacks.remove(callback)
    }

    /**
     * Every error is treated as a request failure: listeners get onAdRequestFailed, and then a
     * FAILED request event is posted on the Main dispatcher.
     */
    override fun error(error: String) {
        notifyAdRequestFailed(error)
        CoroutineScope(Dispatchers.Main).launch {
            EventManager.failed(
                AdRequestCustomResults(
                    adRequestResult = AdRequestResult.FAILED
                )
            )
        }
    }

    /**
     * Touches only the prompt at index 0, and only when its visibility would change; it does
     * nothing before a request has filled the list.
     */
    private fun setListVisibility(visible: Int) {
        if (Util.list.size > 0 && Util.list[0].visibility != visible) {
            Util.list[0].visibility = visible
        }
    }
}
