/*
 * Server data as the SDK holds it: the full ad with its audio and banner links, the reduced form
 * given to listeners, an availability count, and an event payload with an optional result of each
 * kind.
 */
package com.evtavio.sdk.data.responses

import com.evtavio.sdk.enums.AdPlaybackResult
import com.evtavio.sdk.enums.AdRequestResult
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.enums.Placement

data class EvtavioAd(
    val id: String,
    val placement: Placement,
    val audioUrl: String,
    val bannerSize: BannerSize,
    val bannerUrl: String
)

data class AudioAd(val id: String, val placement: Placement, val isTestAd: Boolean)

data class ADAvailability(val isAvailable: Boolean, val adCount: Int)

data class AdRequestCustomResults(
    val adRequestResult: AdRequestResult? = null,
    val adPlaybackResult: AdPlaybackResult? = null
)
