package org.prebid.mobile;

/**
 * Outcome of a demand fetch, handed to {@link OnCompleteListener} and {@link OnCompleteListener2}.
 */
public enum ResultCode {
    SUCCESS,
    NO_BIDS,
    TIMEOUT,
    NETWORK_ERROR,
    PREBID_SERVER_ERROR
}
