package com.galnodor.core

import android.util.Log
import com.flurry.android.FlurryAgent

/**
 * Usage events, reported to Flurry. `Analytics.logEvent(...)` and `Analytics.events.log(...)` are
 * the same logger.
 */
object Analytics {

    private const val TAG = "Analytics"

    class Events internal constructor() {
        fun log(name: String, params: Map<String, *>?) = logEvent(name, params)
    }

    @JvmField
    val events = Events()

    fun logEvent(name: String, params: Map<String, *>?) {
        val values = HashMap<String, String>()
        params?.forEach { (k, v) -> values[k] = v?.toString() ?: "" }
        Log.d(TAG, "logEvent $name $values")
        // The Flurry stand-in takes the event name only; the parameters are in the log line above.
        FlurryAgent.logEvent(name)
    }
}
