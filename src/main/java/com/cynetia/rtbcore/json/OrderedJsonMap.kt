package com.cynetia.rtbcore.json

/**
 * JSON fields in insertion order. A repeated key keeps its first position and takes its last value.
 */
class OrderedJsonMap(entries: List<Pair<String, JsonValue>> = emptyList()) {
    private val values = entries.toMap()

    operator fun get(key: String): JsonValue? = values[key]

    fun isNotEmpty(): Boolean = values.isNotEmpty()

    fun toJsonObject(): JsonValue.JsonObject = JsonValue.JsonObject(values.toList())
}
