/*
 * Builds the properties of a render failure event from an exception and a measured latency, then
 * serializes them to JSON. Structured fields are read only when the exception is a
 * DaroRenderException, and any reason or stage outside the fixed sets becomes "unknown". The
 * message first passes through sanitizeMessage, which caps characters, repairs lone surrogates and
 * strips markup, stack lines and full URLs. It then passes through truncateUtf8, which caps its
 * encoded byte length.
 */
package droom.daro.ad.core.tracking

import java.net.URI

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import org.prebid.mobile.daro.DaroRenderException

/**
 * The properties of a render failure event. Codes and stages outside the known sets become
 * "unknown"; the message is sanitized and capped in UTF-8 bytes.
 */
@Serializable
internal data class DaroRenderFailureDiagnostics(
    val errorCode: String,
    val failureStage: String,
    val message: String? = null,
    val latencyMs: Long? = null,
    val httpStatus: Int? = null,
    val mediaMimeType: String? = null,
    val mediaSizeBytes: Long? = null,
    val wrapperDepth: Int? = null,
) {
    fun serialize(): String = json.encodeToString(serializer(), this)

    companion object {
        // A null error, or one that is not a DaroRenderException, still yields a record with both
        // codes "unknown"; message is null only when the error or its message is null.
        fun from(error: Exception?, latencyMs: Long?): DaroRenderFailureDiagnostics {
            val renderError = error as? DaroRenderException
            return DaroRenderFailureDiagnostics(
                errorCode = renderError?.reason?.takeIf { it in errorCodes } ?: "unknown",
                failureStage = renderError?.stage?.takeIf { it in failureStages } ?: "unknown",
                message = error?.message?.let { truncateUtf8(sanitizeMessage(it), MAX_MESSAGE_BYTES) },
                latencyMs = latencyMs,
                httpStatus = renderError?.httpStatus,
                mediaMimeType = renderError?.mediaMimeType,
                mediaSizeBytes = renderError?.mediaSizeBytes,
                wrapperDepth = renderError?.wrapperDepth,
            )
        }
    }
}

internal val errorCodes =
    setOf(
        "network_timeout",
        "http_error",
        "invalid_vast",
        "no_supported_media",
        "media_too_large",
        "invalid_media_response",
        "player_error",
        "preparation_timeout",
        "unknown",
    )

internal val failureStages =
    setOf(
        "vast_wrapper",
        "vast_parse",
        "media_head",
        "media_download",
        "player_prepare",
        "unknown",
    )

/**
 * explicitNulls = false drops null properties from the output, so diagnostics that are absent
 * never appear as keys.
 */
internal val json =
    Json {
        encodeDefaults = true
        explicitNulls = false
    }

/**
 * Matches a scheme, a colon and one or two slashes, then everything up to whitespace, angle
 * brackets or quotes.
 */
private val urlPattern = Regex("""(?i)[a-z][a-z0-9+.-]*:(?://|/)[^\s<>"']+""")

/**
 * Taking the character cap before repairing surrogates turns a pair split by the cap into U+FFFD.
 * Everything from the first '<' is dropped. Lines are kept until the first stack-frame or "Caused
 * by:" line and joined with spaces. URLs are reduced to their host, and leftover control
 * characters become spaces.
 */
internal fun sanitizeMessage(message: String): String =
    message
        .take(MAX_PROVIDER_MESSAGE_CHARS)
        .replaceInvalidSurrogates()
        .substringBefore('<')
        .lineSequence()
        .takeWhile { it.trimStart().startsWith("at ").not() && it.trimStart().startsWith("Caused by:").not() }
        .joinToString(" ")
        .replace(urlPattern) { match ->
            // Keep only the host of a URL; anything unparsable becomes a placeholder.
            try {
                // A URL without a host, such as file:/tmp/x, becomes the placeholder, as does one
                // URI rejects for illegal characters.
                URI(match.value).host ?: "[url]"
            } catch (e: Exception) {
                "[url]"
            }
        }.map { character -> if (character.isISOControl()) ' ' else character }.joinToString("")

/**
 * Keeps well-formed high-low pairs and replaces every unpaired surrogate with U+FFFD, so the later
 * byte counting never sees a lone surrogate.
 */
private fun String.replaceInvalidSurrogates(): String =
    buildString(length) {
        var index = 0
        while (index < this@replaceInvalidSurrogates.length) {
            val character = this@replaceInvalidSurrogates[index++]
            when {
                // A high surrogate at the end, or one followed by anything but a low surrogate,
                // falls to the replacement branch.
                character.isHighSurrogate() && index < this@replaceInvalidSurrogates.length &&
                    this@replaceInvalidSurrogates[index].isLowSurrogate() -> {
                    append(character)
                    append(this@replaceInvalidSurrogates[index++])
                }
                character.isHighSurrogate() || character.isLowSurrogate() -> append('\uFFFD')
                else -> append(character)
            }
        }
    }

/**
 * Returns the longest prefix whose UTF-8 encoding fits in maxBytes without splitting a code point.
 * For example, "aé€" with maxBytes 5 uses 1 + 2 bytes; the 3-byte € would make 6, so "aé" is
 * returned.
 */
internal fun truncateUtf8(value: String, maxBytes: Int): String {
    var usedBytes = 0
    var endIndex = 0
    while (endIndex < value.length) {
        // codePointAt joins a surrogate pair into one code point, which counts as 4 bytes and
        // advances two chars.
        val codePoint = value.codePointAt(endIndex)
        val codePointBytes =
            when {
                codePoint <= 0x7F -> 1
                codePoint <= 0x7FF -> 2
                codePoint <= 0xFFFF -> 3
                else -> 4
            }
        if (usedBytes + codePointBytes > maxBytes) break
        usedBytes += codePointBytes
        endIndex += Character.charCount(codePoint)
    }
    return value.substring(0, endIndex)
}

private const val MAX_PROVIDER_MESSAGE_CHARS = 8 * 1024

private const val MAX_MESSAGE_BYTES = 1024
