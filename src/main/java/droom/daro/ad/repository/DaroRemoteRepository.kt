/*
 * Sends bid requests and event posts to the ad server over HttpURLConnection. It turns bid replies
 * into a DaroBidFetchResult. Every call goes through the private send, which opens one connection,
 * writes an optional JSON body, reads the status and body, and disconnects. requestBid sorts the
 * status and decodes the body, while the event senders go through sendQuietly, which only logs
 * what goes wrong. The only shared state is the fixed serverUrl and the Json configuration, so
 * calls do not depend on each other or on call order.
 */
package droom.daro.ad.repository

import droom.daro.ad.core.model.DaroAdError
import droom.daro.ad.core.tracking.DaroAdEvent
import droom.daro.ad.core.tracking.DaroAdEventContext
import droom.daro.ad.debug.DaroLogger
import droom.daro.ad.network.DaroRtbSelectedBid
import droom.daro.ad.network.model.DaroAdResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.prebid.mobile.PrebidLogger

/**
 * Outcome of one bid request.
 */
sealed class DaroBidFetchResult {
    /**
     * rawBody is the exact text that was decoded, kept next to the parsed response.
     */
    data class Success(val response: DaroAdResponse, val rawBody: String) : DaroBidFetchResult()

    object NoFill : DaroBidFetchResult()

    data class Failure(val error: DaroAdError) : DaroBidFetchResult()
}

/**
 * HTTP to the ad server at serverUrl: bid requests, ad events, video progress and tracking URLs,
 * all on Dispatchers.IO. Only the bid request reports failures; the others log and drop them.
 */
class DaroRemoteRepository(private val serverUrl: String) {
    /**
     * Unknown keys in the server's reply are skipped rather than failing the decode, and absent
     * fields take the defaults declared in DaroAdResponse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A 204 or a response without bids is NoFill; a non-2xx status or an I/O failure is
     * NETWORK_ERROR, and a body that does not parse is INVALID_RESPONSE.
     */
    suspend fun requestBid(body: ByteArray): DaroBidFetchResult =
        withContext(Dispatchers.IO) {
            val url = "$serverUrl/bid"
            // The request is logged before it is sent, so a request that fails still leaves a
            // record of its body.
            PrebidLogger.logBidRequest(url, body.decodeToString())
            val (status, responseBody) =
                try {
                    send(url, "POST", body)
                } catch (e: IOException) {
                    DaroLogger.error(TAG, "bid request failed url=$url", e)
                    return@withContext DaroBidFetchResult.Failure(DaroAdError.NETWORK_ERROR)
                }
            PrebidLogger.logBidResponse(status, responseBody)
            // 204 lies inside 200..299, so it must be tested first or an empty body would go on to
            // decoding. For example, 204 gives NoFill, 302 or 500 gives NETWORK_ERROR, and 200
            // goes on to decoding.
            when {
                status == HttpURLConnection.HTTP_NO_CONTENT -> DaroBidFetchResult.NoFill
                status !in 200..299 -> DaroBidFetchResult.Failure(DaroAdError.NETWORK_ERROR)
                else -> {
                    val response =
                        try {
                            json.decodeFromString(DaroAdResponse.serializer(), responseBody)
                        } catch (e: IllegalArgumentException) {
                            // Also a SerializationException, which extends it.
                            DaroLogger.error(TAG, "unparsable bid response", e)
                            return@withContext DaroBidFetchResult.Failure(DaroAdError.INVALID_RESPONSE)
                        }
                    // A 200 can still be NoFill: a body of {} decodes with bids = emptyList().
                    if (response.bids.isEmpty()) DaroBidFetchResult.NoFill else DaroBidFetchResult.Success(response, responseBody)
                }
            }
        }

    /**
     * The event's name and properties and the context's unit, impression and format go into one
     * JSON object; the outcome is only logged.
     */
    internal suspend fun postAdEvent(event: DaroAdEvent, context: DaroAdEventContext) {
        val body =
            buildJsonObject {
                put("eventName", event.eventName)
                put("eventProperties", event.eventProperties)
                put("adUnitId", context.adUnitId)
                put("impressionId", context.impressionId)
                put("format", context.format)
            }
        sendQuietly("$serverUrl/events", "POST", body.toString().encodeToByteArray())
    }

    /**
     * The impression and bid ids come from the candidate and adUnitId from the lifecycle context.
     * The timestamp is taken as a parameter, so the caller decides which moment is reported.
     */
    suspend fun postVideoProgressEvent(
        selectedBid: DaroRtbSelectedBid,
        progressStatus: String,
        clientEventTimestamp: Long,
    ) {
        val body =
            buildJsonObject {
                put("impressionId", selectedBid.candidate.impressionId)
                put("bidId", selectedBid.candidate.bidId)
                put("adUnitId", selectedBid.lifecycleContext.adUnitId)
                put("progressStatus", progressStatus)
                put("clientEventTimestamp", clientEventTimestamp)
            }
        sendQuietly("$serverUrl/video-progress", "POST", body.toString().encodeToByteArray())
    }

    /**
     * The URL is used as given, not joined to serverUrl, and is fetched with GET and no body.
     */
    suspend fun fireTrackingUrl(url: String) {
        sendQuietly(url, "GET", null)
    }

    /**
     * Non-2xx statuses and exceptions are logged and never rethrown, so the caller cannot tell
     * whether the request succeeded.
     */
    private suspend fun sendQuietly(url: String, method: String, body: ByteArray?) {
        withContext(Dispatchers.IO) {
            try {
                val (status, _) = send(url, method, body)
                if (status !in 200..299) DaroLogger.error(TAG, "$method $url answered $status")
            } catch (e: Exception) {
                DaroLogger.error(TAG, "$method $url failed", e)
            }
        }
    }

    /**
     * Returns the status and the body (the error body for 4xx/5xx, "" when there is none).
     */
    private fun send(url: String, method: String, body: ByteArray?): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Each limit is 10 seconds: connecting can wait up to 10 s, and each read can wait up
            // to 10 s for data.
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Writing the body opens the connection and sends the request, and use closes the
                // output stream afterwards.
                connection.outputStream.use { it.write(body) }
            }
            val status = connection.responseCode
            // For a status of 400 or more, inputStream would throw, so errorStream is read
            // instead. errorStream can be null, which becomes "".
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            return status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            connection.disconnect()
        }
    }

    private companion object {
        const val TAG = "DaroRemoteRepository"
        const val TIMEOUT_MS = 10_000
    }
}
