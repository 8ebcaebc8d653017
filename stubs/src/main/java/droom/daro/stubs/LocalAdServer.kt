/*
 * Stand-in for the ad server the SDK talks to (bid requests, ad events, video progress, tracking
 * URLs and creative media): a small HTTP server on loopback that answers each bid request from what
 * the request holds and records every call it receives.
 */
package droom.daro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * An ad unit the server fills: each bid request for its tag id gets one bid from [bidderName].
 * [deeplinkExt] is sent as the bid's "ext" string, e.g. {"deeplink":"…","fallback":"…"}.
 */
data class LocalAdUnit(
    val bidderName: String,
    val price: Double,
    val currency: String = "USD",
    val deeplinkExt: String? = null,
)

/**
 * One request as received; [query] is the raw query string, null when there is none.
 */
data class RecordedCall(
    val method: String,
    val path: String,
    val query: String?,
    val body: String,
)

/**
 * Serves POST /bid (200 with a bid, 204 for a tag id it does not know), POST /events,
 * POST /video-progress, GET /track/… and GET /media/…; anything else is 404.
 */
class LocalAdServer(private val adUnits: Map<String, LocalAdUnit>) {
    private val recorded = CopyOnWriteArrayList<RecordedCall>()
    private var server: HttpServer? = null

    /** Every call received so far, oldest first. */
    val calls: List<RecordedCall> get() = recorded

    /** http://127.0.0.1:<port> of the running server. */
    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}"

    /** Binds to 127.0.0.1; port 0 picks a free port. */
    fun start(port: Int = 0): LocalAdServer {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/", ::handle)
        httpServer.start()
        server = httpServer
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private class Reply(val status: Int, val contentType: String = "text/plain", val body: ByteArray = ByteArray(0))

    private fun handle(exchange: HttpExchange) {
        try {
            val body = exchange.requestBody.readBytes().decodeToString()
            val method = exchange.requestMethod
            val path = exchange.requestURI.path
            recorded += RecordedCall(method, path, exchange.requestURI.rawQuery, body)
            val reply = when {
                method == "POST" && path == "/bid" ->
                    try {
                        bid(body)
                    } catch (e: IllegalArgumentException) {
                        Reply(400, body = "${e.message}".encodeToByteArray())
                    }
                method == "POST" && (path == "/events" || path == "/video-progress") -> Reply(200)
                method == "GET" && path.startsWith("/track/") -> Reply(200)
                // A few bytes stand for the creative's media file.
                method == "GET" && path.startsWith("/media/") ->
                    Reply(200, "video/mp4", path.encodeToByteArray())
                else -> Reply(404)
            }
            exchange.responseHeaders.add("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        } finally {
            exchange.close()
        }
    }

    /** Throws IllegalArgumentException when the body is not the expected JSON. */
    private fun bid(body: String): Reply {
        val request = Json.parseToJsonElement(body).jsonObject
        val imp = request["imp"]?.jsonArray?.firstOrNull()?.jsonObject ?: return Reply(204)
        val tagId = imp.string("tagid") ?: return Reply(204)
        val unit = adUnits[tagId] ?: return Reply(204)
        val impId = imp.string("id").orEmpty()
        val banner = imp["banner"]?.jsonObject
        val video = imp["video"]?.jsonObject
        val native = imp["native"]?.jsonObject
        val width = (banner ?: video)?.int("w")
        val height = (banner ?: video)?.int("h")
        val impQuery = "imp=" + URLEncoder.encode(impId, Charsets.UTF_8)
        val (markup, mtype) = when {
            native != null -> nativeMarkup(native, tagId, unit, impQuery) to 4
            video != null && banner == null -> vast(tagId, unit, impQuery, width, height) to 2
            else -> html(tagId, unit, width, height) to 1
        }
        val response = buildJsonObject {
            put("id", request.string("id"))
            putJsonArray("bids") {
                addJsonObject {
                    put("impressionId", impId)
                    put("id", UUID.randomUUID().toString())
                    put("bidAdId", "crid-$tagId-$mtype")
                    put("bidPrice", unit.price)
                    put("bidCurrency", unit.currency)
                    put("bidderName", unit.bidderName)
                    put("width", width)
                    put("height", height)
                    put("adMarkup", markup)
                    put("clickTrackingUrl", "$baseUrl/track/click?$impQuery")
                    put("burl", "$baseUrl/track/billing?$impQuery")
                    unit.deeplinkExt?.let { put("ext", it) }
                    put("mtype", mtype)
                }
            }
        }
        return Reply(200, "application/json", response.toString().encodeToByteArray())
    }

    private fun html(tagId: String, unit: LocalAdUnit, width: Int?, height: Int?): String =
        "<html><body style=\"margin:0\"><div style=\"width:${width}px;height:${height}px;" +
            "background:#37474F;color:#fff;display:flex;align-items:center;justify-content:center\">" +
            "${escape(unit.bidderName)} ad ${width}x$height (${escape(tagId)})</div></body></html>"

    private fun vast(tagId: String, unit: LocalAdUnit, impQuery: String, width: Int?, height: Int?): String =
        """<?xml version="1.0" encoding="UTF-8"?><VAST version="3.0"><Ad id="${escape(tagId)}"><InLine>""" +
            "<AdSystem>${escape(unit.bidderName)}</AdSystem><AdTitle>${escape(tagId)}</AdTitle>" +
            "<Impression><![CDATA[$baseUrl/track/vast-impression?$impQuery]]></Impression>" +
            "<Creatives><Creative><Linear><Duration>00:00:15</Duration><MediaFiles>" +
            """<MediaFile delivery="progressive" type="video/mp4" width="${width ?: 0}" height="${height ?: 0}">""" +
            "<![CDATA[$baseUrl/media/${URLEncoder.encode(tagId, Charsets.UTF_8)}.mp4]]></MediaFile>" +
            "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"

    /** Answers each requested asset id: title text, an image on this server, data values, a VAST tag. */
    private fun nativeMarkup(native: JsonObject, tagId: String, unit: LocalAdUnit, impQuery: String): String {
        val request = Json.parseToJsonElement(native.string("request").orEmpty()).jsonObject
        return buildJsonObject {
            put("ver", request.string("ver") ?: native.string("ver"))
            putJsonArray("assets") {
                request["assets"]?.jsonArray.orEmpty().map { it.jsonObject }.forEach { asset ->
                    val id = asset.int("id")
                    addJsonObject {
                        put("id", id)
                        when {
                            "title" in asset -> putJsonObject("title") { put("text", "${unit.bidderName} ad") }
                            "img" in asset -> putJsonObject("img") {
                                val img = asset.getValue("img").jsonObject
                                put("url", "$baseUrl/media/${URLEncoder.encode(tagId, Charsets.UTF_8)}-$id.png")
                                putSize(img.int("w") ?: img.int("wmin"), img.int("h") ?: img.int("hmin"))
                            }
                            "data" in asset -> putJsonObject("data") {
                                put("value", dataValue(asset.getValue("data").jsonObject.int("type"), tagId, unit))
                            }
                            "video" in asset -> putJsonObject("video") {
                                put("vasttag", vast(tagId, unit, impQuery, null, null))
                            }
                        }
                    }
                }
            }
            putJsonObject("link") { put("url", "$baseUrl/track/click?$impQuery") }
        }.toString()
    }

    private fun JsonObjectBuilder.putSize(width: Int?, height: Int?) {
        width?.let { put("w", it) }
        height?.let { put("h", it) }
    }

    /** Native data asset types: 1 sponsored, 12 call to action; others get a description. */
    private fun dataValue(type: Int?, tagId: String, unit: LocalAdUnit): String = when (type) {
        1 -> unit.bidderName
        12 -> "Open"
        else -> "Ad for $tagId"
    }

    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    private fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull

    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        /**
         * Runs the server until the process ends.
         * Args: `<port> <tagId>,<bidderName>,<price>[,<currency>[,<ext JSON>]] …`, e.g.
         * `8080 banner-1,DaroDirect,1.5 rewarded-1,TaurusX,3.0,USD,{"deeplink":"…","fallback":"…"}`
         * (the ext JSON is the rest of the argument, commas included).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val units = args.drop(1).associate { arg ->
                val parts = arg.split(",", limit = 5)
                parts[0] to LocalAdUnit(parts[1], parts[2].toDouble(), parts.getOrElse(3) { "USD" }, parts.getOrNull(4))
            }
            val server = LocalAdServer(units).start(args.firstOrNull()?.toInt() ?: 0)
            println("LocalAdServer listening on ${server.baseUrl} for ${units.keys}")
            Thread.currentThread().join()
        }
    }
}
