/*
 * Main-thread callback delivering a result code with targeting key-value pairs, a separate
 * targeting string and an experimental adapter bid response.
 */
package org.prebid.mobile;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import java.util.Map;

import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public interface OnCompleteListener2 {
    /**
     * Every payload argument may be null, so implementations must check each one before use.
     */
    @MainThread
    void onComplete(ResultCode resultCode,
                    @Nullable Map<String, String> targetingInfo,
                    @Nullable String openWrapTargeting,
                    @Nullable BidResponse experimentalAdapterBidResponse);
}
