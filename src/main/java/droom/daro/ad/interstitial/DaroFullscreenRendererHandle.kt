/*
 * Puts the fullscreen renderer behind an interface of its own. PrebidFullscreenRendererHandle
 * forwards each call unchanged to one DaroFullscreenRenderer, so any other
 * DaroFullscreenRendererHandle implementation can stand in its place.
 */
package droom.daro.ad.interstitial

import android.content.Context
import org.prebid.mobile.daro.DaroFullscreenRenderer

/**
 * The fullscreen renderer as the fullscreen loaders drive it; sizes are in pixels.
 */
interface DaroFullscreenRendererHandle {
    fun setClickThroughUrl(url: String?)

    fun setSkipDelaySeconds(seconds: Int)

    fun setInitialMuted(muted: Boolean)

    /**
     * The width, height and rewarded arguments match the fields of a DaroFullscreenRenderPlan:
     * Vast here and Html below.
     */
    fun renderVast(vastXml: String, width: Int, height: Int, rewarded: Boolean)

    fun renderHtml(
        resultHtml: String,
        width: Int,
        height: Int,
        rewarded: Boolean,
        omidVerificationResources: List<String>,
    )

    fun show(context: Context)

    fun destroy()
}

/**
 * Hands each call to the Prebid fullscreen renderer.
 */
internal class PrebidFullscreenRendererHandle(
    private val renderer: DaroFullscreenRenderer,
) : DaroFullscreenRendererHandle {
    /**
     * No call adds checks or state; rules on call order and threading are those of the wrapped
     * renderer.
     */
    override fun setClickThroughUrl(url: String?) = renderer.setClickThroughUrl(url)

    override fun setSkipDelaySeconds(seconds: Int) = renderer.setSkipDelaySeconds(seconds)

    override fun setInitialMuted(muted: Boolean) = renderer.setInitialMuted(muted)

    override fun renderVast(vastXml: String, width: Int, height: Int, rewarded: Boolean) =
        renderer.renderVast(vastXml, width, height, rewarded)

    override fun renderHtml(
        resultHtml: String,
        width: Int,
        height: Int,
        rewarded: Boolean,
        omidVerificationResources: List<String>,
    ) = renderer.renderHtml(resultHtml, width, height, rewarded, omidVerificationResources)

    override fun show(context: Context) = renderer.show(context)

    override fun destroy() = renderer.destroy()
}
