/*
 * Shared view lists, read by index, and the volume state that EvtavioPlayer uses to compare each
 * volume change with the previous one and with the current ad's threshold.
 */
package com.evtavio.sdk.utils

import android.widget.ProgressBar
import android.widget.TextView
import com.evtavio.sdk.enums.Placement
import com.google.android.material.imageview.ShapeableImageView

object Util {
    val list = ArrayList<TextView>()
    val bannerList = ArrayList<ShapeableImageView>()
    val progressBarList = ArrayList<ProgressBar>()
    var currentVolume = 0f
    var previousVolume = 0f
    const val volumeThresholdForSkippableAd = 0.3f
    const val volumeThresholdForOtherAds = 0.2f
    var volumeThresholdForCurrentAd = volumeThresholdForSkippableAd

    /**
     * Skippable ads need 0.3 of the maximum volume and all other placements need 0.2.
     */
    fun updateVolumeThreshold(placement: Placement) {
        volumeThresholdForCurrentAd =
            if (placement == Placement.SKIPPABLE) volumeThresholdForSkippableAd else volumeThresholdForOtherAds
    }
}
