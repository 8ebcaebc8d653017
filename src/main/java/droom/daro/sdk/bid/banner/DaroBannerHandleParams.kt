package droom.daro.sdk.bid.banner

import android.content.Context
import com.cynetia.rtbcore.view.DaroCreativeLifecycleCallback
import com.cynetia.rtbcore.view.DaroLifecycleEvent
import droom.daro.ad.banner.DaroBannerType
import droom.daro.ad.core.DaroAdListener
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.repository.DaroRemoteRepository
import droom.daro.sdk.bid.fireClickTrackers
import droom.daro.sdk.bid.fireImpressionTrackers

/**
 * Effects of the banner lifecycle events its handle accepts: an impression fires the bid's
 * trackers and reaches the listener, a click fires the bid's click trackers and reaches the listener.
 */
internal class DaroBannerHandleParams(
    appContext: Context,
    private val repository: DaroRemoteRepository,
    adType: DaroBannerType,
    private val selectedBid: DaroRtbSelectedBid,
    private val adListener: DaroAdListener?,
) : DaroCreativeLifecycleCallback {
    override fun onLifecycleEvent(event: DaroLifecycleEvent) {
        when (event) {
            DaroLifecycleEvent.IMPRESSION -> {
                repository.fireImpressionTrackers(selectedBid)
                adListener?.onAdImpression()
            }
            DaroLifecycleEvent.CLICK -> {
                repository.fireClickTrackers(selectedBid)
                adListener?.onAdClick()
            }
            else -> Unit
        }
    }
}
