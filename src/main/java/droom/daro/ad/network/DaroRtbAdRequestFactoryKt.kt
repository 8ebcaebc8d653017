@file:JvmName("DaroRtbAdRequestFactoryKt")

package droom.daro.ad.network

import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Build
import com.cynetia.rtbcore.provider.AdvertisingIdentitySnapshot
import com.cynetia.rtbcore.provider.DaroDeviceType
import com.cynetia.rtbcore.provider.GeoSnapshot
import com.cynetia.rtbcore.provider.PrivacySnapshot
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.util.DeviceInfoUtil

/**
 * Shared by the native video asset only.
 */
internal val mimeTypes = listOf("video/mp4")

internal val protocolIds = listOf(2, 5)

/**
 * allowLocation defaults to whether a geo snapshot exists. doNotTrack is always false here.
 */
fun privacySnapshotForAdvertisingInfo(
  advertisingInfo: DeviceInfoUtil.AdvertisingInfo,
  privacySignals: DaroPrivacySignals = DaroPrivacySignals(),
  geo: GeoSnapshot? = null,
  allowLocation: Boolean = geo != null,
): PrivacySnapshot {
  return PrivacySnapshot(
    DeviceInfoUtil.isUsableAdvertisingId(advertisingInfo.id),
    allowsLocation = allowLocation,
    coppa = privacySignals.coppa,
    gdprApplies = privacySignals.gdprApplies,
    usPrivacy = privacySignals.usPrivacy,
    tcfConsent = privacySignals.tcfConsent,
    geo = geo,
    doNotTrack = false,
  )
}

fun advertisingIdentitySnapshotForAdvertisingInfo(
  advertisingInfo: DeviceInfoUtil.AdvertisingInfo,
): AdvertisingIdentitySnapshot {
  // The ID is kept only if usable, so the third argument is true exactly when an ID is sent. The
  // zero-ID flag is passed on independently.
  val advertisingId = advertisingInfo.id.takeIf(DeviceInfoUtil::isUsableAdvertisingId)
  return AdvertisingIdentitySnapshot(
    advertisingId,
    advertisingInfo.isZeroAdvertisingId,
    advertisingId != null,
  )
}

// Devices with sw600dp or a large screen layout count as tablets.
internal fun daroDeviceType(context: Context): DaroDeviceType {
  val configuration = context.resources.configuration
  val smallestWidthDp = configuration.smallestScreenWidthDp
  val screenSize = configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
  // Either test alone is enough. For example, sw599dp with a normal layout is a phone, and sw600dp
  // is a tablet whatever the layout.
  return if (smallestWidthDp >= 600 || screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
    DaroDeviceType.TABLET
  } else {
    DaroDeviceType.PHONE
  }
}

@Suppress("DEPRECATION")
internal fun daroBuildNumber(packageInfo: PackageInfo): String {
  // longVersionCode exists from API 28; older devices only have the deprecated int versionCode.
  return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    packageInfo.longVersionCode.toString()
  } else {
    packageInfo.versionCode.toString()
  }
}
