/*
 * Drives DaroRewardedAdLoader and DaroFullscreenLifecycleController against the SDK's test server
 * under Robolectric. Each listener callback is appended to heard, so tests assert the exact order
 * of callbacks. The tests also read the server's recorded calls for video progress, tracking and
 * event posts. They cover a full load, show, reward and close cycle, the render-timeout path of a
 * loader built with a renderer that never reports success, and the deduplication of VAST progress
 * events until close.
 */
package droom.daro.ad.rewarded

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import droom.daro.ad.DaroSdk
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.idleUntil
import droom.daro.ad.interstitial.DaroFullscreenLifecycleController
import droom.daro.ad.interstitial.FullscreenAdLoader
import droom.daro.ad.interstitial.PrebidFullscreenRendererHandle
import droom.daro.ad.selectBid
import droom.daro.ad.startSdk
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.daro.DaroPrebidRenderListener
import org.prebid.mobile.daro.DaroPrebidRendering
import org.prebid.mobile.daro.DaroPrebidTrackingEvent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DaroRewardedAdLoaderTest {
    /**
     * Started as each instance is created and stopped in stop after every test.
     */
    private val server = startSdk("rewarded-1")
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val looper = shadowOf(Looper.getMainLooper())
    private val heard = mutableListOf<String>()
    private val listener = object : DaroRewardedAdListener {
        override fun onAdFetchSucceeded() { heard += "loaded" }
        // Failures are recorded by the error's string form, such as "NO_FILL" or "TIMEOUT".
        override fun onAdFetchFailed(error: DaroAdError) { heard += "$error" }
        override fun onAdOpened() { heard += "opened" }
        override fun onAdImpression() { heard += "impression" }
        override fun onAdVideoStarted() { heard += "started" }
        override fun onAdVideoCompleted() { heard += "completed" }
        override fun onUserEarnedReward(reward: DaroRewardItem) { heard += "reward ${reward.amount} ${reward.type}" }
        override fun onAdClosed() { heard += "closed" }
    }

    @After
    fun stop() = server.stop()

    /** The progress statuses posted so far, sorted (the posts run concurrently). */
    private fun progress() = server.calls.filter { it.path == "/video-progress" }
        .map { Json.parseToJsonElement(it.body).jsonObject.getValue("progressStatus").jsonPrimitive.content }.sorted()

    /**
     * Depth-first search of the view tree that returns the first Button whose text matches
     * exactly, or null.
     */
    private fun findButton(view: View, text: String): Button? = when {
        view is Button && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun loadsShowsRewardsAndCloses() {
        val loader = DaroRewardedAdLoader(activity, "rewarded-1", listener)
        loader.loadAd()
        idleUntil { heard.isNotEmpty() }
        assertEquals(listOf("loaded"), heard)
        loader.show()
        // Progress posts and tracking hits arrive asynchronously, so the test waits for five
        // progress statuses and any tracking call before asserting.
        idleUntil { progress().size >= 5 && server.calls.any { it.path.startsWith("/track/") } }
        assertEquals(listOf("loaded", "opened", "started", "impression", "completed", "reward 1 reward"), heard)
        assertEquals(listOf("complete", "first_quartile", "midpoint", "start", "third_quartile"), progress())
        assertTrue(server.calls.filter { it.path == "/video-progress" }.all { "\"adUnitId\":\"rewarded-1\"" in it.body })
        // Only the billing URL is hit. No click tracking happens because nothing is clicked.
        assertEquals(listOf("/track/billing"), server.calls.map { it.path }.filter { it.startsWith("/track/") })

        // Advances the main looper by the default skip time before looking for the dialog's Close
        // button.
        looper.idleFor(Duration.ofSeconds(FullscreenAdLoader.DEFAULT_SKIP_TIME_SECONDS.toLong()))
        findButton(ShadowDialog.getLatestDialog().window!!.decorView, "Close")!!.performClick()
        looper.idle()
        // After close, the shown ad is used up, so a second show reports NO_FILL through
        // onAdFetchFailed.
        loader.show()
        assertEquals(listOf("closed", "NO_FILL"), heard.takeLast(2))
    }

    @Test
    fun renderThatNeverSucceedsTimesOut() {
        var rendering = false
        // The renderer's listener overrides nothing, so the render never reports success and only
        // the 1,000 ms timeout can end the load.
        val loader = DaroRewardedAdLoader.createForTest(
            activity, "rewarded-1", listener, { true }, { DaroSdk.defaultRepository }, ::FullscreenAdLoader,
            { context, _ ->
                rendering = true
                PrebidFullscreenRendererHandle(DaroPrebidRendering.createFullscreenRenderer(context, object : DaroPrebidRenderListener {}))
            },
            renderLoadTimeoutMillis = 1_000,
        )
        loader.loadAd()
        idleUntil { rendering }
        // Nothing is reported at 999 ms. The single extra millisecond then triggers TIMEOUT, which
        // pins the failure to the timeout mark.
        looper.idleFor(Duration.ofMillis(999))
        assertTrue(heard.isEmpty())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf("TIMEOUT"), heard)
        idleUntil { server.calls.any { it.path == "/events" } }
        // The timeout is also posted to /events as exactly one preparation_timeout event.
        assertTrue("preparation_timeout" in server.calls.single { it.path == "/events" }.body)
    }

    @Test
    fun videoProgressPostsEachVastVideoStatusOnceUntilClose() {
        val selected = selectBid { it.rewardedInput("rewarded-1", 320, 480) }
        val controller = DaroFullscreenLifecycleController(activity, DaroSdk.defaultRepository, selected, true, listener)
        fun track(source: String, name: String) = controller.recordTrackingEvent(DaroPrebidTrackingEvent(source, name))
        track("vastVideo", "start")
        // The repeated start must post only once.
        track("vastVideo", "start")
        // This event comes from a different source, so it is expected to post nothing.
        track("vastAd", "midpoint")
        track("vastVideo", "firstQuartile")
        controller.recordClosed()
        // Arrives after close and must not be posted.
        track("vastVideo", "complete")
        idleUntil { progress().size >= 2 }
        // Gives any late or duplicate posts time to reach the server before asserting that only
        // two statuses arrived, mapped from camel case to snake case.
        Thread.sleep(300)
        assertEquals(listOf("first_quartile", "start"), progress())
    }
}
