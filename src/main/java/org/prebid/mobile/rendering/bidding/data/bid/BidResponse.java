package org.prebid.mobile.rendering.bidding.data.bid;

/**
 * A bid response as received, handed to the completion and bid requester listeners.
 */
public class BidResponse {
}
