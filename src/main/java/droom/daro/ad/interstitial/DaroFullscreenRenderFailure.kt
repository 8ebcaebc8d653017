package droom.daro.ad.interstitial

import droom.daro.ad.core.model.DaroAdError

/**
 * Where a fullscreen render failed.
 */
enum class DaroFullscreenRenderFailurePhase {
    MARKUP_PARSE,
    MEDIA_LOAD,
    WRAPPER_RESOLVE,
    SHOW,
    UNKNOWN,
}

/**
 * A classified fullscreen render failure: its phase, the error reported for it and the renderer's
 * message.
 */
data class DaroFullscreenRenderFailure(
    val phase: DaroFullscreenRenderFailurePhase,
    val error: DaroAdError,
    val message: String,
)
