/*
 * Runs the SDK end to end under Robolectric against a LocalAdServer. It first builds and prints
 * one rewarded bid request straight from the request factory. Then it launches ExampleActivity and
 * steps the main looper until the activity records a reward, the Close button closes the ad, and
 * the server sees a billing call. Each wait goes through idleUntil, which alternates idling the
 * main looper with short sleeps so network work on real threads can finish. The server is stopped
 * in finally, so it shuts down even when a check fails.
 */
package droom.daro.example

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import droom.daro.ad.DaroSdk
import droom.daro.ad.interstitial.FullscreenAdLoader
import droom.daro.ad.network.DaroRtbAdRequestFactory
import droom.daro.stubs.LocalAdServer
import droom.daro.stubs.LocalAdUnit
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the example end to end against the ad server stand-in: prints one bid request, then loads,
 * shows and closes a rewarded ad in ExampleActivity.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val server = LocalAdServer(mapOf(AD_UNIT_ID to LocalAdUnit(bidderName = "ExampleBidder", price = 2.5))).start(0)
        try {
            val app = RuntimeEnvironment.getApplication()
            // Initialization has to come before the activity is built, since ExampleActivity's
            // load needs an initialized SDK.
            DaroSdk.initialize(app, "example-app-key", server.baseUrl)

            val factory = DaroRtbAdRequestFactory(DaroSdk.appKey)
            val metrics = app.resources.displayMetrics
            // The rewarded input is sized to the full display in pixels, read from the display
            // metrics.
            val input = factory.rewardedInput(AD_UNIT_ID, metrics.widthPixels, metrics.heightPixels)
            // build suspends, so runBlocking keeps it on the test thread. A Failure stops the run
            // and reports its DaroAdRequestBuildError.
            when (val built = runBlocking { factory.build(app, input) }) {
                is DaroAdRequestBuildResult.Success ->
                    println("bid request: ${built.request.wire.bodyBytes.decodeToString()}")
                is DaroAdRequestBuildResult.Failure -> error("bid request not built: ${built.error}")
            }

            val intent = Intent(app, ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_AD_UNIT_ID, AD_UNIT_ID)
            // setup() drives the activity through create, start and resume, so onCreate starts the
            // ad load here.
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            // The wait ends on either a reward or a failed fetch. A failed fetch therefore stops
            // waiting at once rather than after the full timeout, and the next check reports it.
            idleUntil("the reward") { activity.callbacks.any { it.startsWith("reward") || it.startsWith("fetch failed") } }
            check(activity.callbacks.none { it.startsWith("fetch failed") }) { "ad not loaded: ${activity.callbacks}" }

            // The Close button shows once the skip delay has passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(FullscreenAdLoader.DEFAULT_SKIP_TIME_SECONDS.toLong()))
            // The ad is expected in the latest dialog. Its view tree is searched for a button
            // whose text is exactly "Close".
            val close = checkNotNull(findButton(ShadowDialog.getLatestDialog().window!!.decorView, "Close"))
            check(close.isShown) { "Close button hidden" }
            close.performClick()
            idleUntil("the close") { "closed" in activity.callbacks }
            // The billing call is checked after the close by looking through every request the
            // server recorded.
            idleUntil("the billing notice") { server.calls.any { it.path == "/track/billing" } }

            println("callbacks: ${activity.callbacks.joinToString()}")
            println("ad server calls: ${server.calls.joinToString { "${it.method} ${it.path}" }}")
        } finally {
            server.stop()
        }
    }

    /**
     * Runs the main looper until the condition holds; network calls run on real threads meanwhile.
     */
    private fun idleUntil(what: String, condition: () -> Boolean) {
        // The deadline uses wall-clock time, not the looper's clock, so background threads get a
        // real 20 seconds.
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep hands time to network threads between idles, and the condition is
            // rechecked each pass.
            Thread.sleep(20)
        }
    }

    /**
     * Searches depth first in child order and returns the first match. It returns null when
     * nothing matches, which checkNotNull turns into a failure.
     */
    private fun findButton(view: View, text: String): Button? = when {
        view is Button && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it), text) }
        else -> null
    }

    private companion object {
        /**
         * Shares the activity's default, so the intent extra and the fallback name the same unit.
         */
        const val AD_UNIT_ID = ExampleActivity.DEFAULT_AD_UNIT_ID
        const val TIMEOUT_MS = 20_000L
    }
}
