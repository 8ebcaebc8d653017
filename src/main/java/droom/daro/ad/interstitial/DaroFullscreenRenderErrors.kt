/*
 * Maps a Prebid AdException from a fullscreen render to a failure phase and a DaroAdError.
 * classifyPrebid first tries the structured stage and reason of a DaroRenderException. If that
 * gives no phase, it falls back to a lowercase keyword search over the message. The phase then
 * picks the error, and every classification is logged. fromPrebid just returns the error from that
 * path, so it logs too.
 */
package droom.daro.ad.interstitial

import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.debug.DaroLogger
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.daro.DaroRenderException

object DaroFullscreenRenderErrors {

    private val wrapperResolveKeywords = listOf(
        "server responded with status code",
        "server returned",
        "specified hostname could not be found",
        "unable to resolve host",
        "no address associated with hostname",
        "unknownhostexception",
        "wrapper",
        "vastadtaguri",
    )
    private val mediaLoadKeywords = listOf(
        "no valid media",
        "unable to determine video file size",
        "cannot prerender video",
        "pre-render",
        "prerender",
        "maximum size for preloading",
        "file size",
        "mediafile",
        "media file",
        "preloading failed",
        "file not found",
        "unsupported codecs",
        "video failed",
        "video duration",
    )
    /**
     * "vast" and "parse" are broad, so this list is checked after the wrapper and media lists:
     * "vast wrapper failed" yields WRAPPER_RESOLVE through "wrapper".
     */
    private val markupParseKeywords = listOf(
        "vast",
        "invalid ad response",
        "xml parsing",
        "schema validation",
        "creative duration is invalid",
        "malformed",
        "parse",
    )
    private val showKeywords = listOf(
        "show failed",
        "failed to show",
        "fullscreen ad is not loaded",
    )

    fun fromPrebid(error: AdException): DaroAdError {
        return classifyPrebid(error).error
    }

    fun classifyPrebid(error: AdException): DaroFullscreenRenderFailure {
        // A null message becomes empty, matches no keyword, and ends as UNKNOWN with
        // INTERNAL_ERROR.
        val message = error.message.orEmpty()
        // Structured render errors are used first, except timeouts; otherwise the message text decides.
        val phase = (if (error is DaroRenderException && error.reason != "preparation_timeout") {
            classifyRender(error)
        } else {
            null
        }) ?: classifyMessage(message.lowercase())
        // Wrapper, media and parse failures all report INVALID_MARKUP, so the creative is blamed;
        // SHOW and UNKNOWN report INTERNAL_ERROR.
        val daroError = when (phase) {
            DaroFullscreenRenderFailurePhase.MARKUP_PARSE -> DaroAdError.INVALID_MARKUP
            DaroFullscreenRenderFailurePhase.MEDIA_LOAD -> DaroAdError.INVALID_MARKUP
            DaroFullscreenRenderFailurePhase.WRAPPER_RESOLVE -> DaroAdError.INVALID_MARKUP
            DaroFullscreenRenderFailurePhase.SHOW -> DaroAdError.INTERNAL_ERROR
            DaroFullscreenRenderFailurePhase.UNKNOWN -> DaroAdError.INTERNAL_ERROR
        }
        DaroLogger.error(
            "DaroFullscreenRenderErrors",
            "fullscreen render failed phase=$phase error=$daroError message=$message",
        )
        // The message is kept in its original case; only the copy used for matching is lowercased.
        return DaroFullscreenRenderFailure(phase, daroError, message)
    }

    private fun classifyRender(e: DaroRenderException): DaroFullscreenRenderFailurePhase? {
        // Branch order settles overlaps: stage vast_wrapper wins even when reason is
        // media_too_large. invalid_vast outside stage vast_parse returns null, which sends the
        // exception on to message matching.
        return when {
            e.stage == "vast_wrapper" -> DaroFullscreenRenderFailurePhase.WRAPPER_RESOLVE
            e.stage == "media_download" ||
                e.reason in setOf(
                    "player_error",
                    "no_supported_media",
                    "invalid_media_response",
                    "media_too_large",
                ) -> DaroFullscreenRenderFailurePhase.MEDIA_LOAD
            e.reason == "invalid_vast" && e.stage == "vast_parse" ->
                DaroFullscreenRenderFailurePhase.MARKUP_PARSE
            else -> null
        }
    }

    private fun classifyMessage(s: String): DaroFullscreenRenderFailurePhase {
        // The first list with any substring hit wins, so order matters: "Cannot prerender video:
        // invalid VAST" contains "prerender" and yields MEDIA_LOAD, although "vast" is in the
        // parse list.
        return when {
            wrapperResolveKeywords.any { s.contains(it) } ->
                DaroFullscreenRenderFailurePhase.WRAPPER_RESOLVE
            mediaLoadKeywords.any { s.contains(it) } ->
                DaroFullscreenRenderFailurePhase.MEDIA_LOAD
            markupParseKeywords.any { s.contains(it) } ->
                DaroFullscreenRenderFailurePhase.MARKUP_PARSE
            showKeywords.any { s.contains(it) } -> DaroFullscreenRenderFailurePhase.SHOW
            else -> DaroFullscreenRenderFailurePhase.UNKNOWN
        }
    }
}
