/*
 * A hook that receives a fetched ad, in both full and reduced form, before playback begins.
 */
package com.evtavio.sdk.plugin.interfaces

import android.content.Context
import com.evtavio.sdk.data.responses.AudioAd
import com.evtavio.sdk.data.responses.EvtavioAd

interface EvtaVioPluginCallbacks {
    fun onAdPrePlaybackStarted(context: Context, adResponse: EvtavioAd, audioAd: AudioAd)
}
