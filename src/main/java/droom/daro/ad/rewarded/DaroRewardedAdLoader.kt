/*
 * Loads a rewarded fullscreen ad in two stages. First an ad loader fetches a bid and a render
 * plan. Then a Prebid renderer prepares the creative in the load Activity, and a DaroRewardedAd is
 * handed to the caller only once the renderer reports success. A generation counter, raised by
 * every loadAd and destroy, makes callbacks from a superseded load or a released renderer ignore
 * themselves. The ad, renderer handle, lifecycle controller and render-timeout task are shared
 * state that releaseCurrentAd always clears together; renderer events are forwarded to the
 * lifecycle controller and the listener until the ad closes or fails.
 */
package droom.daro.ad.rewarded

import android.content.Context
import android.os.Handler
import android.os.Looper
import droom.daro.ad.DaroSdk
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.debug.DaroLogger
import droom.daro.ad.interstitial.DaroFullscreenAdLoader
import droom.daro.ad.interstitial.DaroFullscreenLifecycleController
import droom.daro.ad.interstitial.DaroFullscreenRenderErrors
import droom.daro.ad.interstitial.DaroFullscreenRenderPlan
import droom.daro.ad.interstitial.DaroFullscreenRendererHandle
import droom.daro.ad.interstitial.FullscreenAdLoadResult
import droom.daro.ad.interstitial.FullscreenAdLoader
import droom.daro.ad.interstitial.PrebidFullscreenRendererHandle
import droom.daro.ad.interstitial.fullscreenActivityOrNull
import droom.daro.ad.interstitial.isUsableFullscreenActivity
import droom.daro.ad.interstitial.logContext
import droom.daro.ad.prebid.DaroPrebidRenderingInitializer
import droom.daro.ad.repository.DaroRemoteRepository
import java.util.concurrent.CancellationException
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.daro.DaroPrebidRenderListener
import org.prebid.mobile.daro.DaroPrebidRendering
import org.prebid.mobile.daro.DaroPrebidTrackingEvent
import org.prebid.mobile.daro.DaroRenderException

/**
 * Every outside dependency is passed in as a function, so createForTest can swap the SDK check,
 * repository, loader and renderer while the public constructors wire in the real ones.
 */
public class DaroRewardedAdLoader private constructor(
    private val context: Context,
    private val adUnitId: String,
    private val listener: DaroRewardedAdListener,
    private val sdkInitializedCheck: () -> Boolean,
    private val repositoryProvider: () -> DaroRemoteRepository,
    private val loaderFactory: (Context, DaroRemoteRepository) -> DaroFullscreenAdLoader,
    private val rendererFactory: (Context, DaroPrebidRenderListener) -> DaroFullscreenRendererHandle,
    private val initialMuted: Boolean,
    private val renderLoadTimeoutMillis: Long,
) {
    /**
     * Non-null only after renderSuccess, so its presence means the ad is ready to show;
     * releaseCurrentAd dismisses it instead of destroying the renderer and lifecycle separately.
     */
    private var rewardedAd: DaroRewardedAd? = null
    /**
     * Assigned only after rendererFactory returns; while it is null every render callback fails
     * isCurrentRender and is dropped.
     */
    private var rendererHandle: DaroFullscreenRendererHandle? = null
    private var lifecycleController: DaroFullscreenLifecycleController? = null
    /**
     * Each load captures the value after incrementing it. For example, load A captures 1, and a
     * second loadAd raises it to 2, so A's late result compares 1 with 2 and returns without
     * acting.
     */
    private var generation = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so the pending timeout can be removed once rendering succeeds or the ad is released.
     */
    private var renderLoadTimeoutTask: Runnable? = null

    /**
     * Starts the ad unmuted.
     */
    public constructor(
        context: Context,
        adUnitId: String,
        adListener: DaroRewardedAdListener,
    ) : this(context, adUnitId, adListener, false)

    /**
     * Uses the real SDK state and a 10-second render-preparation timeout.
     */
    public constructor(
        context: Context,
        adUnitId: String,
        adListener: DaroRewardedAdListener,
        initialMuted: Boolean,
    ) : this(
        context = context,
        adUnitId = adUnitId,
        listener = adListener,
        sdkInitializedCheck = ::isSdkInitialized,
        repositoryProvider = ::defaultRepository,
        loaderFactory = ::createFullscreenAdLoader,
        rendererFactory = ::createPrebidRendererHandle,
        initialMuted = initialMuted,
        renderLoadTimeoutMillis = 10_000L,
    )

    public fun loadAd(onLoaded: (DaroRewardedAd) -> Unit = ::ignoreAd) {
        // Raising the generation before releasing invalidates callbacks from any earlier load, and
        // releasing removes its ad, renderer and timeout, so each load starts from empty state.
        generation += 1
        val loadGeneration = generation
        releaseCurrentAd()
        // Fails fast before any repository or loader is created.
        if (!sdkInitializedCheck()) {
            listener.onAdFetchFailed(DaroAdError.SDK_NOT_INITIALIZED)
            return
        }
        // The renderer is later created with this Activity, not with the stored context; a context
        // with no usable Activity ends the load with INTERNAL_ERROR.
        val loadActivity = context.fullscreenActivityOrNull()
        if (loadActivity == null) {
            DaroLogger.error(TAG, "fullscreen load requires an active Activity context")
            listener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
            return
        }
        val repository = repositoryProvider()
        val adLoader = loaderFactory(context, repository)
        // The result may arrive after another loadAd or destroy; the generation check then drops
        // it.
        adLoader.loadAd(adUnitId, rewarded = true) { result ->
            if (!isCurrent(loadGeneration)) {
                return@loadAd
            }
            when (result) {
                is FullscreenAdLoadResult.Success -> {
                    // No lifecycle controller exists yet on this path, so nothing needs to be
                    // released before reporting.
                    if (!result.rewarded) {
                        listener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                        return@loadAd
                    }
                    val lifecycle =
                        DaroFullscreenLifecycleController(
                            context = context,
                            repository = repository,
                            selectedBid = result.selectedBid,
                            rewarded = true,
                            adListener = listener,
                        )
                    // Stored before rendering so that releaseCurrentAd can destroy it on any later
                    // failure path.
                    lifecycleController = lifecycle
                    lifecycle.recordRenderStarted()
                    val renderPlan = result.renderPlan
                    // Only a VAST plan whose primary creative is video passes; anything else is
                    // recorded as a render failure and reported as INVALID_MARKUP.
                    if (renderPlan !is DaroFullscreenRenderPlan.Vast || renderPlan.primary != DaroFullscreenRenderPlan.PrimaryCreative.VIDEO) {
                        lifecycle.recordRenderFailed(IllegalArgumentException("Unsupported rewarded creative"))
                        releaseCurrentAd()
                        listener.onAdFetchFailed(DaroAdError.INVALID_MARKUP)
                        return@loadAd
                    }
                    // The Activity may have finished while the bid was loading, and the renderer
                    // needs it alive.
                    if (!loadActivity.isUsableFullscreenActivity()) {
                        lifecycle.recordRenderFailed(IllegalStateException("Load Activity is no longer active"))
                        releaseCurrentAd()
                        listener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                        return@loadAd
                    }
                    // Any exception from initializing Prebid rendering, building the renderer or
                    // starting a render lands in the catch below.
                    try {
                        DaroPrebidRenderingInitializer.ensureInitialized(context)
                        val renderer =
                            rendererFactory(
                                loadActivity,
                                object : DaroPrebidRenderListener {
                                    // Makes renderSuccess act at most once per render.
                                    private var fetchFinished = false
                                    // Once true, a later render failure is only recorded and does
                                    // not tear the ad down.
                                    private var renderStarted = false
                                    // Set when this render closes or fails, so events that arrive
                                    // after that are ignored even if the generation is unchanged.
                                    private var dismissedOrDestroyed = false

                                    // All three must hold: this render is still open, no newer
                                    // load or destroy happened, and the loader has not released
                                    // the renderer.
                                    private fun isCurrentRender(): Boolean = !dismissedOrDestroyed && isCurrent(loadGeneration) && rendererHandle != null

                                    override fun renderStarted() {
                                        if (!isCurrentRender()) {
                                            return
                                        }
                                        renderStarted = true
                                        // Opening is recorded as the show request, since that is
                                        // when the creative starts on screen.
                                        lifecycle.recordShowRequested()
                                        listener.onAdOpened()
                                    }

                                    override fun renderSuccess() {
                                        if (!isCurrentRender() || fetchFinished) {
                                            return
                                        }
                                        fetchFinished = true
                                        // Removing the timeout keeps it from failing an ad that
                                        // has already loaded.
                                        renderLoadTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                                        renderLoadTimeoutTask = null
                                        // Non-null here because isCurrentRender checked it; the
                                        // elvis only satisfies the mutable property.
                                        val handle = rendererHandle ?: return
                                        val ad = DaroRewardedAd(handle, lifecycle)
                                        rewardedAd = ad
                                        // The caller receives the ad before the listener hears of
                                        // success, so it can already hold the ad when
                                        // onAdFetchSucceeded runs.
                                        onLoaded(ad)
                                        listener.onAdFetchSucceeded()
                                    }

                                    override fun renderFailed(error: AdException) {
                                        if (!isCurrentRender()) {
                                            return
                                        }
                                        // Classifies the Prebid error into a phase and a
                                        // DaroAdError used for both the log line and the report.
                                        val failure = DaroFullscreenRenderErrors.classifyPrebid(error)
                                        DaroLogger.error(
                                            TAG,
                                            "fullscreen render failure format=rewarded" +
                                                " ${result.renderPlan.logContext()} adUnitId=$adUnitId" +
                                                " bidderName=${result.selectedBid.adInfo.bidderName}" +
                                                " phase=${failure.phase} error=${failure.error}" +
                                                " message=${failure.message}",
                                        )
                                        lifecycle.recordRenderFailed(error)
                                        // A failure after rendering has started is recorded only;
                                        // the ad stays in place and no fetch failure is reported.
                                        if (renderStarted) {
                                            return
                                        }
                                        // Marked before release so callbacks triggered during
                                        // teardown are dropped.
                                        dismissedOrDestroyed = true
                                        releaseCurrentAd()
                                        listener.onAdFetchFailed(failure.error)
                                    }

                                    override fun impression() {
                                        if (!isCurrentRender()) {
                                            return
                                        }
                                        lifecycle.recordImpression()
                                    }

                                    override fun click() {
                                        if (!isCurrentRender()) {
                                            return
                                        }
                                        lifecycle.recordClick()
                                    }

                                    override fun videoCompleted() {
                                        if (!isCurrentRender()) {
                                            return
                                        }
                                        lifecycle.recordVideoCompleted()
                                    }

                                    override fun rewardEarned(
                                        type: String,
                                        amount: Int,
                                    ) {
                                        if (!isCurrentRender()) {
                                            return
                                        }
                                        // The callback's type and amount are put into
                                        // DaroRewardItem in amount, type order.
                                        lifecycle.recordRewardEarned(DaroRewardItem(amount, type))
                                    }

                                    override fun trackingEvent(event: DaroPrebidTrackingEvent) {
                                        if (!isCurrentRender()) {
                                            return
                                        }
                                        lifecycle.recordTrackingEvent(event)
                                    }

                                    override fun closed() {
                                        if (!isCurrentRender()) {
                                            return
                                        }
                                        // The close is recorded and reported before release, which
                                        // then blocks any further events from this render.
                                        lifecycle.recordClosed()
                                        listener.onAdClosed()
                                        dismissedOrDestroyed = true
                                        releaseCurrentAd()
                                    }
                                },
                            )
                        // Callbacks fired before this assignment fail isCurrentRender and are
                        // lost.
                        rendererHandle = renderer
                        renderer.setSkipDelaySeconds(result.skipTimeSeconds)
                        renderer.setInitialMuted(initialMuted)
                        // Scheduled before the render call, so the timeout covers the whole
                        // preparation.
                        scheduleRenderLoadTimeout(loadGeneration, lifecycle)
                        when (val renderPlan = result.renderPlan) {
                            is DaroFullscreenRenderPlan.Vast -> {
                                // The click-through URL comes from the selected bid's candidate,
                                // not from the VAST plan.
                                renderer.setClickThroughUrl(result.selectedBid.candidate.clickThroughUrl)
                                renderer.renderVast(
                                    vastXml = renderPlan.vastXml,
                                    width = renderPlan.width,
                                    height = renderPlan.height,
                                    rewarded = renderPlan.rewarded,
                                )
                            }
                            is DaroFullscreenRenderPlan.Html -> {
                                renderer.renderHtml(
                                    resultHtml = renderPlan.html,
                                    width = renderPlan.width,
                                    height = renderPlan.height,
                                    rewarded = renderPlan.rewarded,
                                    omidVerificationResources = renderPlan.omidVerificationResources,
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // Cancellation is rethrown so it is not reported as a render failure.
                        if (e is CancellationException) {
                            throw e
                        }
                        // A newer load or destroy owns the shared fields now, so releasing here
                        // would tear down its state.
                        if (!isCurrent(loadGeneration)) {
                            return@loadAd
                        }
                        lifecycle.recordRenderFailed(e)
                        releaseCurrentAd()
                        listener.onAdFetchFailed(DaroAdError.INTERNAL_ERROR)
                    }
                }
                is FullscreenAdLoadResult.Error -> {
                    // The loader's error is passed to the listener unchanged.
                    listener.onAdFetchFailed(result.error)
                }
            }
        }
    }

    /**
     * Shows with the context given at construction.
     */
    public fun show() {
        show(context)
    }

    public fun show(context: Context) {
        // With no loaded ad, either before renderSuccess or after release, this reports NO_FILL
        // through onAdFetchFailed.
        rewardedAd?.show(context) ?: listener.onAdFetchFailed(DaroAdError.NO_FILL)
    }

    /**
     * Raising the generation makes any in-flight load result and renderer callback ignore itself
     * before the state is released.
     */
    internal fun destroy() {
        generation += 1
        releaseCurrentAd()
    }

    /**
     * Fields are read and cleared before anything is torn down, so callbacks fired during dismiss
     * or destroy see a null handle and are dropped. When an ad was built, only its dismiss is
     * called; the renderer and lifecycle are destroyed directly only when no ad exists.
     */
    private fun releaseCurrentAd() {
        renderLoadTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        renderLoadTimeoutTask = null
        val currentAd = rewardedAd
        val currentRenderer = rendererHandle
        val currentLifecycle = lifecycleController
        rewardedAd = null
        rendererHandle = null
        lifecycleController = null
        if (currentAd != null) {
            currentAd.dismiss()
        } else {
            currentRenderer?.destroy()
            currentLifecycle?.destroy()
        }
    }

    /**
     * True only for the most recent loadAd, with no destroy since.
     */
    private fun isCurrent(loadGeneration: Long): Boolean = loadGeneration == generation

    private fun scheduleRenderLoadTimeout(
        loadGeneration: Long,
        lifecycle: DaroFullscreenLifecycleController,
    ) {
        // Any earlier timeout is removed, so at most one is pending.
        renderLoadTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        renderLoadTimeoutTask = null
        // A zero or negative timeout disables the check entirely.
        if (renderLoadTimeoutMillis <= 0L) {
            return
        }
        val task =
            Runnable {
                // Does nothing if the load was superseded or released, or if rendering already
                // succeeded.
                if (!isCurrent(loadGeneration) || rendererHandle == null || rewardedAd != null) {
                    return@Runnable
                }
                // Recorded as a render failure, then the ad is released and the listener gets
                // TIMEOUT.
                lifecycle.recordRenderFailed(
                    DaroRenderException(
                        "preparation_timeout",
                        "unknown",
                        "Fullscreen render preparation timed out",
                        null,
                        null,
                        null,
                        null,
                    ),
                )
                releaseCurrentAd()
                listener.onAdFetchFailed(DaroAdError.TIMEOUT)
            }
        renderLoadTimeoutTask = task
        // With the default 10_000 ms, a load whose renderSuccess has not arrived 10 seconds after
        // scheduling fails with TIMEOUT.
        mainHandler.postDelayed(task, renderLoadTimeoutMillis)
    }

    public companion object {
        private const val TAG = "DaroRewardedAdLoader"

        /**
         * Exposes the private constructor so every dependency and the timeout can be replaced.
         */
        public fun createForTest(
            context: Context,
            adUnitId: String,
            adListener: DaroRewardedAdListener,
            isSdkInitialized: () -> Boolean,
            repositoryProvider: () -> DaroRemoteRepository,
            loaderFactory: (Context, DaroRemoteRepository) -> DaroFullscreenAdLoader,
            rendererFactory: (Context, DaroPrebidRenderListener) -> DaroFullscreenRendererHandle,
            initialMuted: Boolean = false,
            renderLoadTimeoutMillis: Long = 10_000L,
        ): DaroRewardedAdLoader =
            DaroRewardedAdLoader(
                context,
                adUnitId,
                adListener,
                isSdkInitialized,
                repositoryProvider,
                loaderFactory,
                rendererFactory,
                initialMuted,
                renderLoadTimeoutMillis,
            )

        /**
         * Reads the SDK state at load time, not at construction.
         */
        private fun isSdkInitialized(): Boolean = DaroSdk.isInitialized

        /**
         * Resolved on each load, so every load uses the SDK's current default repository.
         */
        private fun defaultRepository(): DaroRemoteRepository = DaroSdk.defaultRepository

        private fun createFullscreenAdLoader(
            loadContext: Context,
            repository: DaroRemoteRepository,
        ): DaroFullscreenAdLoader = FullscreenAdLoader(context = loadContext, repository = repository)

        /**
         * Wraps the Prebid fullscreen renderer so the loader talks only to
         * DaroFullscreenRendererHandle.
         */
        private fun createPrebidRendererHandle(
            renderContext: Context,
            listener: DaroPrebidRenderListener,
        ): DaroFullscreenRendererHandle = PrebidFullscreenRendererHandle(DaroPrebidRendering.createFullscreenRenderer(renderContext, listener))

        /**
         * Default onLoaded ignores the ad; the loader still keeps it, so show() on the loader
         * works.
         */
        private fun ignoreAd(ad: DaroRewardedAd) = Unit
    }
}
