package droom.daro.ad.rewarded

/**
 * The reward a user earned by watching a rewarded ad.
 */
data class DaroRewardItem(
    val amount: Int = 1,
    val type: String = "reward",
)
