/*
 * A FrameLayout that loads a banner bid through an injected loader and renders the returned markup
 * inside itself with a Prebid-based renderer. Each call to loadAd, onDetachedFromWindow or destroy
 * increments a generation counter and tears down the previous lifecycle controller and renderer.
 * Every asynchronous callback compares the generation it captured with the current one, so results
 * from superseded loads are dropped. A successful load creates a lifecycle controller, classifies
 * the markup as VAST or HTML, and forwards renderer callbacks to both the controller and the
 * listener. The constructor factories default to SDK-backed implementations and can be replaced.
 */
package droom.daro.ad.banner.internal

import android.content.Context
import android.widget.FrameLayout
import droom.daro.sdk.bid.banner.DaroBannerRendererWrapper
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.core.tracking.DaroAdEventReporting
import droom.daro.ad.core.tracking.DaroServerAdEventReporter
import droom.daro.ad.prebid.DaroPrebidRenderingInitializer
import droom.daro.ad.repository.DaroRemoteRepository
import java.util.concurrent.CancellationException
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.daro.DaroPrebidRenderListener
import org.prebid.mobile.daro.DaroPrebidRendering

internal class DaroBannerPrebidView(
    context: Context,
    private val isSdkInitialized: () -> Boolean = ::checkSdkInitialized,
    private val repositoryProvider: () -> DaroRemoteRepository = ::defaultRepository,
    private val loaderFactory: (Context, DaroRemoteRepository) -> DaroBannerAdLoader = ::createBannerAdLoader,
    private val rendererFactory: (
        Context,
        FrameLayout,
        DaroPrebidRenderListener,
    ) -> DaroBannerRendererHandle = ::createBannerRenderer,
    private val eventReporterFactory: (Context, DaroRemoteRepository) -> DaroAdEventReporting = ::createEventReporter,
) : FrameLayout(context) {
    /**
     * The current listener is read at callback time, but the controller receives whatever listener
     * is set when the load succeeds.
     */
    private var adListener: DaroAdListener? = null

    // Bumped on every load and teardown so callbacks from earlier loads are ignored.
    private var loadGeneration: Long = 0
    /**
     * The controller and the renderer belong to a single load, and the three teardown paths always
     * destroy them together.
     */
    private var lifecycleController: DaroBannerLifecycleController? = null
    private var rendererHandle: DaroBannerRendererHandle? = null

    fun setAdListener(listener: DaroAdListener) {
        adListener = listener
    }

    fun loadAd(
        adUnitId: String,
        adType: DaroBannerType,
        position: DaroBannerPosition = DaroBannerPosition.UNKNOWN,
    ) {
        // For example, if the counter is 3, this load captures 4; a detach before the result
        // arrives raises the counter to 5, and the result for 4 is ignored.
        loadGeneration += 1
        val currentLoadGeneration = loadGeneration
        lifecycleController?.destroy()
        lifecycleController = null
        rendererHandle?.destroy()
        rendererHandle = null
        removeAllViews()

        // The initialization check runs after teardown, so an uninitialized SDK still clears the
        // previous ad before SDK_NOT_INITIALIZED is reported synchronously.
        if (!isSdkInitialized()) {
            adListener?.onAdFetchFailed(DaroAdError.SDK_NOT_INITIALIZED)
            return
        }

        // The repository is resolved once and passed to the result handler, so the loader,
        // controller and event reporter share it.
        val repository = repositoryProvider()
        loaderFactory(context, repository).loadAd(
            adUnitId = adUnitId,
            adType = adType,
            bannerPosition = position,
        ) { result ->
            onAdLoadResult(
                loadGeneration = currentLoadGeneration,
                repository = repository,
                adType = adType,
                result = result,
            )
        }
    }

    /**
     * Detaching invalidates pending loads and releases the ad but keeps adListener, so a later
     * loadAd still notifies the same listener.
     */
    override fun onDetachedFromWindow() {
        loadGeneration += 1
        lifecycleController?.destroy()
        lifecycleController = null
        rendererHandle?.destroy()
        rendererHandle = null
        removeAllViews()
        super.onDetachedFromWindow()
    }

    /**
     * Unlike a detach, this also drops the listener, so nothing is notified until setAdListener is
     * called again.
     */
    internal fun destroy() {
        loadGeneration += 1
        adListener = null
        lifecycleController?.destroy()
        lifecycleController = null
        rendererHandle?.destroy()
        rendererHandle = null
        removeAllViews()
    }

    private fun onAdLoadResult(
        loadGeneration: Long,
        repository: DaroRemoteRepository,
        adType: DaroBannerType,
        result: BannerAdLoadResult,
    ) {
        // A result from any load other than the latest is discarded without notifying anyone.
        if (loadGeneration != this.loadGeneration) {
            return
        }
        when (result) {
            is BannerAdLoadResult.Success -> {
                val selectedBid = result.selectedBid
                // Creating the controller already reports the load events, so unsupported markup
                // below shows up as a load followed by a render failure.
                val lifecycleController = DaroBannerLifecycleController(
                    context = context,
                    repository = repository,
                    adType = adType,
                    selectedBid = selectedBid,
                    adListener = adListener,
                    eventReporter = eventReporterFactory(context, repository),
                )
                // The controller is stored before rendering starts, so a teardown during rendering
                // destroys it.
                this.lifecycleController = lifecycleController
                val markupFormat =
                    DaroBannerMarkupClassifier.classify(result.htmlContent, selectedBid.bid.mtype)
                // A null format means the classifier rejected the markup for this bid's mtype; no
                // renderer is created in that case.
                if (markupFormat == null) {
                    lifecycleController.recordRenderFailed(
                        IllegalArgumentException("Unsupported banner markup"),
                    )
                    adListener?.onAdFetchFailed(DaroAdError.INVALID_MARKUP)
                    return
                }

                try {
                    // Errors thrown by initialization are handled by the same catch as render
                    // errors.
                    DaroPrebidRenderingInitializer.ensureInitialized(context)
                    val handle = rendererFactory(
                        context,
                        this,
                        object : DaroPrebidRenderListener {
                            override fun renderStarted() {
                                // The parameter loadGeneration shadows the property, so the
                                // qualified this@ form is needed to read the current counter.
                                if (loadGeneration != this@DaroBannerPrebidView.loadGeneration) return
                                lifecycleController.recordRenderStarted()
                            }
                            override fun renderSuccess() {
                                if (loadGeneration != this@DaroBannerPrebidView.loadGeneration) return
                                lifecycleController.recordRenderSucceeded()
                                // The listener is told about success only after rendering
                                // succeeds, not when the bid loads.
                                adListener?.onAdFetchSucceeded()
                            }
                            override fun renderFailed(error: AdException) {
                                if (loadGeneration != this@DaroBannerPrebidView.loadGeneration) return
                                lifecycleController.recordRenderFailed(error)
                                // The AdException goes only to the tracker; the listener receives
                                // the generic INTERNAL_ERROR.
                                adListener?.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                            }
                            override fun impression() {
                                if (loadGeneration != this@DaroBannerPrebidView.loadGeneration) return
                                lifecycleController.recordImpression()
                            }
                            override fun click() {
                                if (loadGeneration != this@DaroBannerPrebidView.loadGeneration) return
                                lifecycleController.recordClick()
                            }
                            override fun closed() {
                                if (loadGeneration != this@DaroBannerPrebidView.loadGeneration) return
                                // A close is forwarded only to the listener, with no lifecycle
                                // event.
                                adListener?.onAdClosed()
                            }
                        },
                    )
                    // The handle is kept as soon as it exists, so the next teardown destroys it
                    // even if rendering throws.
                    rendererHandle = handle
                    // The click-through URL is set before either render call.
                    handle.setClickThroughUrl(selectedBid.candidate.clickThroughUrl)
                    // Only a VAST classification takes the VAST path; any other non-null format is
                    // rendered as HTML, with the dimensions taken from adType.
                    if (markupFormat == DaroBannerMarkupClassifier.Format.VAST) {
                        handle.renderVast(
                            vastMarkup = result.htmlContent,
                            widthDp = adType.width,
                            heightDp = adType.height,
                        )
                    } else {
                        handle.renderHtml(
                            htmlMarkup = result.htmlContent,
                            widthDp = adType.width,
                            heightDp = adType.height,
                        )
                    }
                } catch (exception: Exception) {
                    // Cancellation is rethrown rather than being reported as a render failure.
                    if (exception is CancellationException) {
                        throw exception
                    }
                    // Exceptions from a superseded load are swallowed without being reported.
                    if (loadGeneration != this.loadGeneration) return
                    lifecycleController.recordRenderFailed(exception)
                    adListener?.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                }
            }
            is BannerAdLoadResult.Error -> {
                // A loader error is passed on unchanged, and no controller is created, so no
                // lifecycle events are sent.
                adListener?.onAdFetchFailed(result.error)
            }
        }
    }

    /**
     * These are the default factories, which bind the view to the global DaroSdk state.
     */
    private companion object {
        fun checkSdkInitialized(): Boolean = DaroSdk.isInitialized

        fun defaultRepository(): DaroRemoteRepository = DaroSdk.defaultRepository

        fun createBannerAdLoader(
            context: Context,
            repository: DaroRemoteRepository,
        ): DaroBannerAdLoader = BannerAdLoader(context = context, repository = repository)

        /**
         * The Prebid renderer is wrapped so the view only depends on DaroBannerRendererHandle,
         * which lets tests substitute a fake renderer.
         */
        fun createBannerRenderer(
            context: Context,
            container: FrameLayout,
            listener: DaroPrebidRenderListener,
        ): DaroBannerRendererHandle = DaroBannerRendererWrapper(
            DaroPrebidRendering.createBannerRenderer(
                context,
                container,
                listener,
            ),
        )

        fun createEventReporter(
            context: Context,
            repository: DaroRemoteRepository,
        ): DaroAdEventReporting = DaroServerAdEventReporter(
            context = context,
            repository = repository,
        )
    }
}
