// Stand-in for Play Services' advertising id (not served here): a random id per process,
// limited by the "limit_ad_tracking" setting.
package com.google.android.gms.ads.identifier

import android.content.Context
import android.provider.Settings
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String, val isLimitAdTrackingEnabled: Boolean)

    private val id = UUID.randomUUID().toString()

    fun getAdvertisingIdInfo(context: Context) =
        Info(id, Settings.Secure.getInt(context.contentResolver, "limit_ad_tracking", 0) == 1)
}
