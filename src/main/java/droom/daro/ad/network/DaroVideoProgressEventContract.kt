package droom.daro.ad.network

/**
 * Maps VAST progress tracking names to the statuses the ad server expects; other names are not
 * progress and give null.
 */
object DaroVideoProgressEventContract {
    private val progressStatuses =
        mapOf(
            "start" to "start",
            "firstQuartile" to "first_quartile",
            "midpoint" to "midpoint",
            "thirdQuartile" to "third_quartile",
            "complete" to "complete",
        )

    fun progressStatus(eventName: String): String? = progressStatuses[eventName]

    fun clientEventTimestamp(): Long = System.currentTimeMillis()
}
