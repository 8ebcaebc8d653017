/*
 * Loads one fullscreen bid, interstitial or rewarded, and decides how to render it. loadAd sizes
 * the request to the display in pixels and asks the repository for a selected bid on a
 * main-dispatcher coroutine. It wraps the outcome as an Error, or as a Success with a render plan
 * built from the markup at that same size.
 */
package droom.daro.ad.interstitial

import android.content.Context
import droom.daro.ad.DaroSdk
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.network.DaroRtbAdRequestFactory
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.sdk.bid.requestSelectedBid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fetches one interstitial or rewarded bid; onResult is called once, on the main thread.
 */
interface DaroFullscreenAdLoader {
    fun loadAd(
        adUnitId: String,
        rewarded: Boolean,
        onResult: (FullscreenAdLoadResult) -> Unit,
    )
}

sealed class FullscreenAdLoadResult {
    data class Success(
        val selectedBid: DaroRtbSelectedBid,
        val renderPlan: DaroFullscreenRenderPlan,
        val rewarded: Boolean,
        val skipTimeSeconds: Int,
    ) : FullscreenAdLoadResult()

    data class Error(val error: DaroAdError) : FullscreenAdLoadResult()
}

/**
 * Requests a fullscreen ad of the screen's pixel size and plans its rendering from the markup.
 */
internal class FullscreenAdLoader(
    private val context: Context,
    private val repository: DaroRemoteRepository,
) : DaroFullscreenAdLoader {
    override fun loadAd(
        adUnitId: String,
        rewarded: Boolean,
        onResult: (FullscreenAdLoadResult) -> Unit,
    ) {
        val factory = DaroRtbAdRequestFactory(DaroSdk.appKey)
        // The same pixel size, e.g. 1080x2400 on a portrait phone, goes into both the request and
        // the render plan, so a rotation after loading leaves the plan at the old size.
        val displayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // rewarded picks the input builder and is also passed to the plan and to the result.
        val input = if (rewarded) {
            factory.rewardedInput(adUnitId, width, height)
        } else {
            factory.interstitialInput(adUnitId, width, height)
        }
        CoroutineScope(Dispatchers.Main).launch {
            // A null adMarkup becomes empty text, which DaroFullscreenRenderPlan.from turns into
            // an Html plan because it has no VAST root element.
            onResult(
                repository.requestSelectedBid(
                    context = context,
                    factory = factory,
                    input = input,
                    onError = FullscreenAdLoadResult::Error,
                    onSelected = { selectedBid ->
                        FullscreenAdLoadResult.Success(
                            selectedBid = selectedBid,
                            renderPlan = DaroFullscreenRenderPlan.from(selectedBid.bid.adMarkup.orEmpty(), width, height, rewarded),
                            rewarded = rewarded,
                            skipTimeSeconds = DEFAULT_SKIP_TIME_SECONDS,
                        )
                    },
                ),
            )
        }
    }

    companion object {
        /**
         * Seconds before a fullscreen ad can be skipped; bids carry no skip time of their own.
         */
        const val DEFAULT_SKIP_TIME_SECONDS = 5
    }
}
