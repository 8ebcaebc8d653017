/*
 * Checks which lifecycle events each kind of ad handle accepts, and that only accepted events
 * reach the callback. The accepts helper casts a handle to its DaroCreativeLifecycleBinding and
 * dispatches each event at time 7. It returns one accepted-or-rejected flag per event, in dispatch
 * order.
 */
package com.cynetia.rtbcore

import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.view.*
import com.cynetia.rtbcore.view.DaroLifecycleEvent.*
import org.junit.Assert.*
import org.junit.Test

class DaroCreativeLifecycleTest {
    private val context = DaroCreativeLifecycleContext("u", DaroAdFormat.BANNER, "auction", "imp", 0L)
    private val seen = mutableListOf<DaroLifecycleEvent>()
    private val callback = object : DaroCreativeLifecycleCallback {
        override fun onLifecycleEvent(event: DaroLifecycleEvent) { seen += event }
    }

    private fun DaroAdHandle.accepts(vararg events: DaroLifecycleEvent) =
        events.map { (this as DaroCreativeLifecycleBinding).dispatch(it, 7L) is DaroLifecycleTransition.Accepted }

    @Test
    fun bannerAcceptsEachEventOnceInOrder() {
        val handle = makeDaroBannerAdHandle(context, "o", callback) { 9L }
        // An IMPRESSION before any load is rejected. The load and render start are accepted in
        // order, and a CLICK before the render succeeds is rejected.
        assertEquals(listOf(false, true, true, true, false), handle.accepts(IMPRESSION, LOAD_STARTED, LOAD_SUCCESS, RENDER_STARTED, CLICK))
        // After RENDER_SUCCESS the first IMPRESSION is accepted. A second IMPRESSION is rejected
        // as a duplicate, and a banner never accepts REWARD.
        assertEquals(listOf(true, true, false, false), handle.accepts(RENDER_SUCCESS, IMPRESSION, IMPRESSION, REWARD))
        handle.destroy()
        // destroy() emits DESTROY itself, so both a later CLICK and an explicit DESTROY are
        // rejected.
        assertEquals(listOf(false, false), handle.accepts(CLICK, DESTROY))
        // Rejected events never reach the callback, so seen holds the accepted events plus the
        // DESTROY emitted by destroy().
        assertEquals(listOf(LOAD_STARTED, LOAD_SUCCESS, RENDER_STARTED, RENDER_SUCCESS, IMPRESSION, DESTROY), seen)
    }

    @Test
    fun fullscreenImpressionNeedsShowAndRewardNeedsRewardedHandle() {
        val rewarded = makeDaroRewardedAdHandle(context, "r", callback) { 9L }
        // A rendered fullscreen handle still rejects IMPRESSION until show() is called.
        assertEquals(listOf(true, true, true, false), rewarded.accepts(LOAD_STARTED, LOAD_SUCCESS, RENDER_SUCCESS, IMPRESSION))
        rewarded.show()
        // A rewarded handle accepts REWARD only once.
        assertEquals(listOf(true, true, false), rewarded.accepts(IMPRESSION, REWARD, REWARD))
        val interstitial = makeDaroInterstitialAdHandle(context, "i", callback) { 9L }
        interstitial.accepts(LOAD_STARTED, LOAD_SUCCESS, RENDER_SUCCESS)
        interstitial.show()
        // An interstitial accepts a click after its impression but rejects REWARD.
        assertEquals(listOf(true, true, false), interstitial.accepts(IMPRESSION, CLICK, REWARD))
        val native = makeDaroNativeAdHandle(context, "n", callback) { 9L }
        // Once RENDER_FAILED is accepted, a native handle rejects RENDER_SUCCESS but still accepts
        // DESTROY.
        assertEquals(listOf(true, true, true, false, true), native.accepts(LOAD_STARTED, LOAD_SUCCESS, RENDER_FAILED, RENDER_SUCCESS, DESTROY))
    }
}
