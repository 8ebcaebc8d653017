package org.prebid.mobile.api.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.prebid.mobile.ResultCode;

/**
 * The result of a demand fetch: its code and the targeting keywords of the winning bid, if any.
 */
public class BidInfo {
    @NonNull
    private final ResultCode resultCode;
    @Nullable
    private final Map<String, String> targetingKeywords;

    public BidInfo(@NonNull ResultCode resultCode, @Nullable Map<String, String> targetingKeywords) {
        this.resultCode = resultCode;
        this.targetingKeywords = targetingKeywords;
    }

    @NonNull
    public ResultCode getResultCode() {
        return resultCode;
    }

    @Nullable
    public Map<String, String> getTargetingKeywords() {
        return targetingKeywords;
    }
}
