package droom.daro.ad.banner.internal

/**
 * The banner renderer as the banner view drives it; sizes are in dp.
 */
internal interface DaroBannerRendererHandle {
    fun setClickThroughUrl(url: String?)

    fun renderVast(vastMarkup: String, widthDp: Int, heightDp: Int)

    fun renderHtml(htmlMarkup: String, widthDp: Int, heightDp: Int)

    fun destroy()
}
