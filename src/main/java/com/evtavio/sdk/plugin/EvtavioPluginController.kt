/*
 * Talks to the ad server for the plugin. Each HTTP call runs on the IO dispatcher, and its outcome
 * is reported on the main thread through the shared EvtavioPlayer.evtavioPlugin. A fetched ad sets
 * EvtavioInstance.adType and is handed to onAdPrePlaybackStarted to be played. The Java variants
 * launch these suspend functions in a new IO scope and return at once.
 */
package com.evtavio.sdk.plugin

import android.content.Context
import com.evtavio.sdk.data.responses.ADAvailability
import com.evtavio.sdk.data.responses.AudioAd
import com.evtavio.sdk.data.responses.EvtavioAd
import com.evtavio.sdk.enums.BannerSize
import com.evtavio.sdk.enums.Placement
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.plugin.consentSetter.ConsentSetter
import com.evtavio.sdk.utils.UtilPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class EvtavioPluginController(private val context: Context) {
    private val plugin = EvtavioPlayer.evtavioPlugin

    /**
     * Example: a body of {"ads":3} reports ADAvailability(true, 3) and {"ads":0} reports false
     * with 0. A non-200 status, bad JSON or a network failure goes to the plugin's error instead.
     */
    suspend fun getGeosResponse() {
        val result = runCatching { withContext(Dispatchers.IO) { get("availability").getInt("ads") } }
        withContext(Dispatchers.Main.immediate) {
            result.onSuccess { plugin.notifyAdAvailabilityRequestCompleted(ADAvailability(it > 0, it)) }
            result.onFailure { plugin.error(it.message.toString()) }
        }
    }

    suspend fun getAdsResponse(placement: Placement, bannerSize: BannerSize) {
        withContext(Dispatchers.Main.immediate) { plugin.notifyAdRequestStarted() }
        // The HTTP call and the reading of every field happen inside runCatching, so a missing
        // field or an unknown placement name ends in error. The banner size is the one requested,
        // not one read from the reply.
        val result = runCatching {
            withContext(Dispatchers.IO) {
                val ad = get("ads", "placement" to placement, "banner" to bannerSize)
                val adPlacement = Placement.valueOf(ad.getString("placement"))
                val evtavioAd = EvtavioAd(ad.getString("id"), adPlacement, ad.getString("audio"), bannerSize, ad.getString("banner"))
                evtavioAd to AudioAd(evtavioAd.id, adPlacement, ad.getBoolean("test"))
            }
        }
        withContext(Dispatchers.Main.immediate) {
            // This is cleared on success and failure alike; the tests wait for it as the sign that
            // a request has finished.
            UtilPlayer.isRequestInProgress = false
            result.onSuccess { (ad, audioAd) ->
                EvtavioInstance.adType = ad.placement
                plugin.notifyAdRequestCompleted(context, audioAd)
                plugin.onAdPrePlaybackStarted(context, ad, audioAd)
            }
            result.onFailure { plugin.error(it.message.toString()) }
        }
    }

    fun getGeosResponseJava() {
        CoroutineScope(Dispatchers.IO).launch { getGeosResponse() }
    }

    fun getAdsResponseJava(placement: Placement, bannerSize: BannerSize) {
        CoroutineScope(Dispatchers.IO).launch { getAdsResponse(placement, bannerSize) }
    }

    /**
     * Sends a GET to baseUrl plus path, with settings, consent values and extra pairs as query
     * parameters. On a duplicate name the later entry wins, and null values are dropped, so ifa is
     * omitted when sending is off or no id was fetched. Enum values are sent by name, and any
     * status other than 200 throws, for example "HTTP 204 No Content".
     */
    private fun get(path: String, vararg extra: Pair<String, Any>): JSONObject {
        val params = mapOf<String, Any?>(
            "key" to EvtavioInstance.apiKey,
            "bundle" to EvtavioInstance.bundleId,
            "lang" to EvtavioInstance.languageType.code,
            "test" to EvtavioInstance.testAds,
            "ifa" to EvtavioInstance.advertisingId.takeIf { EvtavioInstance.sendAdvertisingId }
        ) + ConsentSetter.params + extra
        val query = params.filterValues { it != null }.map { "${it.key}=" + URLEncoder.encode("${it.value}", "UTF-8") }
        val connection = URL(EvtavioInstance.baseUrl + path + "?" + query.joinToString("&")).openConnection() as HttpURLConnection
        check(connection.responseCode == 200) { "HTTP ${connection.responseCode} ${connection.responseMessage}" }
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
