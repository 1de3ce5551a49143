/*
 * Keeps the reasons an ad is paused, with no duplicates; the player resumes only once no reason
 * remains.
 */
package com.evtavio.sdk.plugin

import com.evtavio.sdk.enums.PauseAdEnum

object AdPauseManager {
    val pauseReasonList = mutableListOf<PauseAdEnum>()

    fun addPauseReason(reason: PauseAdEnum) {
        if (reason !in pauseReasonList) pauseReasonList.add(reason)
    }

    fun popPauseReason(reason: PauseAdEnum) {
        pauseReasonList.remove(reason)
    }
}
