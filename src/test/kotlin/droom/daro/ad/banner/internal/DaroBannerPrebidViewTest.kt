/*
 * Drives a banner view end to end against the local ad server that startSdk starts. A
 * DaroAdListener records each callback as a string. bannerView wraps the real BannerAdLoader so
 * that every delivered result also increments delivered, which lets tests wait for loads the
 * listener is never told about. The tests cover the success path with impression and click
 * tracking, failures reported as errors, and that only the latest load reaches the listener.
 */
package droom.daro.ad.banner.internal

import android.app.Activity
import android.widget.TextView
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.idleUntil
import droom.daro.ad.paths
import droom.daro.ad.startSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaroBannerPrebidViewTest {
    /**
     * Created as a field, so JUnit's new instance per test gives each test its own server; stop()
     * shuts it down afterwards.
     */
    private val server = startSdk("banner-1")
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val heard = mutableListOf<String>()
    /**
     * Counts results the loader delivered, whether or not the listener heard them.
     */
    private var delivered = 0
    private val listener = object : DaroAdListener {
        override fun onAdFetchSucceeded() { heard += "loaded" }
        override fun onAdFetchFailed(error: DaroAdError) { heard += "$error" }
        override fun onAdImpression() { heard += "impression" }
        override fun onAdClick() { heard += "click" }
    }

    @After
    fun stop() = server.stop()

    /** A view in the activity whose real loader also counts the results it delivers. */
    private fun bannerView(initialized: Boolean = true) = DaroBannerPrebidView(
        activity,
        { initialized },
        loaderFactory = { context, repository ->
            object : DaroBannerAdLoader {
                // The counter is incremented only after onResult returns, so waiting on delivered
                // also covers the view's handling of that result.
                override fun loadAd(adUnitId: String, adType: DaroBannerType, bannerPosition: DaroBannerPosition, onResult: (BannerAdLoadResult) -> Unit) =
                    BannerAdLoader(context, repository).loadAd(adUnitId, adType, bannerPosition) { onResult(it); delivered++ }
            }
        },
    ).also { it.setAdListener(listener); activity.setContentView(it) }

    @Test
    fun loadsRendersTracksAndClicks() {
        val view = bannerView()
        view.loadAd("banner-1", DaroBannerType.BANNER)
        // Trackers are fired on the IO dispatcher, so the test waits on the server's recorded
        // calls rather than only idling the looper.
        idleUntil { server.paths("/track/").isNotEmpty() }
        assertEquals(listOf("loaded", "impression"), heard)
        // Only the billing notice is fired at impression; the click tracker waits for an actual
        // click.
        assertEquals(listOf("/track/billing"), server.paths("/track/"))
        assertTrue((view.getChildAt(0) as TextView).text.contains("(banner-1)"))
        // The click reaches the listener at once, while its tracker request reaches the server
        // later.
        view.getChildAt(0).performClick()
        assertEquals(listOf("loaded", "impression", "click"), heard)
        idleUntil { server.paths("/track/").size >= 2 }
        assertEquals(listOf("/track/billing", "/track/click"), server.paths("/track/"))
    }

    @Test
    fun failuresReachTheListenerWithTheirError() {
        bannerView().loadAd("unknown", DaroBannerType.BANNER)
        // An unknown unit still makes a bid call and ends in NO_FILL.
        idleUntil { delivered == 1 }
        // Without initialization the error is heard without any wait or bid request, which is why
        // only one /bid path is recorded.
        bannerView(initialized = false).loadAd("banner-1", DaroBannerType.BANNER)
        assertEquals(listOf("NO_FILL", "SDK_NOT_INITIALIZED"), heard)
        assertEquals(1, server.paths("/bid").size)
    }

    @Test
    fun onlyTheCurrentLoadIsHeard() {
        val view = bannerView()
        view.loadAd("banner-1", DaroBannerType.BANNER)
        // The second load replaces the first, so the first result is delivered but not heard and
        // its creative is never attached.
        view.loadAd("unknown", DaroBannerType.MREC)
        idleUntil { delivered == 2 }
        assertEquals(listOf("NO_FILL"), heard)
        assertEquals(0, view.childCount)
        view.loadAd("banner-1", DaroBannerType.BANNER)
        // Destroying before the third result arrives silences that result too: no callback, no
        // child view and no tracker calls.
        view.destroy()
        idleUntil { delivered == 3 }
        assertEquals(listOf("NO_FILL"), heard)
        assertEquals(0, view.childCount)
        assertTrue(server.paths("/track/").isEmpty())
    }
}
