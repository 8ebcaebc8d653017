/*
 * Relays the Prebid render callbacks to a DaroNativeLifecycleController, so that render start,
 * success, failure, clicks and impressions reach its lifecycle dispatch and failure tracking.
 */
package droom.daro.ad.nativead

import droom.daro.ad.nativead.internal.DaroNativeLifecycleController
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.daro.DaroPrebidRenderListener

internal class DaroNativeAdRenderListener(
    private val controller: DaroNativeLifecycleController,
) : DaroPrebidRenderListener {
    override fun renderStarted() {
        controller.recordRenderStarted()
    }

    override fun renderSuccess() {
        controller.recordRenderSucceeded()
    }

    override fun renderFailed(error: AdException) {
        controller.recordRenderFailed(error)
    }

    /**
     * The Boolean from recordClick is discarded, so a click the binding rejects goes unnoticed
     * here.
     */
    override fun click() {
        controller.recordClick()
    }

    override fun impression() {
        controller.recordImpression()
    }

    /**
     * Expiry is not forwarded, so the controller records no event for it.
     */
    override fun expired() = Unit
}
