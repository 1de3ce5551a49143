/*
 * Drives the SDK end to end under Robolectric, as a host app would. It starts a local ad server
 * holding three ads for one key and points the SDK at it. It builds the views the ad needs, then
 * initialises the plugin, sets consent, registers a logging listener and asks for availability.
 * For a rewarded and then a skippable placement, it requests and plays an ad, then pauses, resumes
 * and skips it. It then polls the remaining time for as long as the plugin reports the ad as
 * begun.
 */
package com.evtavio.example

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.widget.*
import com.evtavio.sdk.enums.*
import com.evtavio.sdk.init.EvtavioInstance
import com.evtavio.sdk.plugin.*
import com.evtavio.server.AdServer
import com.google.android.material.imageview.ShapeableImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.lang.reflect.Proxy
import java.time.Duration

/** A host app calling the SDK. */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val server = AdServer(mapOf("demo-key" to 3))
        EvtavioInstance.baseUrl = server.url
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val texts = List(4) { TextView(activity) }
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        val banners = List(2) { ShapeableImageView(activity) }
        // The host's part: the music volume and the ad audio's length.
        activity.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        // The shadow player gives every loaded audio a 5000 ms duration, so each ad lasts five
        // simulated seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        // Each of the ten rounds sleeps a twentieth of millis and advances the main looper by a
        // tenth. So play(1000) waits about 500 ms of real time for background work and moves
        // simulated time on by 1000 ms.
        fun play(millis: Long) = repeat(10) {
            Thread.sleep(millis / 20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 10))
        }

        val plugin = EvtavioPlugin()
        plugin.init("demo-key", activity.packageName, activity, true, LanguageType.ENGLISH)
        plugin.setGdpr(true, "")
        plugin.setCcpa("1YNN")
        // A dynamic proxy implements every AdsCallBack method by printing the method name and its
        // arguments, leaving out Context arguments.
        plugin.initCallbacks(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AdsCallBack::class.java)) { _, method, args ->
            println("listener: ${method.name} ${args.orEmpty().filter { it !is Context }}")
        } as AdsCallBack)
        plugin.getJavaAdAvailability(activity)
        for (placement in listOf(Placement.REWARDED, Placement.SKIPPABLE)) {
            plugin.getRequestAndPlayAd(activity, texts[0], texts[1], texts[2], bar, texts[3], banners[0], banners[1], placement, BannerSize.LEADERBOARD)
            play(1000)
            plugin.pauseAd(activity)
            plugin.resumePausedAd(activity)
            plugin.skipAd()
            while (plugin.hasAdBegunPlaying()) {
                println("time remaining: ${plugin.getTimeRemaining()} s")
                play(1000)
            }
        }
        server.stop()
    }
}
