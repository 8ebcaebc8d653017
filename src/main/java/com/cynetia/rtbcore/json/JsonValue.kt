/*
 * Encodes JSON depth first into a single StringBuilder. encode creates the builder, appendTo
 * dispatches on the sealed subtype and recurses into array items and object values, and
 * appendQuoted escapes both string values and object keys. Numbers are written with Kotlin's own
 * toString, and no whitespace is added.
 */
package com.cynetia.rtbcore.json

/**
 * A JSON value as the request side builds it. Object entries keep their order when encoded.
 */
sealed class JsonValue {
    data class JsonString(val value: String) : JsonValue()

    /**
     * Holds a Long, so Int fields from the ORTB models widen without loss.
     */
    data class JsonInt(val value: Long) : JsonValue()

    /**
     * Written with Double.toString, so 2.5 becomes 2.5 and a whole 3.0 stays 3.0.
     */
    data class JsonDouble(val value: Double) : JsonValue()

    data class JsonArray(val items: List<JsonValue>) : JsonValue()

    /**
     * A list of pairs, so duplicate keys are written as given, in list order.
     */
    data class JsonObject(val entries: List<Pair<String, JsonValue>>) : JsonValue()

    /** Encodes this value as compact JSON text. */
    fun encode(): String = StringBuilder().also { appendTo(it) }.toString()

    private fun appendTo(out: StringBuilder) {
        when (this) {
            is JsonString -> out.appendQuoted(value)
            is JsonInt -> out.append(value)
            is JsonDouble -> out.append(value)
            is JsonArray -> {
                out.append('[')
                // A comma goes before every item but the first, so an empty list encodes as [] and
                // one item needs no separator.
                items.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    item.appendTo(out)
                }
                out.append(']')
            }
            is JsonObject -> {
                out.append('{')
                entries.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    out.appendQuoted(key).append(':')
                    item.appendTo(out)
                }
                out.append('}')
            }
        }
    }

    private fun StringBuilder.appendQuoted(text: String): StringBuilder {
        append('"')
        for (char in text) {
            when {
                char == '"' -> append("\\\"")
                char == '\\' -> append("\\\\")
                char == '\n' -> append("\\n")
                char == '\r' -> append("\\r")
                char == '\t' -> append("\\t")
                // Other control characters have no short escape in JSON.
                char < ' ' -> append("\\u").append(char.code.toString(16).padStart(4, '0'))
                else -> append(char)
            }
        }
        // Returns the builder so the object branch can chain append(':') after the key.
        return append('"')
    }
}
