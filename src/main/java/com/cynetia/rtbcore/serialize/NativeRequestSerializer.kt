package com.cynetia.rtbcore.serialize

import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.request.DaroNativeRequestSpec

/**
 * Writes the native request JSON sent as the imp's native "request" string.
 */
object NativeRequestSerializer {
    /** Null when the spec has no assets, or an asset id is not positive or repeats. */
    fun buildJson(spec: DaroNativeRequestSpec): JsonValue? {
        val ids = spec.assets.map { it.id }
        if (ids.isEmpty() || ids.any { it <= 0 } || ids.toSet().size != ids.size) return null
        return JsonValue.JsonObject(
            listOf(
                "ver" to JsonValue.JsonString(spec.version),
                "layout" to JsonValue.JsonInt(spec.layout.toLong()),
                "adunit" to JsonValue.JsonInt(spec.adUnit.toLong()),
                "assets" to JsonValue.JsonArray(
                    spec.assets.map { asset ->
                        JsonValue.JsonObject(
                            listOf(
                                "id" to JsonValue.JsonInt(asset.id.toLong()),
                                "required" to JsonValue.JsonInt(if (asset.required) 1L else 0L),
                                asset.kind.name.lowercase() to JsonValue.JsonObject(asset.fields.toList()),
                            )
                        )
                    }
                ),
            )
        )
    }

    fun serialize(spec: DaroNativeRequestSpec): String? = buildJson(spec)?.encode()
}
