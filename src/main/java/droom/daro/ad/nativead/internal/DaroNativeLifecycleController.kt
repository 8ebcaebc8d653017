/*
 * Tracks the lifecycle of a native ad for one selected bid. Each record call dispatches a
 * DaroLifecycleEvent to a binding made from the bid, and the render calls also feed a
 * DaroRenderFailureTracker that reports through the event reporter. Building the controller
 * already dispatches load start and success, so callers only report render, impression, click and
 * destroy. When the created handle is not a DaroCreativeLifecycleBinding, every dispatch does
 * nothing and returns null, while failure tracking still runs.
 */
package droom.daro.ad.nativead.internal

import android.content.Context
import com.cynetia.rtbcore.makeDaroNativeAdHandle
import com.cynetia.rtbcore.view.DaroCreativeLifecycleBinding
import com.cynetia.rtbcore.view.DaroLifecycleEvent
import com.cynetia.rtbcore.view.DaroLifecycleTransition
import droom.daro.sdk.bid.callback.BidAdCallback
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.tracking.DaroAdEventContext
import droom.daro.ad.core.tracking.DaroAdEventReporting
import droom.daro.ad.core.tracking.DaroRenderFailureTracker
import droom.daro.ad.core.tracking.DaroServerAdEventReporter
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.DaroRemoteRepository
import java.util.UUID

internal class DaroNativeLifecycleController(
    context: Context,
    repository: DaroRemoteRepository,
    selectedBid: DaroRtbSelectedBid,
    adListener: DaroAdListener?,
    eventReporter: DaroAdEventReporting =
        DaroServerAdEventReporter(context, repository),
) {
    /**
     * Failures are reported under the bid's ad unit id and impression id, with the format fixed to
     * "native".
     */
    private val failureTracker = DaroRenderFailureTracker(
        context = DaroAdEventContext(
            adUnitId = selectedBid.lifecycleContext.adUnitId,
            impressionId = selectedBid.candidate.impressionId,
            format = "native",
        ),
        reporter = eventReporter,
    )

    // Null when the created handle does not support lifecycle dispatching.
    private val lifecycleBinding = makeDaroNativeAdHandle(
        lifecycleContext = selectedBid.lifecycleContext,
        lifecycleSessionId = UUID.randomUUID().toString(),
        callback = BidAdCallback(
            context = context.applicationContext,
            selectedBid = selectedBid,
            listener = adListener,
        ),
        timestampProvider = { timestampMillis() },
    ) as? DaroCreativeLifecycleBinding

    /**
     * Both load events are dispatched at construction, start before success, so the binding sees
     * the load phase before any render event.
     */
    init {
        dispatchEvent(DaroLifecycleEvent.LOAD_STARTED)
        dispatchEvent(DaroLifecycleEvent.LOAD_SUCCESS)
    }

    fun recordRenderStarted() {
        failureTracker.recordStarted()
        dispatchEvent(DaroLifecycleEvent.RENDER_STARTED)
    }

    fun recordRenderSucceeded() {
        dispatchEvent(DaroLifecycleEvent.RENDER_SUCCESS)
        failureTracker.recordSuccess()
    }

    fun recordRenderFailed(error: Exception? = null) {
        dispatchEvent(DaroLifecycleEvent.RENDER_FAILED)
        failureTracker.recordFailure(error)
    }

    fun recordImpression() {
        dispatchEvent(DaroLifecycleEvent.IMPRESSION)
    }

    /**
     * Returns true only if the binding accepts the click; with no binding, the null result gives
     * false.
     */
    fun recordClick(): Boolean =
        dispatchEvent(DaroLifecycleEvent.CLICK) is DaroLifecycleTransition.Accepted

    fun destroy() {
        failureTracker.destroy()
        dispatchEvent(DaroLifecycleEvent.DESTROY)
    }

    /**
     * Each dispatch is stamped with the current wall-clock time in milliseconds.
     */
    private fun dispatchEvent(event: DaroLifecycleEvent): DaroLifecycleTransition? =
        lifecycleBinding?.dispatch(event, timestampMillis())

    private companion object {
        fun timestampMillis(): Long = System.currentTimeMillis()
    }
}
