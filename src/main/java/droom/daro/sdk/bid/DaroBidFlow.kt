package droom.daro.sdk.bid

import android.content.Context
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import com.cynetia.rtbcore.request.DaroAdRequestInput
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.network.DaroRtbAdRequestFactory
import droom.daro.ad.network.DaroRtbResponseMapper
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.network.DaroRtbSelectionResult
import droom.daro.ad.repository.DaroBidFetchResult
import droom.daro.ad.repository.DaroRemoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Builds the bid request for the input, sends it and selects the winning bid. A request that cannot
 * be built ends as INTERNAL_ERROR, an invalid response as INVALID_RESPONSE, no bid as NO_FILL and a
 * failed fetch as its own error.
 */
internal suspend fun <T> DaroRemoteRepository.requestSelectedBid(
    context: Context,
    factory: DaroRtbAdRequestFactory,
    input: DaroAdRequestInput,
    onError: (DaroAdError) -> T,
    onSelected: (DaroRtbSelectedBid) -> T,
): T {
    val request = when (val built = factory.build(context, input)) {
        is DaroAdRequestBuildResult.Success -> built.request
        is DaroAdRequestBuildResult.Failure -> return onError(DaroAdError.INTERNAL_ERROR)
    }
    return when (val fetched = requestBid(request.wire.bodyBytes)) {
        is DaroBidFetchResult.Success ->
            when (val selection = DaroRtbResponseMapper.selectResult(fetched.response, input, fetched.rawBody)) {
                is DaroRtbSelectionResult.Selected -> onSelected(selection.selectedBid)
                is DaroRtbSelectionResult.Invalid -> onError(DaroAdError.INVALID_RESPONSE)
                DaroRtbSelectionResult.NoFill -> onError(DaroAdError.NO_FILL)
            }
        DaroBidFetchResult.NoFill -> onError(DaroAdError.NO_FILL)
        is DaroBidFetchResult.Failure -> onError(fetched.error)
    }
}

/**
 * Fires the selected bid's billing notice URL on an impression.
 */
internal fun DaroRemoteRepository.fireImpressionTrackers(selectedBid: DaroRtbSelectedBid) =
    fireTrackers(listOfNotNull(selectedBid.candidate.billingNoticeUrl))

/**
 * Fires the selected bid's click tracking URLs on a click.
 */
internal fun DaroRemoteRepository.fireClickTrackers(selectedBid: DaroRtbSelectedBid) =
    fireTrackers(selectedBid.candidate.clickTrackingUrls)

/**
 * Fires each URL on the IO dispatcher, on its own, without waiting for it.
 */
private fun DaroRemoteRepository.fireTrackers(urls: List<String>) = urls.forEach { url ->
    CoroutineScope(Dispatchers.IO).launch { fireTrackingUrl(url) }
}
