package droom.daro.ad.core

import droom.daro.ad.core.model.DaroAdError

/**
 * Callbacks of one ad; every method has an empty default, so a listener overrides only what it
 * needs.
 */
interface DaroAdListener {
    fun onAdFetchSucceeded() {}

    fun onAdFetchFailed(error: DaroAdError) {}

    fun onAdImpression() {}

    fun onAdClick() {}

    fun onAdClosed() {}

    fun onAdOpened() {}
}
