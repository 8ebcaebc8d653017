package droom.daro.ad.network

import com.cynetia.rtbcore.view.DaroBidCandidate
import com.cynetia.rtbcore.view.DaroCreativeLifecycleContext
import droom.daro.ad.network.model.DaroAdResponse
import droom.daro.ad.repository.model.AdInfo

/**
 * The winning bid as received, its checked candidate, the lifecycle context of its creative and
 * its ad info.
 */
data class DaroRtbSelectedBid(
    val bid: DaroAdResponse.Bid,
    val candidate: DaroBidCandidate,
    val lifecycleContext: DaroCreativeLifecycleContext,
    val adInfo: AdInfo,
)
