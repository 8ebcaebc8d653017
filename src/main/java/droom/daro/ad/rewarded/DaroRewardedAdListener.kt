package droom.daro.ad.rewarded

import droom.daro.ad.core.DaroAdListener

/**
 * Adds the video and reward callbacks of a rewarded ad, again with empty defaults.
 */
interface DaroRewardedAdListener : DaroAdListener {
    fun onAdVideoStarted() {}

    fun onAdVideoCompleted() {}

    fun onUserEarnedReward(reward: DaroRewardItem) {}
}
