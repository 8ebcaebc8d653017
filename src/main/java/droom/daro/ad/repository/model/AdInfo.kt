package droom.daro.ad.repository.model

/**
 * What the SDK reports about the winning bid; missing currency, bid id and bidder name are empty
 * strings.
 */
data class AdInfo(
    val creativeId: String,
    val impressionId: String,
    val currency: String,
    val bidId: String,
    val price: Double,
    val bidderName: String,
    val billingNoticeUrl: String?,
)
