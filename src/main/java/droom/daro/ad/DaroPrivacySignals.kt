package droom.daro.ad

/**
 * Privacy signals for one bid request; null means unknown, and the request then leaves the field
 * out.
 */
data class DaroPrivacySignals(
    val coppa: Boolean? = null,
    val gdprApplies: Boolean? = null,
    val usPrivacy: String? = null,
    val tcfConsent: String? = null,
)
