package com.cynetia.rtbcore.serialize

import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.json.OrderedJsonMap
import com.cynetia.rtbcore.model.ortb.OrtbRequest

/**
 * Fields the ad server reads outside the ORTB model, laid over the request's top level.
 */
data class DaroTransportOverlay(
    val appKey: String,
    val appBundleLongVersion: String,
    val sdkName: String,
    val sdkVersion: String,
    val gaid: String?,
    val vid: String?,
    val imp: List<DaroTransportImpOverlay>,
)

/** Fields laid over the impression at the same index; [tagId] is sent as "tagid". */
data class DaroTransportImpOverlay(val tagId: String)

/**
 * Writes the ORTB request JSON with the overlay's fields over it, as UTF-8 bytes.
 */
object DaroTransportOverlaySerializer {
    fun serialize(request: OrtbRequest, overlay: DaroTransportOverlay): ByteArray {
        val imps = request.imp.mapIndexed { index, imp ->
            val impOverlay = overlay.imp.getOrNull(index)
            if (impOverlay == null) {
                imp.toJson()
            } else {
                imp.toJson().laidOver(listOf("tagid" to JsonValue.JsonString(impOverlay.tagId)))
            }
        }
        val fields = listOfNotNull(
            "appKey" to JsonValue.JsonString(overlay.appKey),
            "appBundleLongVersion" to JsonValue.JsonString(overlay.appBundleLongVersion),
            "sdkName" to JsonValue.JsonString(overlay.sdkName),
            "sdkVersion" to JsonValue.JsonString(overlay.sdkVersion),
            overlay.gaid?.let { "gaid" to JsonValue.JsonString(it) },
            overlay.vid?.let { "vid" to JsonValue.JsonString(it) },
            "imp" to JsonValue.JsonArray(imps),
        )
        return request.toJson().laidOver(fields).encode().toByteArray(Charsets.UTF_8)
    }

    /** A field already present keeps its place and takes the new value; others go last. */
    private fun JsonValue.JsonObject.laidOver(fields: List<Pair<String, JsonValue>>): JsonValue.JsonObject =
        OrderedJsonMap(entries + fields).toJsonObject()
}
