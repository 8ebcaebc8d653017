/*
 * Pins how classifyPrebid turns a Prebid render error into a fullscreen failure phase, an error
 * and a message. render builds a DaroRenderException with only reason, stage and message set. text
 * builds a plain AdException, which leaves only its message to classify by.
 */
package droom.daro.ad.interstitial

import droom.daro.ad.core.model.DaroAdError.INTERNAL_ERROR
import droom.daro.ad.core.model.DaroAdError.INVALID_MARKUP
import droom.daro.ad.interstitial.DaroFullscreenRenderFailurePhase.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.daro.DaroRenderException
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaroFullscreenRenderErrorsTest {
    private fun render(reason: String, stage: String, message: String = "boom") =
        DaroFullscreenRenderErrors.classifyPrebid(DaroRenderException(reason, stage, message, null, null, null, null)).phase

    private fun text(message: String) = DaroFullscreenRenderErrors.classifyPrebid(AdException("type", message)).phase

    @Test
    fun classifiesRenderExceptionAndMapsPhaseToError() {
        // The vast_wrapper stage gives WRAPPER_RESOLVE with INVALID_MARKUP even though the reason
        // is media_too_large, and the message is kept unchanged.
        val failure = DaroFullscreenRenderErrors.classifyPrebid(DaroRenderException("media_too_large", "vast_wrapper", "Too big", 200, "video/mp4", 9L, 1))
        assertEquals(DaroFullscreenRenderFailure(WRAPPER_RESOLVE, INVALID_MARKUP, "Too big"), failure)
        // A plain AdException with the message Failed to show is classified as SHOW with
        // INTERNAL_ERROR.
        assertEquals(DaroFullscreenRenderFailure(SHOW, INTERNAL_ERROR, "Failed to show"), DaroFullscreenRenderErrors.classifyPrebid(AdException("t", "Failed to show")))
    }

    @Test
    fun structuredFieldsWinOverMessageExceptTimeoutsAndStrayInvalidVast() {
        // When the reason is unknown, the stage decides the phase.
        assertEquals(MEDIA_LOAD, render("unknown", "media_download"))
        // A message that mentions the VAST wrapper does not override the player_prepare stage.
        assertEquals(MEDIA_LOAD, render("player_error", "player_prepare", "vast wrapper"))
        assertEquals(MARKUP_PARSE, render("invalid_vast", "vast_parse"))
        // invalid_vast at a media_head stage does not decide the phase, so the message decides and
        // show failed gives SHOW.
        assertEquals(SHOW, render("invalid_vast", "media_head", "show failed"))
        // A preparation timeout counts as MEDIA_LOAD even at the vast_wrapper stage.
        assertEquals(MEDIA_LOAD, render("preparation_timeout", "vast_wrapper", "Preloading failed"))
        // A network timeout at an unknown stage stays UNKNOWN.
        assertEquals(UNKNOWN, render("network_timeout", "unknown"))
    }

    @Test
    fun messageKeywordsAreCheckedInOrder() {
        // This message mentions VAST just as the next one does, yet the resolve wording wins and
        // gives WRAPPER_RESOLVE.
        assertEquals(WRAPPER_RESOLVE, text("Unable to resolve host for VAST"))
        assertEquals(MEDIA_LOAD, text("VAST MediaFile missing"))
        assertEquals(MARKUP_PARSE, text("XML parsing error"))
        // A message with no keyword gives UNKNOWN with INTERNAL_ERROR and keeps its text.
        assertEquals(DaroFullscreenRenderFailure(UNKNOWN, INTERNAL_ERROR, "odd"), DaroFullscreenRenderErrors.classifyPrebid(AdException("t", "odd")))
    }
}
