/*
 * Checks that a PrebidLogger bid-log delegate sees the URL and body of each bid request and the
 * status and body of each response, and stops seeing them once cleared. The response id must equal
 * the request id because the local server echoes it.
 */
package org.prebid.mobile

import droom.daro.ad.selectBid
import droom.daro.ad.startSdk
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrebidLoggerTest {
    @Test
    fun delegateSeesEachBidRequestAndResponseUntilCleared() {
        val server = startSdk("banner-1")
        val logged = mutableListOf<String>()
        PrebidLogger.setDelegate(object : PrebidLogger.BidLogDelegate {
            override fun onBidRequest(url: String, body: String) { logged += listOf(url, body) }
            override fun onBidResponse(statusCode: Int, body: String) { logged += listOf("$statusCode", body) }
        })
        try {
            selectBid { it.bannerInput("banner-1", 320, 50) }
            // Destructuring needs at least four entries: request URL, request body, status and
            // response body.
            val (url, request, status, response) = logged
            assertEquals(listOf("${server.baseUrl}/bid", server.calls.single().body, "200"), listOf(url, request, status))
            assertEquals(Json.parseToJsonElement(request).jsonObject["id"], Json.parseToJsonElement(response).jsonObject["id"])
            PrebidLogger.setDelegate(null)
            selectBid { it.bannerInput("banner-1", 320, 50) }
            // After clearing, the second bid still reaches the server, giving 2 calls, but adds
            // nothing to the log.
            assertEquals(4, logged.size)
            assertEquals(2, server.calls.size)
        } finally {
            // The delegate is static state, so it is cleared in finally to keep it from reaching
            // other tests.
            PrebidLogger.setDelegate(null)
            server.stop()
        }
    }
}
