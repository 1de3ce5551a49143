/*
 * Shared flags and listeners; toggleUnMutePrompt changes only the first registered text view and
 * does nothing before any view is registered.
 */
package com.evtavio.sdk.utils

import com.evtavio.sdk.plugin.AdsCallBack
import java.util.concurrent.CopyOnWriteArraySet

object UtilPlayer {
    val callbacks = CopyOnWriteArraySet<AdsCallBack>()
    var isLifeCyclePaused = false
    @Volatile var isRequestInProgress = false

    fun toggleUnMutePrompt(visibility: Int) {
        if (Util.list.isNotEmpty()) Util.list[0].visibility = visibility
    }
}
