/*
 * Static hook that forwards each bid request's URL and body, and each response's status code and
 * body, to one optional shared delegate; while no delegate is set, logging calls do nothing.
 */
package org.prebid.mobile;

import androidx.annotation.Nullable;

public class PrebidLogger {
    @Nullable
    private static BidLogDelegate delegate;

    public static void setDelegate(@Nullable BidLogDelegate delegate) {
        PrebidLogger.delegate = delegate;
    }

    public static void logBidRequest(String url, String body) {
        // Read once so a concurrent setDelegate(null) can't cause a null dereference
        BidLogDelegate current = delegate;
        if (current != null) {
            current.onBidRequest(url, body);
        }
    }

    public static void logBidResponse(int statusCode, String body) {
        // Reads the field once, like logBidRequest, so a delegate cleared during the call is not
        // dereferenced as null.
        BidLogDelegate current = delegate;
        if (current != null) {
            current.onBidResponse(statusCode, body);
        }
    }

    public interface BidLogDelegate {
        void onBidRequest(String url, String body);
        void onBidResponse(int statusCode, String body);
    }
}
