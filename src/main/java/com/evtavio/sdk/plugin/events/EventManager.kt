/*
 * One shared flow carries every playback and failure result. Up to 16 results can wait for slow
 * collectors without suspending emit, and with no collector a result is lost.
 */
package com.evtavio.sdk.plugin.events

import com.evtavio.sdk.data.responses.AdRequestCustomResults
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object EventManager {
    private val events = MutableSharedFlow<AdRequestCustomResults>(extraBufferCapacity = 16)
    val resumeAdEventBus = events.asSharedFlow()

    suspend fun adPlaybackCompleted(result: AdRequestCustomResults) = events.emit(result)

    suspend fun adPlaybackResumed(result: AdRequestCustomResults) = events.emit(result)

    suspend fun failed(result: AdRequestCustomResults) = events.emit(result)
}
