package droom.daro.ad.network

import com.cynetia.rtbcore.view.DaroResponseAdaptError

/**
 * Outcome of picking a bid from a response: the winner, an unusable response, or no bid.
 */
sealed class DaroRtbSelectionResult {
    data class Selected(val selectedBid: DaroRtbSelectedBid) : DaroRtbSelectionResult()

    data class Invalid(val error: DaroResponseAdaptError) : DaroRtbSelectionResult()

    object NoFill : DaroRtbSelectionResult()
}
