/*
 * Models one ORTB impression and its banner, video, native and format objects. Each toJson passes
 * its fields to ortbObject in a fixed order, and ortbObject drops the null ones. Output key order
 * therefore follows the order written in toJson, not the constructor order. Nested objects are
 * converted to JSON by the parent before being passed in, and lists of Int or String become JSON
 * arrays.
 */
package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

/**
 * ORTB impression; [sdkName] and [sdkVersion] are sent as "displaymanager" and "displaymanagerver".
 */
data class OrtbImp(
    val id: String,
    val secure: Int?,
    val sdkName: String?,
    val sdkVersion: String?,
    val instl: Int?,
    val rwdd: Int?,
    val banner: OrtbBanner?,
    val video: OrtbVideo?,
    val native: OrtbNative?,
    val ext: OrtbImpExt?,
) {
    /**
     * Here secure comes after rwdd, unlike the constructor order. ext is passed as its own
     * JsonObject unchanged. A null banner, video or native leaves its key out.
     */
    fun toJson(): JsonValue.JsonObject = ortbObject(
        "id" to id,
        "displaymanager" to sdkName,
        "displaymanagerver" to sdkVersion,
        "instl" to instl,
        "rwdd" to rwdd,
        "secure" to secure,
        "banner" to banner?.toJson(),
        "video" to video?.toJson(),
        "native" to native?.toJson(),
        "ext" to ext?.value,
    )
}

/** The impression's ext object as given. */
data class OrtbImpExt(val value: JsonValue.JsonObject)

/** ORTB banner with its allowed formats. */
data class OrtbBanner(
    val w: Int,
    val h: Int,
    val format: List<OrtbFormat>,
    val pos: Int?,
    val topframe: Int?,
    val api: List<Int>?,
) {
    /**
     * format is never null, so it is always sent, and an empty list gives "format":[].
     */
    fun toJson(): JsonValue.JsonObject = ortbObject(
        "w" to w,
        "h" to h,
        "format" to format.map { it.toJson() },
        "pos" to pos,
        "topframe" to topframe,
        "api" to api,
    )
}

/** One ORTB banner format size. */
data class OrtbFormat(
    val w: Int,
    val h: Int,
) {
    /**
     * Example: 320 by 50 encodes as {"w":320,"h":50}.
     */
    fun toJson(): JsonValue.JsonObject = ortbObject("w" to w, "h" to h)
}

/**
 * ORTB video. The fields after [pos] are set only for video that plays inside a banner.
 */
data class OrtbVideo(
    val w: Int,
    val h: Int,
    val mimes: List<String>,
    val protocols: List<Int>,
    val linearity: Int?,
    val skip: Int?,
    val skipafter: Int?,
    val api: List<Int>?,
    val companiontype: List<Int>?,
    val placement: Int?,
    val plcmt: Int?,
    val pos: Int?,
    val minduration: Int? = null,
    val maxduration: Int? = null,
    val startdelay: Int? = null,
    val boxingallowed: Int? = null,
    val delivery: List<Int>? = null,
    val battr: List<Int>? = null,
    val playbackmethod: List<Int>? = null,
) {
    /**
     * mimes, protocols, w and h are always sent; everything else is left out when null. Example:
     * 1080 by 1920, mimes ["video/mp4"], protocols [2] and the rest null encodes as
     * {"mimes":["video/mp4"],"protocols":[2],"w":1080,"h":1920}.
     */
    fun toJson(): JsonValue.JsonObject = ortbObject(
        "mimes" to mimes,
        "minduration" to minduration,
        "maxduration" to maxduration,
        "protocols" to protocols,
        "w" to w,
        "h" to h,
        "startdelay" to startdelay,
        "placement" to placement,
        "plcmt" to plcmt,
        "linearity" to linearity,
        "skip" to skip,
        "skipafter" to skipafter,
        "battr" to battr,
        "boxingallowed" to boxingallowed,
        "playbackmethod" to playbackmethod,
        "delivery" to delivery,
        "pos" to pos,
        "api" to api,
        "companiontype" to companiontype,
    )
}

/** ORTB native with the native request as a JSON string. */
data class OrtbNative(
    val request: String,
    val ver: String?,
    val api: List<Int>?,
) {
    /**
     * request is a string, so the native request's JSON is quoted and escaped inside the bid
     * request rather than nested as an object.
     */
    fun toJson(): JsonValue.JsonObject = ortbObject(
        "request" to request,
        "ver" to ver,
        "api" to api,
    )
}
