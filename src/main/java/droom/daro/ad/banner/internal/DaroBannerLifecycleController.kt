/*
 * Reports the lifecycle of one loaded banner bid to two places: a render-failure tracker keyed by
 * the bid's ad unit, impression id and format, and a lifecycle binding built from the selected
 * bid. Building the controller dispatches LOAD_STARTED and LOAD_SUCCESS at once, so it should only
 * be created after a bid has loaded. Render calls update both the tracker and the binding, while
 * impression and click calls only dispatch events. If the created handle is not a
 * DaroCreativeLifecycleBinding, every dispatch does nothing and the tracker still records.
 */
package droom.daro.ad.banner.internal

import android.content.Context
import com.cynetia.rtbcore.makeDaroBannerAdHandle
import com.cynetia.rtbcore.view.DaroCreativeLifecycleBinding
import com.cynetia.rtbcore.view.DaroLifecycleEvent
import droom.daro.sdk.bid.banner.DaroBannerHandleParams
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.tracking.DaroAdEventContext
import droom.daro.ad.core.tracking.DaroAdEventReporting
import droom.daro.ad.core.tracking.DaroRenderFailureTracker
import droom.daro.ad.core.tracking.DaroServerAdEventReporter
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.DaroRemoteRepository
import java.util.UUID

internal class DaroBannerLifecycleController(
    context: Context,
    repository: DaroRemoteRepository,
    adType: DaroBannerType,
    selectedBid: DaroRtbSelectedBid,
    adListener: DaroAdListener?,
    eventReporter: DaroAdEventReporting =
        DaroServerAdEventReporter(context, repository),
) {
    /**
     * The tracker's context is fixed at construction, so every render outcome it records carries
     * this bid's ad unit, impression and banner format.
     */
    private val renderFailureTracker = DaroRenderFailureTracker(
        context = DaroAdEventContext(
            adUnitId = selectedBid.lifecycleContext.adUnitId,
            impressionId = selectedBid.candidate.impressionId,
            format = adType.formatName,
        ),
        reporter = eventReporter,
    )

    // Only handles that support lifecycle binding receive dispatched events.
    private val lifecycleBinding = makeDaroBannerAdHandle(
        context = selectedBid.lifecycleContext,
        occurrenceId = UUID.randomUUID().toString(),
        params = DaroBannerHandleParams(
            appContext = context.applicationContext,
            repository = repository,
            adType = adType,
            selectedBid = selectedBid,
            adListener = adListener,
        ),
        nowMs = ::currentTimeMillis,
    ) as? DaroCreativeLifecycleBinding

    /**
     * Both load events are sent back to back with separate timestamps, before any render call can
     * run.
     */
    init {
        dispatchEvent(DaroLifecycleEvent.LOAD_STARTED)
        dispatchEvent(DaroLifecycleEvent.LOAD_SUCCESS)
    }

    /**
     * The tracker is started before RENDER_STARTED is dispatched, which is the reverse of the
     * order used by the success and failure methods.
     */
    fun recordRenderStarted() {
        renderFailureTracker.recordStarted()
        dispatchEvent(DaroLifecycleEvent.RENDER_STARTED)
    }

    fun recordRenderSucceeded() {
        dispatchEvent(DaroLifecycleEvent.RENDER_SUCCESS)
        renderFailureTracker.recordSuccess()
    }

    /**
     * The error is optional; a null error still dispatches RENDER_FAILED and records a failure.
     */
    fun recordRenderFailed(error: Exception? = null) {
        dispatchEvent(DaroLifecycleEvent.RENDER_FAILED)
        renderFailureTracker.recordFailure(error)
    }

    fun recordImpression() {
        dispatchEvent(DaroLifecycleEvent.IMPRESSION)
    }

    fun recordClick() {
        dispatchEvent(DaroLifecycleEvent.CLICK)
    }

    /**
     * The tracker is destroyed before DESTROY is dispatched; calling any record method after this
     * still dispatches to the binding.
     */
    fun destroy() {
        renderFailureTracker.destroy()
        dispatchEvent(DaroLifecycleEvent.DESTROY)
    }

    /**
     * Each event is stamped with the wall-clock time at dispatch, not the time it happened.
     */
    private fun dispatchEvent(event: DaroLifecycleEvent) {
        lifecycleBinding?.dispatch(event, currentTimeMillis())
    }

    companion object {
        private fun currentTimeMillis(): Long = System.currentTimeMillis()
    }
}
