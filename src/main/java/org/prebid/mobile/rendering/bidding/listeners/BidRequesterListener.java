/*
 * Receives a bid fetch outcome: the bid response on success, or an exception plus response on
 * error.
 */
package org.prebid.mobile.rendering.bidding.listeners;

import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public interface BidRequesterListener {
    void onFetchCompleted(BidResponse bidResponse);
    void onError(AdException exception, BidResponse bidResponse);
}
