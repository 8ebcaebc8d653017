package droom.daro.ad.banner

import com.cynetia.rtbcore.request.DaroAdPosition

/**
 * Where the banner sits on screen; sent as the banner position of the bid request.
 */
enum class DaroBannerPosition(
    internal val rtbPosition: DaroAdPosition,
) {
    UNKNOWN(DaroAdPosition.UNKNOWN),
    ABOVE_THE_FOLD(DaroAdPosition.ABOVE_THE_FOLD),
    BELOW_THE_FOLD(DaroAdPosition.BELOW_THE_FOLD),
    HEADER(DaroAdPosition.HEADER),
    FOOTER(DaroAdPosition.FOOTER),
}
