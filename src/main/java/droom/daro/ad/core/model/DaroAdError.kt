package droom.daro.ad.core.model

/**
 * Why an ad could not be fetched or shown.
 */
enum class DaroAdError {
    SDK_NOT_INITIALIZED,
    NO_FILL,
    INVALID_RESPONSE,
    INVALID_MARKUP,
    NETWORK_ERROR,
    TIMEOUT,
    INTERNAL_ERROR,
}
