package com.cynetia.rtbcore.provider

import com.cynetia.rtbcore.json.OrderedJsonMap

/** SDK identity; [ext] carries the Open Measurement partner as "omidpn"/"omidpv". */
data class SdkConfigSnapshot(
    val appKey: String,
    val sdkName: String,
    val sdkVersion: String,
    val ext: OrderedJsonMap,
)

/** The host app; [buildNumber] is its long version code. */
data class AppInfoSnapshot(
    val bundle: String,
    val version: String?,
    val name: String,
    val buildNumber: String,
)

/** ORTB device type of the running device. */
enum class DaroDeviceType(val ortbValue: Int) {
    PHONE(4),
    TABLET(5),
}

/** The device; [deviceId] is the advertising id sent in the transport overlay. */
data class DeviceInfoSnapshot(
    val os: String,
    val osv: String,
    val make: String,
    val model: String,
    val deviceType: DaroDeviceType,
    val language: String,
    val deviceId: String?,
    val hwv: String? = null,
    val idfv: String? = null,
)

data class UserAgentSnapshot(val ua: String)

/** The advertising id, whether it is the all-zero id, and whether one is available at all. */
data class AdvertisingIdentitySnapshot(
    val advertisingId: String?,
    val isZeroAdvertisingId: Boolean,
    val isAdvertisingIdAvailable: Boolean,
)

/** ORTB connection type and carrier name. */
data class ConnectionInfoSnapshot(
    val connectionType: Int?,
    val carrier: String?,
)

/** Screen size in pixels with its density (pixels per dip) and dots per inch. */
data class ScreenInfoSnapshot(
    val widthPx: Int,
    val heightPx: Int,
    val density: Double,
    val pxRatio: Double,
    val ppi: Int,
)

/** Privacy signals; null flags were not given. */
data class PrivacySnapshot(
    val advertisingIdAllowed: Boolean,
    val allowsLocation: Boolean,
    val coppa: Boolean?,
    val gdprApplies: Boolean?,
    val usPrivacy: String?,
    val tcfConsent: String?,
    val geo: GeoSnapshot?,
    val doNotTrack: Boolean,
    val gpp: String? = null,
    val gppSid: List<Int>? = null,
)

/** A location with its accuracy in meters. */
data class GeoSnapshot(
    val lat: Double?,
    val lon: Double?,
    val accuracy: Int?,
)

/** Extra values sent under the impression ext's "extras". */
data class RequestExtrasSnapshot(val values: OrderedJsonMap)
