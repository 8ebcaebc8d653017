/*
 * Reports at most one render failure per tracker, with the time since the first recorded start. A
 * lock-guarded state leaves ACTIVE on the first failure, success or destroy, and only a failure
 * from ACTIVE reports. The report is sent outside the lock.
 */
package droom.daro.ad.core.tracking

import android.os.SystemClock

import droom.daro.sdk.bid.render.TrackerState

internal class DaroRenderFailureTracker(
    private val context: DaroAdEventContext,
    private val reporter: DaroAdEventReporting,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private val lock = Any()
    private var state: TrackerState = TrackerState.ACTIVE
    private var startTimeMillis: Long? = null

    fun recordStarted() {
        synchronized(lock) {
            // Only the first start while ACTIVE sets the baseline, so latency counts from the
            // earliest start.
            if (state != TrackerState.ACTIVE || startTimeMillis != null) return
            startTimeMillis = clock()
        }
    }

    fun recordFailure(error: Exception? = null): Boolean {
        val shouldReport =
            synchronized(lock) {
                if (state != TrackerState.ACTIVE) {
                    false
                } else {
                    state = TrackerState.FAILURE_REPORTED
                    true
                }
            }
        // The state change under the lock lets exactly one concurrent caller win; the others
        // return false.
        if (!shouldReport) return false

        val latencyMs =
            synchronized(lock) {
                // Null if recordStarted never ran; a negative clock difference is clamped to zero.
                startTimeMillis?.let { startedAt ->
                    (clock() - startedAt).coerceAtLeast(minimumValue = 0)
                }
            }
        reporter.report(
            event = DaroAdEvent.RenderFailure(
                eventProperties = DaroRenderFailureDiagnostics.from(
                    error = error,
                    latencyMs = latencyMs,
                ).serialize(),
            ),
            context = context,
        )
        return true
    }

    fun recordSuccess() {
        synchronized(lock) {
            if (state == TrackerState.ACTIVE) state = TrackerState.RENDER_SUCCEEDED
        }
    }

    fun destroy() {
        synchronized(lock) {
            if (state == TrackerState.ACTIVE) state = TrackerState.DESTROYED
        }
    }
}
