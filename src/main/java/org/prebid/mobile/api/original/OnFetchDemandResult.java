/*
 * Callback receiving non-null bid info plus an optional targeting string and an optional
 * experimental bid response for one demand fetch.
 */
package org.prebid.mobile.api.original;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.prebid.mobile.api.data.BidInfo;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public interface OnFetchDemandResult {
    void onComplete(@NonNull BidInfo bidInfo,
                    @Nullable String openWrapTargeting,
                    @Nullable BidResponse experimentalBidResponse);
}
