/*
 * Enforces the order of one creative's lifecycle events. Each dispatch is checked under one lock
 * against the set of events already accepted and, for fullscreen handles, against whether show()
 * was called. An accepted event joins that set and reaches the callback; a rejected one changes
 * nothing and returns its reason. The concrete handles differ only in two flags: fullscreen makes
 * IMPRESSION wait for show(), and only rewarded handles accept REWARD.
 */
package com.cynetia.rtbcore.view

import java.util.EnumSet

/**
 * Lifecycle events of one creative, in the order they may be accepted.
 */
enum class DaroLifecycleEvent {
    LOAD_STARTED,
    LOAD_SUCCESS,
    RENDER_STARTED,
    RENDER_SUCCESS,
    RENDER_FAILED,
    IMPRESSION,
    CLICK,
    REWARD,
    DESTROY,
}

/**
 * The answer to one dispatched event.
 */
sealed class DaroLifecycleTransition {
    abstract val event: DaroLifecycleEvent

    /**
     * The timestamp is the one passed to dispatch; only destroy() reads the handle's clock.
     */
    data class Accepted(
        override val event: DaroLifecycleEvent,
        val occurredAtEpochMillis: Long,
    ) : DaroLifecycleTransition()

    data class Rejected(
        override val event: DaroLifecycleEvent,
        val reason: String,
    ) : DaroLifecycleTransition()
}

/**
 * Receives lifecycle events; each event is accepted at most once.
 */
interface DaroCreativeLifecycleBinding {
    fun dispatch(event: DaroLifecycleEvent, occurredAtEpochMillis: Long): DaroLifecycleTransition
}

/**
 * Called once for every accepted event.
 */
interface DaroCreativeLifecycleCallback {
    fun onLifecycleEvent(event: DaroLifecycleEvent)
}

/**
 * A loaded creative; destroy() dispatches DESTROY.
 */
interface DaroAdHandle {
    fun destroy()
}

interface DaroBannerAdHandle : DaroAdHandle

interface DaroNativeAdHandle : DaroAdHandle

/**
 * show() marks the creative shown unless it is destroyed; IMPRESSION waits for it.
 */
interface DaroInterstitialAdHandle : DaroAdHandle {
    fun show()
}

interface DaroRewardedAdHandle : DaroAdHandle {
    fun show()
}

/**
 * The lifecycle rules shared by every handle. An accepted event is recorded before the callback
 * runs, under the lock, so callbacks arrive in the order events were accepted.
 */
internal abstract class DaroLifecycleHandle(
    val context: DaroCreativeLifecycleContext,
    val handleId: String,
    private val callback: DaroCreativeLifecycleCallback,
    private val clock: () -> Long,
    private val fullscreen: Boolean,
    private val rewarded: Boolean,
) : DaroAdHandle, DaroCreativeLifecycleBinding {
    private val lock = Any()
    /**
     * Events accepted so far; an EnumSet is not synchronized, so it is read and written only while
     * holding lock.
     */
    private val accepted = EnumSet.noneOf(DaroLifecycleEvent::class.java)
    private var shown = false

    override fun dispatch(event: DaroLifecycleEvent, occurredAtEpochMillis: Long): DaroLifecycleTransition =
        synchronized(lock) {
            val reason = rejectionReason(event)
                ?: return@synchronized DaroLifecycleTransition.Accepted(event, occurredAtEpochMillis).also {
                    accepted.add(event)
                    callback.onLifecycleEvent(event)
                }
            DaroLifecycleTransition.Rejected(event, reason)
        }

    override fun destroy() {
        // The transition is dropped, so a second destroy() is silently rejected as "handle
        // destroyed".
        dispatch(DaroLifecycleEvent.DESTROY, clock())
    }

    /**
     * Marks the creative shown; ignored once destroyed.
     */
    protected fun markShown() {
        synchronized(lock) {
            // A show() that comes before loading is still kept, so IMPRESSION later waits only for
            // RENDER_SUCCESS.
            if (DaroLifecycleEvent.DESTROY !in accepted) {
                shown = true
            }
        }
    }

    private fun rejectionReason(event: DaroLifecycleEvent): String? {
        // Reports the first listed event not yet accepted, e.g. CLICK before IMPRESSION gives
        // "CLICK requires IMPRESSION"; only direct prerequisites are checked, since each of those
        // was checked when it was accepted.
        fun requires(vararg events: DaroLifecycleEvent): String? =
            events.firstOrNull { it !in accepted }?.let { "$event requires $it" }

        return when {
            // Order matters: after DESTROY every event is rejected, DESTROY included; a repeat is
            // rejected next; DESTROY itself passes any other state, even before LOAD_STARTED or
            // after RENDER_FAILED.
            DaroLifecycleEvent.DESTROY in accepted -> "handle destroyed"
            event in accepted -> "$event already accepted"
            event == DaroLifecycleEvent.DESTROY -> null
            // A failed render blocks every event but DESTROY.
            DaroLifecycleEvent.RENDER_FAILED in accepted -> "render failed"
            else -> when (event) {
                DaroLifecycleEvent.LOAD_STARTED, DaroLifecycleEvent.DESTROY -> null
                DaroLifecycleEvent.LOAD_SUCCESS -> requires(DaroLifecycleEvent.LOAD_STARTED)
                // Both are rejected once RENDER_SUCCESS is in; RENDER_SUCCESS itself needs only
                // LOAD_SUCCESS, not RENDER_STARTED.
                DaroLifecycleEvent.RENDER_STARTED, DaroLifecycleEvent.RENDER_FAILED ->
                    requires(DaroLifecycleEvent.LOAD_SUCCESS)
                        ?: "render already succeeded".takeIf { DaroLifecycleEvent.RENDER_SUCCESS in accepted }
                DaroLifecycleEvent.RENDER_SUCCESS -> requires(DaroLifecycleEvent.LOAD_SUCCESS)
                // For fullscreen handles, show() must also have been called: an interstitial at
                // RENDER_SUCCESS without show() gets "IMPRESSION requires show()".
                DaroLifecycleEvent.IMPRESSION ->
                    requires(DaroLifecycleEvent.RENDER_SUCCESS)
                        ?: "IMPRESSION requires show()".takeIf { fullscreen && !shown }
                DaroLifecycleEvent.CLICK -> requires(DaroLifecycleEvent.IMPRESSION)
                // The rewarded flag is checked first, so a banner sending REWARD before IMPRESSION
                // is told it needs a rewarded handle.
                DaroLifecycleEvent.REWARD ->
                    "REWARD needs a rewarded handle".takeIf { !rewarded }
                        ?: requires(DaroLifecycleEvent.IMPRESSION)
            }
        }
    }
}

/**
 * Not fullscreen, so IMPRESSION follows RENDER_SUCCESS directly; REWARD is always rejected.
 */
internal class DaroBannerLifecycleHandle(
    context: DaroCreativeLifecycleContext,
    handleId: String,
    callback: DaroCreativeLifecycleCallback,
    clock: () -> Long,
) : DaroLifecycleHandle(context, handleId, callback, clock, fullscreen = false, rewarded = false), DaroBannerAdHandle

internal class DaroNativeLifecycleHandle(
    context: DaroCreativeLifecycleContext,
    handleId: String,
    callback: DaroCreativeLifecycleCallback,
    clock: () -> Long,
) : DaroLifecycleHandle(context, handleId, callback, clock, fullscreen = false, rewarded = false), DaroNativeAdHandle

internal class DaroInterstitialLifecycleHandle(
    context: DaroCreativeLifecycleContext,
    handleId: String,
    callback: DaroCreativeLifecycleCallback,
    clock: () -> Long,
) : DaroLifecycleHandle(context, handleId, callback, clock, fullscreen = true, rewarded = false), DaroInterstitialAdHandle {
    /**
     * show() only sets the flag; it dispatches no event.
     */
    override fun show() = markShown()
}

internal class DaroRewardedLifecycleHandle(
    context: DaroCreativeLifecycleContext,
    handleId: String,
    callback: DaroCreativeLifecycleCallback,
    clock: () -> Long,
) : DaroLifecycleHandle(context, handleId, callback, clock, fullscreen = true, rewarded = true), DaroRewardedAdHandle {
    /**
     * Like the interstitial, except that REWARD is accepted after IMPRESSION.
     */
    override fun show() = markShown()
}
