/*
 * Fetches the device advertising id on an IO coroutine and stores it only when ad tracking is not
 * limited; once an id is stored, start returns at once.
 */
package com.evtavio.sdk.plugin

import android.content.Context
import com.evtavio.sdk.init.EvtavioInstance
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class EvtavioAdvertisingIdClient(private val context: Context) {
    fun start() {
        if (EvtavioInstance.advertisingId != null) return
        CoroutineScope(Dispatchers.IO).launch {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (!info.isLimitAdTrackingEnabled) EvtavioInstance.advertisingId = info.id
        }
    }
}
