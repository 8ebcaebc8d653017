/*
 * Drives the native render listener, which passes Prebid render callbacks to a
 * DaroNativeLifecycleController, against the local ad server. The bid is selected once per test
 * instance from the server's native answer. The listener records impressions and clicks, and the
 * reporter collects analytics events. Together these let tests check listener calls, tracker
 * requests and render failure reports.
 */
package droom.daro.ad.nativead

import droom.daro.ad.DaroSdk
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.tracking.DaroAdEvent
import droom.daro.ad.core.tracking.DaroAdEventContext
import droom.daro.ad.core.tracking.DaroAdEventReporting
import droom.daro.ad.idleUntil
import droom.daro.ad.nativead.internal.DaroNativeLifecycleController
import droom.daro.ad.paths
import droom.daro.ad.selectBid
import droom.daro.ad.startSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.api.exceptions.AdException
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DaroNativeAdRenderListenerTest {
    private val server = startSdk("native-1")
    /**
     * selectBid runs the real request path and throws on any error, so a failed bid fails
     * construction before any test runs.
     */
    private val selected = selectBid { it.nativeInput("native-1") }
    private val heard = mutableListOf<String>()
    private val reported = mutableListOf<Pair<DaroAdEvent, DaroAdEventContext>>()
    private val listener = object : DaroAdListener {
        override fun onAdImpression() { heard += "impression" }
        override fun onAdClick() { heard += "click" }
    }
    private val controller = DaroNativeLifecycleController(
        RuntimeEnvironment.getApplication(), DaroSdk.defaultRepository, selected, listener,
        object : DaroAdEventReporting {
            override fun report(event: DaroAdEvent, context: DaroAdEventContext) { reported += event to context }
        },
    )
    private val renderListener = DaroNativeAdRenderListener(controller)

    @After
    fun stop() = server.stop()

    @Test
    fun impressionAndClickReachTheListenerOnce() {
        // The second click is dropped, and the later recordClick also returns false, so a click
        // counts only once.
        renderListener.apply { renderStarted(); renderSuccess(); impression(); click(); click() }
        assertEquals(listOf("impression", "click"), heard)
        assertFalse(controller.recordClick())
        idleUntil { server.paths("/track/").size >= 2 }
        // Sorted because each tracker is fired in its own coroutine, so the two requests can
        // arrive in either order.
        assertEquals(listOf("/track/billing", "/track/click"), server.paths("/track/").sorted())
        // A successful render reports no analytics event.
        assertTrue(reported.isEmpty())
    }

    @Test
    fun renderFailurePostsOneEventAndEndsTheAd() {
        // The second renderFailed is ignored, so only one event is reported.
        renderListener.apply { renderStarted(); renderFailed(AdException("render", "broken")); renderFailed(AdException("render", "again")) }
        // Once a failure is recorded, a later success, impression and click are all ignored.
        renderListener.apply { renderSuccess(); impression(); click() }
        assertEquals(listOf("ad_render_failure"), reported.map { it.first.eventName })
        // The event context carries the unit id, the bid's impression id and the format name
        // native.
        assertEquals(DaroAdEventContext("native-1", selected.candidate.impressionId, "native"), reported.single().second)
        assertTrue(heard.isEmpty())
    }
}
