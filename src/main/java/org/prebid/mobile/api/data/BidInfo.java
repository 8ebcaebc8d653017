package org.prebid.mobile.api.data;

/**
 * The result of a demand fetch, handed to {@link org.prebid.mobile.api.original.OnFetchDemandResult}.
 */
public class BidInfo {
}
