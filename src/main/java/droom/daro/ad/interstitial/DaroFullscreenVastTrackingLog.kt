/*
 * Writes one debug line per call under a fixed tag, carrying the caller's format string and the
 * event's source and name; it keeps no state.
 */
package droom.daro.ad.interstitial

import droom.daro.ad.debug.DaroLogger
import org.prebid.mobile.daro.DaroPrebidTrackingEvent

/**
 * Logs every tracking event a fullscreen renderer reports.
 */
internal object DaroFullscreenVastTrackingLog {
    private const val TAG = "DaroFullscreenVastTracking"

    fun log(format: String, event: DaroPrebidTrackingEvent) {
        DaroLogger.debug(TAG, "tracking event format=$format source=${event.source} name=${event.name}")
    }
}
