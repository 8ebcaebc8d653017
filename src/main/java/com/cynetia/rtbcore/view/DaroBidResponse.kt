package com.cynetia.rtbcore.view

import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.request.DaroAdSize

/**
 * A bid response as received, before any bid is checked. requestFormat is the format that was
 * asked for; it decides which markup slot a bid must fill.
 */
data class DaroBidResponseEnvelope(
    val id: String?,
    val rawResponseJson: String,
    val requestFormat: DaroAdFormat,
    val bids: List<DaroRawBid>,
)

/**
 * One bid as received. Markup sits in the slot of its format; the other slots stay null.
 */
data class DaroRawBid(
    val impressionId: String?,
    val bidId: String?,
    val bidAdId: String?,
    val bidPrice: Double?,
    val bidCurrency: String?,
    val networkName: String?,
    val creativeSize: DaroAdSize?,
    val bannerMarkup: String?,
    val interstitialMarkup: String?,
    val nativeMarkup: String?,
    val clickTrackingUrls: List<String>,
    val billingNoticeUrl: String?,
    val deeplinkUrl: String?,
)

/**
 * Why a response with bids could not be used.
 */
enum class DaroResponseAdaptError {
    MISSING_RESPONSE_ID,
    NO_USABLE_BID,
}

/**
 * Outcome of adapting an envelope: usable candidates, an unusable response, or no bids at all.
 */
sealed class DaroResponseAdaptResult {
    data class Adapted(val response: DaroAdaptedResponse) : DaroResponseAdaptResult()

    data class Invalid(val error: DaroResponseAdaptError) : DaroResponseAdaptResult()

    object NoFill : DaroResponseAdaptResult()
}

/**
 * A response whose id is present and which holds at least one usable bid.
 */
data class DaroAdaptedResponse(
    val responseId: String,
    val candidates: List<DaroBidCandidate>,
)

/**
 * A usable bid. rank is its 1-based place in the envelope's bids, so ranks skip unusable bids.
 */
data class DaroBidCandidate(
    val rank: Int,
    val impressionId: String,
    val bidId: String?,
    val bidAdId: String?,
    val price: Double,
    val currency: String?,
    val networkName: String?,
    val creativeSize: DaroAdSize?,
    val markup: String,
    val clickTrackingUrls: List<String>,
    val billingNoticeUrl: String?,
    val clickThroughUrl: String?,
)

/**
 * The candidate that won the selection.
 */
data class DaroSelectedBidCandidate(
    val candidate: DaroBidCandidate,
)

/**
 * What the caller reports about the winning bid.
 */
data class DaroAdInfo(
    val creativeId: String,
    val impressionId: String,
    val currency: String?,
    val bidId: String?,
    val price: Double?,
    val networkName: String?,
)

/**
 * Identifies one creative through its lifecycle: the ad unit and format it was requested for, the
 * auction it won and its impression.
 */
data class DaroCreativeLifecycleContext(
    val adUnitId: String,
    val format: DaroAdFormat,
    val auctionId: String,
    val impressionId: String,
    val requestStartedMs: Long,
)

/**
 * Checks every bid of an envelope and keeps the usable ones as candidates.
 */
class DaroResponseAdapter internal constructor() {
    fun adapt(envelope: DaroBidResponseEnvelope): DaroResponseAdaptResult {
        if (envelope.bids.isEmpty()) return DaroResponseAdaptResult.NoFill
        val responseId = envelope.id?.takeIf { it.isNotBlank() }
            ?: return DaroResponseAdaptResult.Invalid(DaroResponseAdaptError.MISSING_RESPONSE_ID)
        val candidates = envelope.bids.mapIndexedNotNull { index, bid ->
            bid.toCandidate(rank = index + 1, format = envelope.requestFormat)
        }
        if (candidates.isEmpty()) return DaroResponseAdaptResult.Invalid(DaroResponseAdaptError.NO_USABLE_BID)
        return DaroResponseAdaptResult.Adapted(DaroAdaptedResponse(responseId, candidates))
    }

    /**
     * Null unless the bid has an impression id, a finite positive price and markup in the slot of
     * the requested format.
     */
    private fun DaroRawBid.toCandidate(rank: Int, format: DaroAdFormat): DaroBidCandidate? {
        val impressionId = impressionId?.takeIf { it.isNotBlank() } ?: return null
        val price = bidPrice?.takeIf { it.isFinite() && it > 0.0 } ?: return null
        val markup = when (format) {
            DaroAdFormat.BANNER -> bannerMarkup
            DaroAdFormat.INTERSTITIAL, DaroAdFormat.REWARDED -> interstitialMarkup
            DaroAdFormat.NATIVE -> nativeMarkup
        }?.takeIf { it.isNotBlank() } ?: return null
        return DaroBidCandidate(
            rank = rank,
            impressionId = impressionId,
            bidId = bidId,
            bidAdId = bidAdId,
            price = price,
            currency = bidCurrency,
            networkName = networkName,
            creativeSize = creativeSize,
            markup = markup,
            clickTrackingUrls = clickTrackingUrls,
            billingNoticeUrl = billingNoticeUrl,
            clickThroughUrl = deeplinkUrl,
        )
    }
}

/**
 * Picks the highest price; on a tie the candidate placed earlier in the response wins.
 */
class DaroBidCandidateSelector internal constructor() {
    fun select(response: DaroAdaptedResponse): DaroSelectedBidCandidate? =
        response.candidates
            .minWithOrNull(compareByDescending<DaroBidCandidate> { it.price }.thenBy { it.rank })
            ?.let(::DaroSelectedBidCandidate)
}

/**
 * Builds the lifecycle context of a selected bid.
 */
class DaroCreativeLifecycleContextFactory internal constructor() {
    fun create(
        input: DaroAdRequestInput,
        selected: DaroSelectedBidCandidate,
        auctionId: String,
        requestStartedMs: Long,
    ): DaroCreativeLifecycleContext =
        DaroCreativeLifecycleContext(
            adUnitId = input.adUnitId,
            format = input.format,
            auctionId = auctionId,
            impressionId = selected.candidate.impressionId,
            requestStartedMs = requestStartedMs,
        )
}
