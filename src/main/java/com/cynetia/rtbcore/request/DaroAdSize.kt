package com.cynetia.rtbcore.request

import com.cynetia.rtbcore.provider.ScreenInfoSnapshot
import kotlin.math.roundToInt

/** The unit an ad size is given in. */
enum class DaroSizeUnit {
    PIXEL,
    DENSITY_INDEPENDENT,
}

/**
 * An ad size in [unit]. Conversions go through the screen density and round to whole units.
 */
data class DaroAdSize(
    val width: Int,
    val height: Int,
    val unit: DaroSizeUnit,
) {
    fun normalizeSizeToDips(screen: ScreenInfoSnapshot): Pair<Int, Int> = when (unit) {
        DaroSizeUnit.DENSITY_INDEPENDENT -> width to height
        DaroSizeUnit.PIXEL -> (width / screen.density).roundToInt() to (height / screen.density).roundToInt()
    }

    fun normalizeSizeToPixels(screen: ScreenInfoSnapshot): Pair<Int, Int> = when (unit) {
        DaroSizeUnit.PIXEL -> width to height
        DaroSizeUnit.DENSITY_INDEPENDENT -> (width * screen.density).roundToInt() to (height * screen.density).roundToInt()
    }
}
