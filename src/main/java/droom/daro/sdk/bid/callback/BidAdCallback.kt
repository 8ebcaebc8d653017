package droom.daro.sdk.bid.callback

import android.content.Context
import com.cynetia.rtbcore.view.DaroCreativeLifecycleCallback
import com.cynetia.rtbcore.view.DaroLifecycleEvent
import droom.daro.ad.DaroSdk
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.sdk.bid.fireClickTrackers
import droom.daro.sdk.bid.fireImpressionTrackers

/**
 * Effects of the native lifecycle events its handle accepts: an impression fires the bid's
 * trackers through the SDK's repository and reaches the listener, a click fires the bid's click
 * trackers and reaches the listener.
 */
internal class BidAdCallback(
    context: Context,
    private val selectedBid: DaroRtbSelectedBid,
    private val listener: DaroAdListener?,
) : DaroCreativeLifecycleCallback {
    private val repository = DaroSdk.defaultRepository

    override fun onLifecycleEvent(event: DaroLifecycleEvent) {
        when (event) {
            DaroLifecycleEvent.IMPRESSION -> {
                repository.fireImpressionTrackers(selectedBid)
                listener?.onAdImpression()
            }
            DaroLifecycleEvent.CLICK -> {
                repository.fireClickTrackers(selectedBid)
                listener?.onAdClick()
            }
            else -> Unit
        }
    }
}
