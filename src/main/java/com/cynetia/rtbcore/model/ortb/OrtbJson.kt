package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

/**
 * Builds a JSON object from ORTB fields in the given order, leaving out the null ones.
 */
internal fun ortbObject(vararg fields: Pair<String, Any?>): JsonValue.JsonObject =
    JsonValue.JsonObject(fields.mapNotNull { (key, value) -> value?.let { key to ortbValue(it) } })

private fun ortbValue(value: Any): JsonValue = when (value) {
    is JsonValue -> value
    is String -> JsonValue.JsonString(value)
    is Int -> JsonValue.JsonInt(value.toLong())
    is Double -> JsonValue.JsonDouble(value)
    is List<*> -> JsonValue.JsonArray(value.filterNotNull().map(::ortbValue))
    else -> throw IllegalArgumentException("No ORTB JSON form for ${value::class}")
}
