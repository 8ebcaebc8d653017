/*
 * Loads one rewarded ad and shows it, logging each lifecycle callback. onCreate takes the ad unit
 * id from the launching intent, builds the loader with the shared listener and starts the load.
 * The fetch-success callback then calls show on that same loader. Every callback is appended to a
 * public list that ExampleRun polls, so the list order is the order the SDK called the listener.
 */
package droom.daro.example

import android.app.Activity
import android.os.Bundle
import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.rewarded.DaroRewardItem
import droom.daro.ad.rewarded.DaroRewardedAdListener
import droom.daro.ad.rewarded.DaroRewardedAdLoader

/**
 * Loads a rewarded ad when created and shows it as soon as it is fetched, printing every listener
 * callback. The SDK must be initialized first (DaroSdk.initialize).
 */
class ExampleActivity : Activity() {
    /** The callbacks heard so far, oldest first. */
    val callbacks = mutableListOf<String>()
    /**
     * Assigned in onCreate before loadAd runs, so the listener can use it by the time the fetch
     * succeeds.
     */
    private lateinit var adLoader: DaroRewardedAdLoader

    private val listener = object : DaroRewardedAdListener {
        override fun onAdFetchSucceeded() {
            record("fetch succeeded")
            // Showing straight from the fetch callback removes any separate show step.
            adLoader.show()
        }

        override fun onAdFetchFailed(error: DaroAdError) = record("fetch failed: $error")

        override fun onAdOpened() = record("opened")

        override fun onAdImpression() = record("impression")

        override fun onAdClick() = record("click")

        override fun onAdVideoStarted() = record("video started")

        override fun onAdVideoCompleted() = record("video completed")

        override fun onUserEarnedReward(reward: DaroRewardItem) = record("reward: ${reward.amount} ${reward.type}")

        override fun onAdClosed() = record("closed")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to DEFAULT_AD_UNIT_ID, which ExampleRun also uses as the
        // server's configured unit.
        val adUnitId = intent.getStringExtra(EXTRA_AD_UNIT_ID) ?: DEFAULT_AD_UNIT_ID
        adLoader = DaroRewardedAdLoader(this, adUnitId, listener)
        adLoader.loadAd()
    }

    private fun record(callback: String) {
        println("callback: $callback")
        // ExampleRun matches these entries by prefix ("reward", "fetch failed") or by exact text
        // ("closed"), so changing a label breaks its waits.
        callbacks += callback
    }

    companion object {
        const val EXTRA_AD_UNIT_ID = "adUnitId"
        const val DEFAULT_AD_UNIT_ID = "rewarded-example"
    }
}
