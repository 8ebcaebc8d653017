/*
 * Turns a parsed ad response into a single selection result for one request. Each bid is copied
 * into a raw-bid envelope, with its markup placed in the slot that matches the requested format.
 * The envelope is then passed through the rtbcore adapter and candidate selector. The winning
 * candidate is matched back to its original response bid and wrapped with a lifecycle context and
 * an AdInfo. Deeplinks are built only for certain bidder and format pairs, from JSON carried in
 * the bid's ext string.
 */
package droom.daro.ad.network

import android.net.Uri
import com.cynetia.rtbcore.makeDaroAdInfo
import com.cynetia.rtbcore.makeDaroBidCandidateSelector
import com.cynetia.rtbcore.makeDaroCreativeLifecycleContextFactory
import com.cynetia.rtbcore.makeDaroResponseAdapter
import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.request.DaroAdSize
import com.cynetia.rtbcore.request.DaroSizeUnit
import com.cynetia.rtbcore.view.DaroBidResponseEnvelope
import com.cynetia.rtbcore.view.DaroRawBid
import com.cynetia.rtbcore.view.DaroResponseAdaptResult
import droom.daro.core.bid.deeplink.UrlValidator
import droom.daro.ad.network.model.DaroAdResponse
import droom.daro.ad.repository.model.AdInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID

internal object DaroRtbResponseMapper {
    /**
     * Returns Selected, Invalid or NoFill. The rawBody string is passed through untouched as the
     * envelope's raw JSON.
     */
    fun selectResult(
        response: DaroAdResponse,
        input: DaroAdRequestInput,
        rawBody: String = "",
    ): DaroRtbSelectionResult {
        val envelope =
            DaroBidResponseEnvelope(
                id = response.id,
                rawResponseJson = rawBody,
                requestFormat = input.format,
                bids =
                    response.bids.map { bid ->
                        val markup = nullIfBlank(bid.adMarkup)
                        // A creative size is set only when both width and height are present, and
                        // it is always in pixels. Every blank string field becomes null, so later
                        // code sees either null or real text.
                        DaroRawBid(
                            impressionId = bid.impressionId,
                            bidId = nullIfBlank(bid.id),
                            bidAdId = nullIfBlank(bid.bidAdId),
                            bidPrice = bid.bidPrice,
                            bidCurrency = nullIfBlank(bid.bidCurrency),
                            networkName = nullIfBlank(bid.bidderName),
                            creativeSize =
                                bid.width?.let { width ->
                                    bid.height?.let { height ->
                                        DaroAdSize(width = width, height = height, unit = DaroSizeUnit.PIXEL)
                                    }
                                },
                            bannerMarkup = markup?.takeIf { input.format == DaroAdFormat.BANNER },
                            interstitialMarkup =
                                markup?.takeIf {
                                    // Rewarded ads use the interstitial markup slot. Any format
                                    // other than the four checked here leaves all three markup
                                    // slots null.
                                    input.format == DaroAdFormat.INTERSTITIAL || input.format == DaroAdFormat.REWARDED
                                },
                            nativeMarkup = markup?.takeIf { input.format == DaroAdFormat.NATIVE },
                            clickTrackingUrls = listOfNotNull(nullIfBlank(bid.clickTrackingUrl)),
                            billingNoticeUrl = nullIfBlank(bid.burl),
                            deeplinkUrl = resolveBidDeeplink(bid, input.format),
                        )
                    },
            )

        // An Adapted result can still end as NoFill, either when the selector picks nothing or
        // when the winning rank does not map back to a bid.
        return when (val result = makeDaroResponseAdapter().adapt(envelope)) {
            is DaroResponseAdaptResult.Adapted -> {
                val selected = makeDaroBidCandidateSelector().select(result.response)
                    ?: return DaroRtbSelectionResult.NoFill
                // The candidate's rank is treated as a 1-based position in response.bids. For
                // example, rank 3 reads bids[2], while a rank of 0 or one past the end gives
                // NoFill.
                val bid = response.bids.getOrNull(selected.candidate.rank - 1)
                    ?: return DaroRtbSelectionResult.NoFill
                // AdInfo fields that may be null fall back to an empty string or to 0.0 for price.
                val adInfo = makeDaroAdInfo(selected)
                // Each selection gets a new random auctionId and a start time taken at the moment
                // the result is built.
                DaroRtbSelectionResult.Selected(
                    selectedBid = DaroRtbSelectedBid(
                        bid = bid,
                        candidate = selected.candidate,
                        lifecycleContext = makeDaroCreativeLifecycleContextFactory()
                            .create(
                                input = input,
                                selected = selected,
                                auctionId = UUID.randomUUID().toString(),
                                requestStartedMs = System.currentTimeMillis(),
                            ),
                        adInfo = AdInfo(
                            creativeId = adInfo.creativeId,
                            impressionId = adInfo.impressionId,
                            currency = adInfo.currency ?: "",
                            bidId = adInfo.bidId ?: "",
                            price = adInfo.price ?: 0.0,
                            bidderName = adInfo.networkName ?: "",
                            billingNoticeUrl = selected.candidate.billingNoticeUrl,
                        ),
                    ),
                )
            }
            is DaroResponseAdaptResult.Invalid -> DaroRtbSelectionResult.Invalid(result.error)
            DaroResponseAdaptResult.NoFill -> DaroRtbSelectionResult.NoFill
        }
    }

    private fun resolveBidDeeplink(bid: DaroAdResponse.Bid, format: DaroAdFormat): String? {
        val bidderName = bid.bidderName
        // Direct bids carry deeplinks only for banner and native creatives
        val isDirect =
            (bidderName.equals("DaroDirect", ignoreCase = true) || bidderName.equals("DaroDirectTest", ignoreCase = true)) &&
                (format == DaroAdFormat.BANNER || format == DaroAdFormat.NATIVE)
        // TaurusX full-screen bids additionally require a valid fallback URL
        val isTaurusX =
            bidderName.equals("TaurusX", ignoreCase = true) &&
                (format == DaroAdFormat.INTERSTITIAL || format == DaroAdFormat.REWARDED)
        // Any other bidder, or a matching bidder with the wrong format, gets no deeplink.
        if (!isDirect && !isTaurusX) {
            return null
        }

        val ext = bid.ext?.takeIf { it.isNotBlank() } ?: return null
        // If ext is not a JSON object, or if "deeplink" is not a primitive, an exception is
        // thrown. runCatching catches it, so the bid simply has no deeplink.
        val (directUrl, fallback) = runCatching {
            val obj = Json.parseToJsonElement(ext).jsonObject
            val directUrl = obj["deeplink"]?.jsonPrimitive?.contentOrNull?.trim()
            // The safe cast means a non-primitive "fallback" becomes null instead of throwing.
            val fallback = (obj["fallback"] as? JsonPrimitive)?.contentOrNull?.trim()
            directUrl to fallback
        }.getOrNull() ?: return null

        // Without a valid primary URL there is no deeplink at all, whatever the fallback is.
        val primaryUrl = directUrl?.takeIf { UrlValidator.isValid(it) } ?: return null
        val fallbackUrl = fallback?.takeIf { UrlValidator.isValid(it) }
        // Direct bids may omit the fallback, but TaurusX bids are dropped without a valid one.
        if (isTaurusX && fallbackUrl == null) {
            return null
        }

        val builder = Uri.Builder()
            .scheme("deeplink+")
            .authority("navigate")
            .appendQueryParameter("primaryUrl", primaryUrl)
        if (fallbackUrl != null) {
            builder.appendQueryParameter("fallbackUrl", fallbackUrl)
        }
        return builder.build().toString()
    }

    /**
     * Strings made only of whitespace count as blank and also return null.
     */
    private fun nullIfBlank(value: String?): String? {
        return value?.takeIf { it.isNotBlank() }
    }
}
