/*
 * Adapts the Prebid-side DaroBannerRenderer to the SDK's DaroBannerRendererHandle, so banner code
 * depends only on the handle type. It keeps no state beyond the renderer and forwards every
 * argument unchanged.
 */
package droom.daro.sdk.bid.banner

import droom.daro.ad.banner.internal.DaroBannerRendererHandle
import org.prebid.mobile.daro.DaroBannerRenderer

/**
 * Hands each call to the Prebid banner renderer.
 */
internal class DaroBannerRendererWrapper(
    private val renderer: DaroBannerRenderer,
) : DaroBannerRendererHandle {
    /**
     * A null url is passed through as is; its effect is decided by the renderer.
     */
    override fun setClickThroughUrl(url: String?) = renderer.setClickThroughUrl(url)

    override fun renderVast(vastMarkup: String, widthDp: Int, heightDp: Int) =
        renderer.renderVast(vastMarkup, widthDp, heightDp)

    override fun renderHtml(htmlMarkup: String, widthDp: Int, heightDp: Int) =
        renderer.renderHtml(htmlMarkup, widthDp, heightDp)

    override fun destroy() = renderer.destroy()
}
