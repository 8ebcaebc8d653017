package droom.daro.ad.nativead.internal

/**
 * What the native renderer can show; only PREBID_VAST asks for a video asset.
 */
internal enum class DaroNativeRenderCapability {
    IMAGE_ONLY,
    PREBID_VAST,
}
