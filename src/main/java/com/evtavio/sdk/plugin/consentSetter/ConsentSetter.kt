/*
 * Holds consent values as strings in insertion order; each setter overwrites its keys, and every
 * server request carries them all.
 */
package com.evtavio.sdk.plugin.consentSetter

object ConsentSetter {
    val params = linkedMapOf<String, String>()

    fun setGdpr(consent: Boolean, value: String) {
        params["gdpr"] = consent.toString()
        params["gdpr_consent"] = value
    }

    fun setCcpa(value: String) {
        params["ccpa"] = value
    }

    fun setCoppa(value: Boolean) {
        params["coppa"] = value.toString()
    }
}
