package droom.daro.ad.network.model

import kotlinx.serialization.Serializable

/**
 * The ad server's answer to a bid request. Every field may be absent; ext, when present, is a
 * JSON object carried as a string.
 */
@Serializable
data class DaroAdResponse(
    val id: String? = null,
    val bids: List<Bid> = emptyList(),
) {
    @Serializable
    data class Bid(
        val impressionId: String? = null,
        val id: String? = null,
        val bidAdId: String? = null,
        val bidPrice: Double? = null,
        val bidCurrency: String? = null,
        val bidderName: String? = null,
        val width: Int? = null,
        val height: Int? = null,
        val adMarkup: String? = null,
        val clickTrackingUrl: String? = null,
        val burl: String? = null,
        val ext: String? = null,
        val mtype: Int? = null,
    )
}
