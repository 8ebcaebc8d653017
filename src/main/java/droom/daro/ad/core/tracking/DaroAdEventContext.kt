package droom.daro.ad.core.tracking

/**
 * Which ad an event is about: its ad unit, impression and format name.
 */
data class DaroAdEventContext(
    val adUnitId: String,
    val impressionId: String,
    val format: String,
)
