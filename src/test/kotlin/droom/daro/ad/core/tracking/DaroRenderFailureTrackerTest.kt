/*
 * Checks that the render failure tracker sends at most one ad_render_failure event, with the
 * reporter's context and sanitized properties. It also checks that the tracker stops reporting
 * after a success or destroy. The clock reads the mutable now field, so tests set the start and
 * failure times directly. props parses the single sent event's JSON properties and returns each
 * listed key's value, or null where the key is absent.
 */
package droom.daro.ad.core.tracking

import kotlinx.serialization.json.*
import org.junit.Assert.*
import org.junit.Test
import org.prebid.mobile.daro.DaroRenderException

class DaroRenderFailureTrackerTest {
    private val context = DaroAdEventContext("u", "imp", "banner")
    private val sent = mutableListOf<Pair<DaroAdEvent, DaroAdEventContext>>()
    private var now = 100L
    private val reporter = object : DaroAdEventReporting {
        override fun report(event: DaroAdEvent, context: DaroAdEventContext) { sent += event to context }
    }

    private fun tracker() = DaroRenderFailureTracker(context, reporter) { now }

    private fun props(keys: String) =
        Json.parseToJsonElement(sent.single().first.eventProperties).jsonObject.let { o -> keys.split(' ').map { o[it]?.jsonPrimitive?.content } }

    @Test
    fun reportsOneFailureWithLatencyAndDiagnostics() {
        val tracker = tracker()
        tracker.recordStarted()
        // Starting at 100 and failing at 350 gives a latencyMs of 250.
        now = 350L
        val error = DaroRenderException("http_error", "vast_wrapper", "HTTP 404 for https://ads.example.com/vast?id=1 <html>x", 404, "video/mp4", 1234L, 2)
        assertTrue(tracker.recordFailure(error))
        // A second failure returns false and sends nothing more, which is why sent.single() holds.
        assertFalse(tracker.recordFailure(error))
        assertEquals("ad_render_failure", sent.single().first.eventName)
        assertSame(context, sent.single().second)
        // The message keeps only the URL's host, dropping the scheme, path and query, and
        // everything from the '<' onward.
        assertEquals(
            listOf("http_error", "vast_wrapper", "HTTP 404 for ads.example.com ", "250", "404", "video/mp4", "1234", "2"),
            props("errorCode failureStage message latencyMs httpStatus mediaMimeType mediaSizeBytes wrapperDepth"),
        )
    }

    @Test
    fun noReportAfterSuccessOrDestroy() {
        val succeeded = tracker().apply { recordSuccess() }
        val destroyed = tracker().apply { destroy() }
        assertEquals(listOf(false, false), listOf(succeeded.recordFailure(), destroyed.recordFailure()))
        assertTrue(sent.isEmpty())
    }

    @Test
    fun unknownCodesStackLinesClockSkewAndLongMessagesAreSanitized() {
        // Unknown reason and stage both become unknown, and only the first message line survives.
        // A clock that went back from 100 to 50 gives a latency of 0 rather than a negative
        // number.
        tracker().apply { recordStarted(); now = 50L }.recordFailure(DaroRenderException("weird", "elsewhere", "line one\n\tat com.x.Y(Y.kt:1)\nCaused by: z", null, null, null, null))
        assertEquals(listOf("unknown", "unknown", "line one", "0", null), props("errorCode failureStage message latencyMs httpStatus"))
        sent.clear()
        // A plain Exception has no structured fields, so errorCode is unknown. Without
        // recordStarted there is no latency, and the 601-character message is cut to 512
        // characters.
        tracker().recordFailure(Exception("é".repeat(600) + "x"))
        assertEquals(listOf("unknown", "é".repeat(512), null), props("errorCode message latencyMs"))
    }
}
