/*
 * Drives one fullscreen ad through its lifecycle: it builds an interstitial or rewarded handle,
 * feeds it lifecycle events, forwards listener callbacks and tracks render failures. Events reach
 * the handle only if it implements DaroCreativeLifecycleBinding. Boolean flags keep each callback
 * to at most once, and after failure or close most record calls do nothing. Impression, click and
 * reward callbacks fire only when dispatch returns Accepted. VAST progress statuses are each
 * posted once on the main dispatcher.
 */
package droom.daro.ad.interstitial

import android.content.Context

import com.cynetia.rtbcore.makeDaroInterstitialAdHandle
import com.cynetia.rtbcore.makeDaroRewardedAdHandle
import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.view.DaroAdHandle
import com.cynetia.rtbcore.view.DaroCreativeLifecycleBinding
import com.cynetia.rtbcore.view.DaroInterstitialAdHandle
import com.cynetia.rtbcore.view.DaroLifecycleEvent
import com.cynetia.rtbcore.view.DaroLifecycleTransition
import com.cynetia.rtbcore.view.DaroRewardedAdHandle

import droom.daro.sdk.bid.fullscreen.RtbAdLoader
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.tracking.DaroAdEventContext
import droom.daro.ad.core.tracking.DaroAdEventReporting
import droom.daro.ad.core.tracking.DaroRenderFailureTracker
import droom.daro.ad.core.tracking.DaroServerAdEventReporter
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.network.DaroVideoProgressEventContract
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.ad.rewarded.DaroRewardItem
import droom.daro.ad.rewarded.DaroRewardedAdListener

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.prebid.mobile.daro.DaroPrebidTrackingEvent

internal class DaroFullscreenLifecycleController(
    private val context: Context,
    private val repository: DaroRemoteRepository,
    private val selectedBid: DaroRtbSelectedBid,
    private val rewarded: Boolean,
    private val adListener: DaroAdListener?,
    private val rewardedAdListener: DaroRewardedAdListener? = adListener as? DaroRewardedAdListener,
    private val rewardCallbacksEnabled: Boolean = rewarded,
    eventReporter: DaroAdEventReporting = DaroServerAdEventReporter(context, repository),
) {
    /**
     * Must stay declared above adHandle, because the handle factories read clock while properties
     * are initialized in order.
     */
    private val clock: () -> Long = { System.currentTimeMillis() }
    /**
     * A rewarded handle is built if either the bid format is REWARDED or rewarded is true; for
     * example, rewarded = false with a REWARDED format still gets a rewarded handle.
     */
    private val adHandle: DaroAdHandle? =
        if (selectedBid.lifecycleContext.format != DaroAdFormat.REWARDED && !rewarded) {
            makeInterstitialHandle(context, selectedBid, repository)
        } else {
            makeRewardedHandle(context, selectedBid, repository)
        }
    /**
     * When the handle lacks the binding, dispatchEvent returns null and the accepted-gated
     * callbacks never fire.
     */
    private val lifecycleBinding = adHandle as? DaroCreativeLifecycleBinding
    // Guard flags so each callback is emitted at most once.
    private var renderSucceeded = false
    private var videoStarted = false
    private var videoCompleted = false
    private var rewardEarned = false
    private var closed = false
    private var failed = false
    private val reportedProgressStatuses = mutableSetOf<String>()
    private val renderFailureTracker =
        DaroRenderFailureTracker(
            context = DaroAdEventContext(
                adUnitId = selectedBid.lifecycleContext.adUnitId,
                impressionId = selectedBid.candidate.impressionId,
                format = if (rewarded) "rewarded" else "interstitial",
            ),
            reporter = eventReporter,
        )

    /**
     * Both load events are dispatched at construction, before any render, show or tracking call.
     */
    init {
        dispatchEvent(DaroLifecycleEvent.LOAD_STARTED)
        dispatchEvent(DaroLifecycleEvent.LOAD_SUCCESS)
    }

    fun recordRenderStarted() {
        renderFailureTracker.recordStarted()
    }

    fun recordShowRequested() {
        when (val handle = adHandle) {
            is DaroInterstitialAdHandle -> handle.show()
            is DaroRewardedAdHandle -> handle.show()
        }
    }

    fun recordRenderSucceeded() {
        if (renderSucceeded) return
        renderSucceeded = true
        dispatchEvent(DaroLifecycleEvent.RENDER_SUCCESS)
    }

    fun recordRenderFailed(error: Exception? = null) {
        // A second failure or one after close is ignored. RENDER_FAILED is dispatched only if
        // rendering had not succeeded, yet the tracker is still told in either case.
        if (failed || closed) return
        failed = true
        if (!renderSucceeded) {
            dispatchEvent(DaroLifecycleEvent.RENDER_FAILED)
        }
        renderFailureTracker.recordFailure(error)
    }

    fun recordImpression() {
        if (failed || closed) return
        // These run first so the video-started and render-success effects come before
        // onAdImpression.
        recordVideoStarted()
        recordRenderSucceeded()
        val accepted = dispatchEvent(DaroLifecycleEvent.IMPRESSION) is DaroLifecycleTransition.Accepted
        // Emit callback effects only for an impression the lifecycle accepted.
        if (accepted) adListener?.onAdImpression()
    }

    fun recordClick() {
        if (failed || closed) return
        val accepted = dispatchEvent(DaroLifecycleEvent.CLICK) is DaroLifecycleTransition.Accepted
        // Callbacks wait for lifecycle acceptance.
        if (accepted) adListener?.onAdClick()
    }

    fun recordTrackingEvent(event: DaroPrebidTrackingEvent) {
        DaroFullscreenVastTrackingLog.log(
            format = if (rewarded) "rewarded" else "interstitial",
            event = event,
        )
        // Logging covers every event, even after failure or close; only the progress posting below
        // is gated.
        if (failed || closed || event.source != "vastVideo") return

        val progressStatus = DaroVideoProgressEventContract.progressStatus(event.name) ?: return
        // add returns false for a status already posted, so repeated VAST events post nothing.
        if (!reportedProgressStatuses.add(progressStatus)) return
        // Taken before launching, so the timestamp reflects when the event arrived rather than
        // when the coroutine runs.
        val clientEventTimestamp = DaroVideoProgressEventContract.clientEventTimestamp()
        CoroutineScope(Dispatchers.Main).launch {
            repository.postVideoProgressEvent(
                selectedBid = selectedBid,
                progressStatus = progressStatus,
                clientEventTimestamp = clientEventTimestamp,
            )
        }
    }

    fun recordVideoStarted() {
        // Also called from recordImpression and recordVideoCompleted, so the flag keeps
        // onAdVideoStarted to one call.
        if (!rewardCallbacksEnabled || failed || closed || videoStarted) return
        videoStarted = true
        rewardedAdListener?.onAdVideoStarted()
    }

    fun recordVideoCompleted() {
        if (!rewardCallbacksEnabled || failed || closed || videoCompleted) return
        recordVideoStarted()
        recordRenderSucceeded()
        videoCompleted = true
        rewardedAdListener?.onAdVideoCompleted()
    }

    fun recordRewardEarned(reward: DaroRewardItem = DaroRewardItem()) {
        // rewardEarned is set only after the lifecycle accepts, so a rejected reward leaves the
        // way open for a later call.
        if (!rewardCallbacksEnabled || failed || closed || rewardEarned) return
        val accepted = dispatchEvent(DaroLifecycleEvent.REWARD) is DaroLifecycleTransition.Accepted
        if (!accepted) return

        rewardEarned = true
        rewardedAdListener?.onUserEarnedReward(reward)
    }

    fun recordClosed() {
        if (closed) return
        closed = true
        // A clean close marks the tracker successful, which stops any later failure from being
        // reported.
        if (!failed) {
            renderFailureTracker.recordSuccess()
        }
    }

    fun destroy() {
        // Once the tracker leaves ACTIVE here, a later recordRenderFailed still dispatches
        // RENDER_FAILED but reports nothing.
        renderFailureTracker.destroy()
        adHandle?.destroy()
    }

    private fun makeInterstitialHandle(
        context: Context,
        selectedBid: DaroRtbSelectedBid,
        repository: DaroRemoteRepository,
    ): DaroInterstitialAdHandle =
        makeDaroInterstitialAdHandle(
            context = selectedBid.lifecycleContext,
            handleId = UUID.randomUUID().toString(),
            adLoader = RtbAdLoader(
                context = context.applicationContext,
                repository = repository,
                selectedBid = selectedBid,
                rewarded = false,
            ),
            clock = clock,
        )

    private fun makeRewardedHandle(
        context: Context,
        selectedBid: DaroRtbSelectedBid,
        repository: DaroRemoteRepository,
    ): DaroRewardedAdHandle =
        makeDaroRewardedAdHandle(
            context = selectedBid.lifecycleContext,
            handleId = UUID.randomUUID().toString(),
            adLoader = RtbAdLoader(
                context = context.applicationContext,
                repository = repository,
                selectedBid = selectedBid,
                rewarded = true,
            ),
            clock = clock,
        )

    /**
     * Stamps each event with wall-clock milliseconds and returns null when there is no lifecycle
     * binding.
     */
    private fun dispatchEvent(event: DaroLifecycleEvent): DaroLifecycleTransition? =
        lifecycleBinding?.dispatch(event = event, occurredAtEpochMillis = clock())
}
