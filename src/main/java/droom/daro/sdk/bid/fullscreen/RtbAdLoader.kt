package droom.daro.sdk.bid.fullscreen

import android.content.Context
import com.cynetia.rtbcore.view.DaroCreativeLifecycleCallback
import com.cynetia.rtbcore.view.DaroLifecycleEvent
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.sdk.bid.fireClickTrackers
import droom.daro.sdk.bid.fireImpressionTrackers

/**
 * Effects of the fullscreen lifecycle events its handle accepts: an impression fires the bid's
 * impression trackers and a click its click trackers. The fullscreen controller calls the
 * listener itself.
 */
internal class RtbAdLoader(
    context: Context,
    private val repository: DaroRemoteRepository,
    private val selectedBid: DaroRtbSelectedBid,
    rewarded: Boolean,
) : DaroCreativeLifecycleCallback {
    override fun onLifecycleEvent(event: DaroLifecycleEvent) {
        when (event) {
            DaroLifecycleEvent.IMPRESSION -> repository.fireImpressionTrackers(selectedBid)
            DaroLifecycleEvent.CLICK -> repository.fireClickTrackers(selectedBid)
            else -> Unit
        }
    }
}
