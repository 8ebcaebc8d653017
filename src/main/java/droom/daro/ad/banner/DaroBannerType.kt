package droom.daro.ad.banner

/**
 * A banner slot: its format name and its size in dp.
 */
enum class DaroBannerType(
    val formatName: String,
    val width: Int,
    val height: Int,
) {
    BANNER("banner", 320, 50),
    MREC("mrec", 300, 250),
}
