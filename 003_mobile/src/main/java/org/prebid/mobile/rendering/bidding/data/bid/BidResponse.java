package org.prebid.mobile.rendering.bidding.data.bid;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bid response as received: the raw JSON and the response id read from it.
 */
public class BidResponse {
    private final String responseJson;
    @Nullable
    private final String id;

    /**
     * Throws when the body is not a JSON object; a missing "id" leaves the id null.
     */
    public BidResponse(String responseJson) throws JSONException {
        this.responseJson = responseJson;
        this.id = new JSONObject(responseJson).optString("id", null);
    }

    public String getResponseJson() {
        return responseJson;
    }

    @Nullable
    public String getId() {
        return id;
    }
}
