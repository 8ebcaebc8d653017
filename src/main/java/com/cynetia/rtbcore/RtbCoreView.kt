/*
 * Factory functions for the response side. Three return new adapter, selector and context-factory
 * instances. makeDaroAdInfo turns the chosen bid candidate into DaroAdInfo. Four handle factories
 * wrap a lifecycle context, an id string, a lifecycle callback and a time function into a
 * format-specific lifecycle handle, returned under that format's handle interface. The time source
 * is passed in as a function, so the caller decides which clock the handles read.
 */
package com.cynetia.rtbcore

import com.cynetia.rtbcore.view.DaroAdInfo
import com.cynetia.rtbcore.view.DaroBannerAdHandle
import com.cynetia.rtbcore.view.DaroBannerLifecycleHandle
import com.cynetia.rtbcore.view.DaroBidCandidateSelector
import com.cynetia.rtbcore.view.DaroCreativeLifecycleCallback
import com.cynetia.rtbcore.view.DaroCreativeLifecycleContext
import com.cynetia.rtbcore.view.DaroCreativeLifecycleContextFactory
import com.cynetia.rtbcore.view.DaroInterstitialAdHandle
import com.cynetia.rtbcore.view.DaroInterstitialLifecycleHandle
import com.cynetia.rtbcore.view.DaroNativeAdHandle
import com.cynetia.rtbcore.view.DaroNativeLifecycleHandle
import com.cynetia.rtbcore.view.DaroResponseAdapter
import com.cynetia.rtbcore.view.DaroRewardedAdHandle
import com.cynetia.rtbcore.view.DaroRewardedLifecycleHandle
import com.cynetia.rtbcore.view.DaroSelectedBidCandidate

/**
 * Each call returns a new instance; nothing is cached here.
 */
fun makeDaroResponseAdapter(): DaroResponseAdapter = DaroResponseAdapter()

fun makeDaroBidCandidateSelector(): DaroBidCandidateSelector = DaroBidCandidateSelector()

fun makeDaroCreativeLifecycleContextFactory(): DaroCreativeLifecycleContextFactory =
    DaroCreativeLifecycleContextFactory()

/**
 * The creative id is the bid's ad id; a bid without one falls back to its bid id, and then to
 * its impression id, which every candidate has.
 */
fun makeDaroAdInfo(selected: DaroSelectedBidCandidate): DaroAdInfo {
    val candidate = selected.candidate
    // Example: bidAdId null, bidId "b7" gives creativeId "b7". With both null it is the impression
    // id. Only creativeId falls back; bidId is copied as is.
    return DaroAdInfo(
        creativeId = candidate.bidAdId ?: candidate.bidId ?: candidate.impressionId,
        impressionId = candidate.impressionId,
        currency = candidate.currency,
        bidId = candidate.bidId,
        price = candidate.price,
        networkName = candidate.networkName,
    )
}

/**
 * The four handle factories name their parameters differently but all forward them in the same
 * order: context, id, callback, time function.
 */
fun makeDaroBannerAdHandle(
    context: DaroCreativeLifecycleContext,
    occurrenceId: String,
    params: DaroCreativeLifecycleCallback,
    nowMs: () -> Long,
): DaroBannerAdHandle = DaroBannerLifecycleHandle(context, occurrenceId, params, nowMs)

/**
 * Same forwarding as the banner factory, building an interstitial lifecycle handle.
 */
fun makeDaroInterstitialAdHandle(
    context: DaroCreativeLifecycleContext,
    handleId: String,
    adLoader: DaroCreativeLifecycleCallback,
    clock: () -> Long,
): DaroInterstitialAdHandle = DaroInterstitialLifecycleHandle(context, handleId, adLoader, clock)

/**
 * Same forwarding, building a rewarded lifecycle handle.
 */
fun makeDaroRewardedAdHandle(
    context: DaroCreativeLifecycleContext,
    handleId: String,
    adLoader: DaroCreativeLifecycleCallback,
    clock: () -> Long,
): DaroRewardedAdHandle = DaroRewardedLifecycleHandle(context, handleId, adLoader, clock)

/**
 * Same forwarding, building a native lifecycle handle.
 */
fun makeDaroNativeAdHandle(
    lifecycleContext: DaroCreativeLifecycleContext,
    lifecycleSessionId: String,
    callback: DaroCreativeLifecycleCallback,
    timestampProvider: () -> Long,
): DaroNativeAdHandle = DaroNativeLifecycleHandle(lifecycleContext, lifecycleSessionId, callback, timestampProvider)
