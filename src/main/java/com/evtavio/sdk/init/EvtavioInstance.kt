/*
 * Process-wide settings read whenever a server request is built. init stores the key, bundle,
 * language and whether the advertising id may be sent, while setters, the controller and the
 * advertising-id client fill in the rest.
 */
package com.evtavio.sdk.init

import android.content.Context
import android.media.AudioManager
import com.evtavio.sdk.enums.LanguageType
import com.evtavio.sdk.enums.Placement

object EvtavioInstance {
    var baseUrl = "http://localhost:8080/"
    var apiKey = ""
    var bundleId = ""
    var sendAdvertisingId = false
    var languageType = LanguageType.ENGLISH
    var testAds = false
    var advertisingId: String? = null
    var adType = Placement.SKIPPABLE

    fun init(
        apiKey: String,
        bundleId: String,
        context: Context,
        sendAdvertisingId: Boolean,
        languageType: LanguageType
    ) {
        this.apiKey = apiKey
        this.bundleId = bundleId
        this.sendAdvertisingId = sendAdvertisingId
        this.languageType = languageType
    }

    fun setForceTestAds(test: Boolean) {
        testAds = test
    }

    /**
     * Returns the music-stream volume as a fraction of its maximum; for example, 3 of 15 gives
     * 0.2, which the player compares with the current ad's threshold.
     */
    fun getDeviceVolume(context: Context): Float {
        val audioManager = context.getSystemService(AudioManager::class.java)!!
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }
}
