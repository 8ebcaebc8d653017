package com.cynetia.rtbcore.request

/** The ad format asked for. */
enum class DaroAdFormat {
    BANNER,
    NATIVE,
    INTERSTITIAL,
    REWARDED,
}

/** Where a banner sits on screen, with its ORTB ad position. */
enum class DaroAdPosition(val ortbValue: Int) {
    UNKNOWN(0),
    ABOVE_THE_FOLD(1),
    BELOW_THE_FOLD(3),
    HEADER(4),
    FOOTER(5),
}

/** The placement of the ad; each format takes its own kind. */
sealed class DaroPlacementSpec {
    data class Banner(
        val size: DaroAdSize,
        val position: DaroAdPosition,
    ) : DaroPlacementSpec()

    data object Native : DaroPlacementSpec()

    data class Interstitial(val size: DaroAdSize) : DaroPlacementSpec()

    data class Rewarded(val size: DaroAdSize) : DaroPlacementSpec()
}

/** Per-request options of the caller. */
data class DaroRequestOptions(
    val testMode: Boolean = false,
    val allowLocation: Boolean = false,
    val allowAdvertisingId: Boolean = true,
    val timeoutMs: Int? = null,
)

/** The mediation platform and network a request comes through. */
data class DaroMediationContext(
    val platform: String?,
    val adapterVersion: String?,
    val networkName: String?,
)

/**
 * What the caller asks for: one ad unit in one format, with the specs that format needs.
 */
data class DaroAdRequestInput(
    val adUnitId: String,
    val format: DaroAdFormat,
    val placement: DaroPlacementSpec,
    val videoSpec: DaroVideoRequestSpec? = null,
    val nativeSpec: DaroNativeRequestSpec? = null,
    val options: DaroRequestOptions = DaroRequestOptions(),
    val mediation: DaroMediationContext? = null,
) {
    companion object {
        fun native(
            adUnitId: String,
            native: DaroNativeRequestSpec,
            options: DaroRequestOptions = DaroRequestOptions(),
        ) = DaroAdRequestInput(
            adUnitId = adUnitId,
            format = DaroAdFormat.NATIVE,
            placement = DaroPlacementSpec.Native,
            nativeSpec = native,
            options = options,
        )

        fun interstitial(
            adUnitId: String,
            displaySize: DaroAdSize,
            video: DaroVideoRequestSpec?,
            options: DaroRequestOptions = DaroRequestOptions(),
        ) = DaroAdRequestInput(
            adUnitId = adUnitId,
            format = DaroAdFormat.INTERSTITIAL,
            placement = DaroPlacementSpec.Interstitial(displaySize),
            videoSpec = video,
            options = options,
        )

        fun rewarded(
            adUnitId: String,
            displaySize: DaroAdSize,
            video: DaroVideoRequestSpec?,
            options: DaroRequestOptions = DaroRequestOptions(),
        ) = DaroAdRequestInput(
            adUnitId = adUnitId,
            format = DaroAdFormat.REWARDED,
            placement = DaroPlacementSpec.Rewarded(displaySize),
            videoSpec = video,
            options = options,
        )
    }
}
