package droom.daro.ad

import android.os.Looper
import com.cynetia.rtbcore.request.DaroAdRequestInput
import droom.daro.ad.network.DaroRtbAdRequestFactory
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.sdk.bid.requestSelectedBid
import droom.daro.stubs.LocalAdServer
import droom.daro.stubs.LocalAdUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the ad server stand-in serving [units] and initializes the SDK against it. */
internal fun startSdk(vararg units: String): LocalAdServer =
    LocalAdServer(units.associateWith { LocalAdUnit("TestBidder", 1.5) }).start().also {
        DaroSdk.initialize(RuntimeEnvironment.getApplication(), "app-key", it.baseUrl)
    }

/** Runs the main looper until [done] holds, then once more; IO work runs on real threads meanwhile. */
internal fun idleUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun LocalAdServer.paths(prefix: String) = calls.map { it.path }.filter { it.startsWith(prefix) }

/** The bid the SDK selects from the server's answer to [input]. */
internal fun selectBid(input: (DaroRtbAdRequestFactory) -> DaroAdRequestInput): DaroRtbSelectedBid {
    val factory = DaroRtbAdRequestFactory(DaroSdk.appKey)
    return runBlocking {
        DaroSdk.defaultRepository.requestSelectedBid(RuntimeEnvironment.getApplication(), factory, input(factory), { error("$it") }) { it }
    }
}
