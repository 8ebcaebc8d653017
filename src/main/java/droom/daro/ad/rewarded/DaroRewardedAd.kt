/*
 * Holds a renderer handle and its lifecycle controller: show forwards to the handle, and dismiss
 * destroys the handle before the lifecycle.
 */
package droom.daro.ad.rewarded

import android.content.Context
import droom.daro.ad.interstitial.DaroFullscreenLifecycleController
import droom.daro.ad.interstitial.DaroFullscreenRendererHandle

/**
 * A loaded rewarded ad. dismiss() tears down its renderer and lifecycle, once.
 */
class DaroRewardedAd internal constructor(
    private val handle: DaroFullscreenRendererHandle,
    private val lifecycle: DaroFullscreenLifecycleController,
) {
    private var dismissed = false

    fun show(context: Context) {
        handle.show(context)
    }

    fun dismiss() {
        // The flag turns repeat dismiss calls into no-ops; show does not check it.
        if (dismissed) return
        dismissed = true
        handle.destroy()
        lifecycle.destroy()
    }
}
