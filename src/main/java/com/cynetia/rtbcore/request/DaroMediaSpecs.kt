package com.cynetia.rtbcore.request

import com.cynetia.rtbcore.builder.DEFAULT_FULLSCREEN_VIDEO_MIMES
import com.cynetia.rtbcore.builder.DEFAULT_FULLSCREEN_VIDEO_PROTOCOLS
import com.cynetia.rtbcore.json.JsonValue

/** How a video is placed: inside a banner, or full screen with or without a reward. */
enum class DaroVideoPlacement {
    INLINE,
    INTERSTITIAL,
    REWARDED,
}

/**
 * The video asked for; width and height take the unit of the placement size (pixels without one).
 */
data class DaroVideoRequestSpec(
    val width: Int,
    val height: Int,
    val placement: DaroVideoPlacement,
    val rewarded: Boolean,
    val mimes: List<String> = DEFAULT_FULLSCREEN_VIDEO_MIMES,
    val protocols: List<Int> = DEFAULT_FULLSCREEN_VIDEO_PROTOCOLS,
)

/** The kind of a native asset; its lower-case name is the asset's JSON key. */
enum class DaroNativeAssetKind {
    TITLE,
    IMG,
    DATA,
    VIDEO,
}

/** One native asset; [fields] become the object under the kind's key. */
data class DaroNativeAssetSpec(
    val id: Int,
    val required: Boolean = false,
    val kind: DaroNativeAssetKind,
    val fields: Map<String, JsonValue>,
)

/** The native request: version, layout, ad unit and the assets asked for. */
data class DaroNativeRequestSpec(
    val version: String,
    val layout: Int,
    val adUnit: Int,
    val assets: List<DaroNativeAssetSpec>,
)
