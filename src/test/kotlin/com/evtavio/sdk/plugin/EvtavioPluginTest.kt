/*
 * Robolectric tests of EvtavioPlugin against a local AdServer that has one ad for "key" and none
 * for "empty". A proxy listener logs callback names with onAd and Playback removed and non-Context
 * arguments appended. A collector records every result emitted on EventManager's bus. Helpers set
 * the music volume out of 15, advance the main looper, and request ads through either entry point.
 * Each test then compares the call log, the event list and the view visibilities.
 */
package com.evtavio.sdk.plugin

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.widget.*
import com.evtavio.sdk.enums.*
import com.evtavio.sdk.enums.AdPlaybackResult.*
import com.evtavio.sdk.enums.Placement.*
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.plugin.events.EventManager
import com.evtavio.sdk.utils.UtilPlayer
import com.evtavio.server.AdServer
import com.google.android.material.imageview.ShapeableImageView
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class EvtavioPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = AdServer(mapOf("key" to 1, "empty" to 0))
    private val plugin = EvtavioPlugin()
    private val log = CopyOnWriteArrayList<String>()
    private val events = CopyOnWriteArrayList<Any>()
    private val views = List(4) { TextView(app) }
    private val bar = ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal)
    private val banners = List(2) { ShapeableImageView(app) }
    /**
     * Records the request result when there is one, otherwise the playback result. Unconfined runs
     * the collector in the emitting thread, so each event appears as soon as it is emitted.
     */
    private val collector = CoroutineScope(Dispatchers.Unconfined).launch {
        EventManager.resumeAdEventBus.collect { events += it.adRequestResult ?: it.adPlaybackResult!! }
    }

    @Before
    fun setUp() {
        EvtavioInstance.baseUrl = server.url
        init("key")
        plugin.initCallbacks(listener(log))
        volume(15)
        // Each ad lasts 10000 simulated ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10000, 0) }
        (views + banners + bar).forEach { it.visibility = 8 }
    }

    @After
    fun tearDown() {
        // Ending any ad and clearing the listeners keeps EvtavioPlayer's shared state and listener
        // set from carrying into the next test.
        plugin.stopAd()
        UtilPlayer.callbacks.clear()
        collector.cancel()
        server.stop()
    }

    private fun init(key: String, sendAdvertisingId: Boolean = true) =
        plugin.init(key, "com.host", app, sendAdvertisingId, LanguageType.GERMAN)

    private fun listener(log: MutableList<String>) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(AdsCallBack::class.java)
    ) { proxy, method, args ->
        if (method.name == "equals") return@newProxyInstance proxy === args[0]
        // Example: onAdPlaybackPaused(PhoneVolumeLowered) is logged as Paused:PhoneVolumeLowered.
        log += method.name.removePrefix("onAd").replace("Playback", "") +
            args.orEmpty().filter { it !is Context }.joinToString("") { ":$it" }
    } as AdsCallBack

    /**
     * Cuts each entry at ":AudioAd", so calls that carry an ad are compared without its details.
     */
    private fun calls() = log.joinToString(" ") { it.substringBefore(":AudioAd") }

    // The host's part: the music volume (of 15) changes and the settings say so.
    private fun volume(level: Int, notify: Boolean = true) {
        // With notify false, EvtavioPlayer's settings observer does not run, so only the plugin's
        // own calls meet the new level.
        shadowOf(app.getSystemService(android.media.AudioManager::class.java)).setStreamVolume(level)
        if (notify) app.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        play(0)
    }

    /**
     * Moves simulated time on and runs the tasks that fall due; no real time passes.
     */
    private fun play(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 501 times, running due tasks and sleeping 5 ms between checks, which gives
        // IO work about 2.5 s. On timeout, the failure message shows the log and the events.
        for (i in 0..500) if (condition()) return else play(0).also { Thread.sleep(5) }
        fail("$log $events")
    }

    /**
     * java picks getRequestAndPlayAd or the suspend requestAndPlayAd. With wait=false the helper
     * returns while the request is still in progress.
     */
    private fun request(placement: Placement = REWARDED, java: Boolean = true, wait: Boolean = true) {
        val size = BannerSize.RECTANGLE
        if (java) {
            plugin.getRequestAndPlayAd(app, views[0], views[1], views[2], bar, views[3], banners[0], banners[1], placement, size)
        } else runBlocking {
            plugin.requestAndPlayAd(app, views[0], views[1], views[2], bar, views[3], banners[0], banners[1], placement, size)
        }
        if (wait) waitFor { !UtilPlayer.isRequestInProgress }
    }

    /**
     * Starts an ad, then clears the log so that assertions see only what follows.
     */
    private fun playing(placement: Placement = REWARDED) {
        request(placement)
        log.clear()
    }

    /**
     * The availability request, made after init turned advertising-id sending off, must carry the
     * settings, the consent values and the test flag, and no ifa. The test expects an empty gdpr
     * consent to arrive as default_evtavio_value.
     */
    @Test
    fun requestsCarrySettingsConsentTestFlagAndAllowedAdvertisingId() {
        plugin.setGdpr(true, "")
        plugin.setCcpa("1YNN")
        plugin.setCoppa(true)
        plugin.setForceTestAds(true)
        plugin.determineAdvertisingInfo(app)
        waitFor { EvtavioInstance.advertisingId != null }
        request()
        init("key", false)
        runBlocking { plugin.getAdAvailability(app) }
        // Banner downloads carry no key, so only the ad request and then the availability request
        // remain.
        val (ads, availability) = server.requests.filter { "key" in it }
        val names = "key bundle lang gdpr gdpr_consent ccpa coppa test ifa".split(" ")
        assertEquals("key com.host de true default_evtavio_value 1YNN true true null", names.joinToString(" ") { "${availability[it]}" })
        // Without placement and banner, and with the fetched id added, the two requests must
        // match, so they share every other parameter.
        assertEquals(ads - "placement" - "banner", availability + ("ifa" to EvtavioInstance.advertisingId))
        assertTrue(log[1], "isTestAd=true" in log[1])
    }

    /**
     * Both plugins' listeners must receive the same calls in the same order. The expected sequence
     * is availability, an ad whose audio cannot load, no ads (204), an unknown key (401), and a
     * stopped server.
     */
    @Test
    fun everyListenerHearsAvailabilityAndEveryFailure() {
        val other = mutableListOf<String>()
        EvtavioPlugin().initCallbacks(listener(other))
        EvtavioPlugin().getJavaAdAvailability(app)
        waitFor { log.isNotEmpty() }
        // Loading any audio now throws "no audio".
        ShadowMediaPlayer.setMediaInfoProvider { error("no audio") }
        request()
        init("empty")
        runBlocking { plugin.getAdAvailability(app) }
        request(java = false)
        init("unknown")
        request()
        server.stop()
        request()
        runBlocking { plugin.getAdAvailability(app) }
        // Four results on the bus must arrive before the log is checked.
        waitFor { events.size == 4 }
        val available = "AvailabilityRequestCompleted:ADAvailability(isAvailable="
        assertTrue(calls(), calls().startsWith("${available}true, adCount=1) RequestStarted RequestCompleted error:no audio ${available}false, adCount=0) RequestStarted " +
            "RequestFailed:HTTP 204 No Content RequestStarted RequestFailed:HTTP 401 Unauthorized RequestStarted RequestFailed:"))
        assertEquals(log, other)
    }

    /**
     * Five requests are made at low volume or while another is unfinished, yet the log must show
     * one Skipped and just one request that starts and ends with COMPLETED.
     */
    @Test
    fun aGuardedRequestIsShownAndPlayedToItsEnd() {
        volume(3)
        request(SKIPPABLE, java = false)
        request(SKIPPABLE)
        volume(15)
        request(wait = false)
        request(java = false)
        request()
        waitFor { banners[1].drawable != null }
        play(4000)
        // Order is views 0 to 3, the bar, then both banners, with 0 for VISIBLE and 8 for GONE. At
        // 4 s the prompt, the skip button of the rewarded ad and the leaderboard banner are
        // hidden.
        assertEquals("[8, 0, 0, 8, 0, 8, 0]", "${(views + bar + banners).map { it.visibility }}")
        // At 4000 of 10000 ms, 6 s remain; the tolerances allow for ticker timing.
        assertEquals(6f, plugin.getTimeRemaining(), 0.3f)
        assertEquals("6s", views[2].text)
        assertEquals(4000f, bar.progress.toFloat(), 300f)
        // 7000 more ms passes the 10000 ms end, so the ad completes.
        play(7000)
        assertEquals("Skipped RequestStarted RequestCompleted Started Completed", calls())
        waitFor { events == listOf(COMPLETED) }
    }

    /**
     * At low volume, resumePausedAd must leave a rewarded ad paused with PhoneVolumeLowered as its
     * only reason, and must skip a skippable ad.
     */
    @Test
    fun pausedAdsResumeOrAreHeldOrSkippedAtLowVolume() {
        volume(1)
        playing()
        volume(15, false)
        plugin.resumePausedAd(app)
        plugin.pauseAd(app)
        plugin.resumePausedAd(app)
        plugin.pauseAd(app)
        volume(1, false)
        plugin.resumePausedAd(app)
        assertTrue(plugin.isAdPaused())
        assertEquals(listOf(PauseAdEnum.PhoneVolumeLowered), AdPauseManager.pauseReasonList)
        assertEquals("Started Resumed Paused:PauseMethodCalled Resumed Paused:PauseMethodCalled", calls())
        plugin.stopAd()
        volume(15)
        playing(SKIPPABLE)
        volume(1, false)
        plugin.resumePausedAd(app)
        assertEquals("Skipped", calls())
        waitFor { events == listOf(RESUMED, RESUMED, STOPPED, SKIPPED) }
    }

    /**
     * stopAd on an ad that never began must emit nothing, and skipAd must ignore a rewarded ad.
     * stopAd then emits STOPPED, and the skip button ends a skippable ad.
     */
    @Test
    fun skipEndsOnlyASkippableAdAndStopReportsOnlyBegunAds() {
        volume(1)
        playing()
        plugin.stopAd()
        volume(15)
        playing()
        plugin.skipAd()
        plugin.stopAd()
        request(SKIPPABLE)
        // views[3] is the skip button whose click handler EvtavioPlayer sets.
        views[3].performClick()
        assertEquals("Stopped RequestStarted RequestCompleted Started Skipped", calls())
        waitFor { events == listOf(STOPPED, SKIPPED) }
    }

    /**
     * An app-background pause is undone on return, but a pauseAd pause survives it. On return the
     * unmute prompt shows at low volume and is hidden at full volume.
     */
    @Test
    fun lifecycleHoldsOrResumesTheAdOnReturn() {
        playing()
        plugin.pauseLifeCycle()
        plugin.resumeLifeCycle(app)
        plugin.pauseAd(app)
        plugin.pauseLifeCycle()
        volume(1, false)
        plugin.resumeLifeCycle(app)
        assertEquals(0, views[0].visibility)
        volume(15, false)
        plugin.pauseLifeCycle()
        plugin.resumeLifeCycle(app)
        assertEquals(8, views[0].visibility)
        assertEquals("Paused:AppInBackground Resumed Paused:PauseMethodCalled", calls())
    }

    /**
     * A drop pauses a rewarded ad and shows the prompt, and a rise resumes it. After pauseAd, a
     * drop and rise log nothing because PauseMethodCalled remains, while a skippable ad is skipped
     * by the drop.
     */
    @Test
    fun volumeDropHoldsTheAdAndVolumeBackResumesIt() {
        playing()
        volume(1)
        assertEquals(0, views[0].visibility)
        volume(15)
        plugin.pauseAd(app)
        volume(1)
        volume(15)
        assertEquals("Paused:PhoneVolumeLowered Resumed Paused:PauseMethodCalled", calls())
        plugin.stopAd()
        playing(SKIPPABLE)
        volume(1)
        assertEquals("Skipped", calls())
    }
}
