package com.cynetia.rtbcore.model.ortb

import com.cynetia.rtbcore.json.JsonValue

/**
 * The ORTB bid request. Each model becomes JSON under its ORTB key names, nulls left out.
 */
data class OrtbRequest(
    val id: String,
    val test: Int,
    val tmax: Int?,
    val app: OrtbApp,
    val device: OrtbDevice,
    val regs: OrtbRegs?,
    val user: OrtbUser?,
    val source: OrtbSource,
    val imp: List<OrtbImp>,
) {
    fun toJson(): JsonValue.JsonObject = ortbObject(
        "id" to id,
        "test" to test,
        "tmax" to tmax,
        "app" to app.toJson(),
        "device" to device.toJson(),
        "regs" to regs?.toJson(),
        "user" to user?.toJson(),
        "source" to source.toJson(),
        "imp" to imp.map { it.toJson() },
    )
}

/** ORTB app; [version] is sent as "ver". */
data class OrtbApp(
    val id: String?,
    val bundle: String?,
    val version: String?,
    val name: String?,
) {
    fun toJson(): JsonValue.JsonObject = ortbObject(
        "id" to id,
        "name" to name,
        "bundle" to bundle,
        "ver" to version,
    )
}

/** ORTB device; [connectionType] is sent as "connectiontype". */
data class OrtbDevice(
    val ua: String?,
    val ifa: String?,
    val dnt: Int?,
    val lmt: Int?,
    val devicetype: Int?,
    val make: String?,
    val model: String?,
    val os: String?,
    val osv: String?,
    val hwv: String?,
    val language: String?,
    val w: Int?,
    val h: Int?,
    val pxratio: Double?,
    val ppi: Int?,
    val connectionType: Int?,
    val carrier: String?,
    val geo: OrtbGeo?,
) {
    fun toJson(): JsonValue.JsonObject = ortbObject(
        "ua" to ua,
        "ifa" to ifa,
        "dnt" to dnt,
        "lmt" to lmt,
        "devicetype" to devicetype,
        "make" to make,
        "model" to model,
        "os" to os,
        "osv" to osv,
        "hwv" to hwv,
        "language" to language,
        "w" to w,
        "h" to h,
        "pxratio" to pxratio,
        "ppi" to ppi,
        "connectiontype" to connectionType,
        "carrier" to carrier,
        "geo" to geo?.toJson(),
    )
}

/** ORTB geo with the accuracy in meters. */
data class OrtbGeo(
    val lat: Double,
    val lon: Double,
    val accuracy: Int,
) {
    fun toJson(): JsonValue.JsonObject = ortbObject(
        "lat" to lat,
        "lon" to lon,
        "accuracy" to accuracy,
    )
}

/** ORTB 2.6 regs; [usPrivacy] is sent as "us_privacy" and [gppSid] as "gpp_sid". */
data class OrtbRegs(
    val coppa: Int?,
    val gdpr: Int?,
    val usPrivacy: String?,
    val gpp: String?,
    val gppSid: List<Int>?,
) {
    fun toJson(): JsonValue.JsonObject = ortbObject(
        "coppa" to coppa,
        "gdpr" to gdpr,
        "us_privacy" to usPrivacy,
        "gpp" to gpp,
        "gpp_sid" to gppSid,
    )
}

/** ORTB user carrying the TCF consent string. */
data class OrtbUser(val consent: String) {
    fun toJson(): JsonValue.JsonObject = ortbObject("consent" to consent)
}

/** ORTB source; the ext is left out when it holds nothing. */
data class OrtbSource(
    val tid: String,
    val ext: OrtbSourceExt?,
) {
    fun toJson(): JsonValue.JsonObject = ortbObject(
        "tid" to tid,
        "ext" to ext?.toJsonOrNull(),
    )
}

/** Open Measurement partner of the source, sent as "omidpn"/"omidpv". */
data class OrtbSourceExt(
    val omidPartnerName: String?,
    val omidPartnerVersion: String?,
) {
    /** Null when neither field is set. */
    fun toJsonOrNull(): JsonValue.JsonObject? = ortbObject(
        "omidpn" to omidPartnerName,
        "omidpv" to omidPartnerVersion,
    ).takeIf { it.entries.isNotEmpty() }
}
