/*
 * Methods a host implements to hear about availability, ad requests, playback starts, pauses,
 * resumes, skips, stops, completions and errors; pauses carry their reason as a PauseAdEnum.
 */
package com.evtavio.sdk.plugin

import android.content.Context
import com.evtavio.sdk.data.responses.ADAvailability
import com.evtavio.sdk.data.responses.AudioAd
import com.evtavio.sdk.enums.PauseAdEnum

interface AdsCallBack {
    fun onAdRequestStarted()
    fun onAdRequestCompleted(context: Context, result: AudioAd)
    fun onAdRequestFailed(error: String)
    fun onAdPlaybackStarted(audioAd: AudioAd)
    fun onAdAvailabilityRequestCompleted(result: ADAvailability)
    fun onAdPlaybackSkipped()
    fun onAdPlaybackStopped()
    fun onAdPlaybackCompleted()
    fun onAdPlaybackPaused(pauseReason: PauseAdEnum)
    fun onAdPlaybackResumed()
    fun error(error: String)
}
