/*
 * Turns a banner request into one selected bid. loadAd builds the bid-request input from the
 * banner type's dp width and height and the given position. Then, on a main-dispatcher coroutine,
 * it asks the repository through requestSelectedBid. It hands onResult either an Error or a
 * Success carrying the bid and its markup.
 */
package droom.daro.ad.banner.internal

import android.content.Context
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.network.DaroRtbAdRequestFactory
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.sdk.bid.requestSelectedBid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fetches one banner bid; onResult is called once, on the main thread.
 */
internal interface DaroBannerAdLoader {
    fun loadAd(
        adUnitId: String,
        adType: DaroBannerType,
        bannerPosition: DaroBannerPosition,
        onResult: (BannerAdLoadResult) -> Unit,
    )
}

internal sealed class BannerAdLoadResult {
    /**
     * htmlContent is the selected bid's markup, HTML or VAST.
     */
    data class Success(
        val selectedBid: DaroRtbSelectedBid,
        val htmlContent: String,
    ) : BannerAdLoadResult()

    data class Error(val error: DaroAdError) : BannerAdLoadResult()
}

/**
 * Requests a banner of the type's dp size at the given position from the repository.
 */
internal class BannerAdLoader(
    private val context: Context,
    private val repository: DaroRemoteRepository,
) : DaroBannerAdLoader {
    override fun loadAd(
        adUnitId: String,
        adType: DaroBannerType,
        bannerPosition: DaroBannerPosition,
        onResult: (BannerAdLoadResult) -> Unit,
    ) {
        // The factory reads the app key that DaroSdk.initialize stores, at each call.
        val factory = DaroRtbAdRequestFactory(DaroSdk.appKey)
        val input = factory.bannerInput(adUnitId, adType.width, adType.height, bannerPosition)
        // A fresh scope is made for each call; onResult runs on the main thread because the
        // coroutine does.
        CoroutineScope(Dispatchers.Main).launch {
            // A null adMarkup becomes an empty string, so a Success may still hold blank content,
            // for which DaroBannerMarkupClassifier.classify returns null.
            onResult(
                repository.requestSelectedBid(
                    context = context,
                    factory = factory,
                    input = input,
                    onError = BannerAdLoadResult::Error,
                    onSelected = { BannerAdLoadResult.Success(it, it.bid.adMarkup.orEmpty()) },
                ),
            )
        }
    }
}
