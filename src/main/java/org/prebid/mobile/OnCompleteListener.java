/*
 * Main-thread callback delivering a result code, the winning bid price and the winning bid
 * response.
 */
package org.prebid.mobile;

import androidx.annotation.MainThread;

import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public interface OnCompleteListener {
    @MainThread
    void onComplete(ResultCode code,
                    String winningBidPrice,
                    BidResponse winningBidResponse);
}
