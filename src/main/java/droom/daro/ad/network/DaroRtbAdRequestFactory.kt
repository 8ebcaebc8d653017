/*
 * Turns the SDK's ad requests into bid requests. The input helpers describe a banner, native,
 * interstitial or rewarded slot as a DaroAdRequestInput. build pairs that input with snapshots of
 * the app, device, screen, network, advertising ID and privacy state gathered at call time, wraps
 * them in providers and hands them to the default rtbcore builder. The input helpers and build
 * each read DaroSdk.locationAutoCollectionEnabled separately, so the option inside the input and
 * the privacy snapshot can reflect the setting at two different moments. The top-level functions
 * derive privacy and identity snapshots from advertising info, and device type and build number
 * from Android configuration and package data.
 */
package droom.daro.ad.network

import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.os.Build
import android.view.WindowManager

import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.json.OrderedJsonMap
import com.cynetia.rtbcore.makeDefaultDaroAdRequestBuilder
import com.cynetia.rtbcore.makeUuidRequestIdProvider
import com.cynetia.rtbcore.provider.AdvertisingIdentitySnapshot
import com.cynetia.rtbcore.provider.ConnectionInfoSnapshot
import com.cynetia.rtbcore.provider.DaroDeviceType
import com.cynetia.rtbcore.provider.DeviceInfoSnapshot
import com.cynetia.rtbcore.provider.GeoSnapshot
import com.cynetia.rtbcore.provider.PrivacySnapshot
import com.cynetia.rtbcore.provider.RequestExtrasSnapshot
import com.cynetia.rtbcore.provider.ScreenInfoSnapshot
import com.cynetia.rtbcore.provider.SdkConfigSnapshot
import com.cynetia.rtbcore.provider.UserAgentSnapshot
import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.request.DaroAdSize
import com.cynetia.rtbcore.request.DaroNativeAssetKind
import com.cynetia.rtbcore.request.DaroNativeAssetSpec
import com.cynetia.rtbcore.request.DaroNativeRequestSpec
import com.cynetia.rtbcore.request.DaroPlacementSpec
import com.cynetia.rtbcore.request.DaroRequestOptions
import com.cynetia.rtbcore.request.DaroSizeUnit
import com.cynetia.rtbcore.request.DaroVideoPlacement
import com.cynetia.rtbcore.request.DaroVideoRequestSpec

import droom.daro.core.bid.json.NativeAssetExtras
import droom.daro.core.bid.provider.AdvertisingIdProvider
import droom.daro.core.bid.provider.AppInfoProvider
import droom.daro.core.bid.provider.ConnectionInfoProvider
import droom.daro.core.bid.provider.DeviceInfoProvider
import droom.daro.core.bid.provider.GeoLocationProvider
import droom.daro.core.bid.provider.PrivacySnapshotProvider
import droom.daro.core.bid.provider.RequestExtrasProvider
import droom.daro.core.bid.provider.ScreenInfoProvider
import droom.daro.core.bid.provider.SdkConfigProvider
import droom.daro.core.bid.provider.UserAgentProvider
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.nativead.internal.DaroNativeRenderCapability
import droom.daro.ad.util.DeviceInfoUtil

import org.prebid.mobile.rendering.utils.helpers.Utils

/**
 * appKey goes only into the SDK config snapshot inside build, while testMode is copied into the
 * options of every input these helpers create; build itself never reads testMode.
 */
class DaroRtbAdRequestFactory(
    private val appKey: String,
    private val testMode: Boolean = false
) {
    /**
     * Gathers all device state afresh on each call and makes a new builder each time, so nothing
     * is cached between requests. privacySignals defaults to what DaroSdk resolves for the given
     * context at call time; passing explicit signals overrides them for this one request.
     */
    suspend fun build(
        context: Context,
        input: DaroAdRequestInput,
        privacySignals: DaroPrivacySignals = DaroSdk.resolvedPrivacySignals(context)
    ): DaroAdRequestBuildResult {
        // Everything except the WindowManager lookup below reads from the application context
        // rather than the context passed in.
        val appContext = context.applicationContext
        // This one advertising info read feeds the device info, the identity snapshot and the
        // privacy snapshot, so all three agree on the same ID.
        val advertisingInfo = DeviceInfoUtil.getAdvertisingInfo(appContext)
        val deviceInfo = DeviceInfoUtil.buildDeviceInfo(appContext, advertisingInfo)
        // Flags of 0 ask for no extra package details; the result is only handed to
        // AppInfoProvider.
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val displayMetrics = appContext.resources.displayMetrics

        // On API 30+ the screen size comes from the WindowManager, otherwise from the display metrics
        val windowManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The safe cast yields null instead of throwing when no WindowManager comes back,
            // which sends the screen size to the display metrics fallback, just as on older API
            // levels.
            context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        } else {
            null
        }
        // Read once so the geo snapshot and allowLocation below use the same value within
        // one request.
        val locationAutoCollectionEnabled = DaroSdk.locationAutoCollectionEnabled
        // This may be null; allowLocation is then false even when collection is enabled.
        val geoSnapshot = GeoLocationProvider.geoSnapshot(appContext, locationAutoCollectionEnabled)
        // The same value is sent as both density and pxRatio, so a density of 2.75 yields 2.75 for
        // each.
        val density = displayMetrics.density.toDouble()
        // The SDK config ext carries fixed omidpn and omidpv entries in that order, while the
        // request extras map further down is left empty.
        val builder = makeDefaultDaroAdRequestBuilder(
            sdkConfigProvider = SdkConfigProvider(
                SdkConfigSnapshot(
                    appKey = appKey,
                    sdkName = "DARO Bid SDK",
                    sdkVersion = "26.10.900-rc.1",
                    ext = OrderedJsonMap(
                        listOf(
                            "omidpn" to JsonValue.JsonString("exampleco"),
                            "omidpv" to JsonValue.JsonString("26.10.900-rc.1")
                        )
                    )
                )
            ),
            appInfoProvider = AppInfoProvider(appContext, packageInfo),
            deviceInfoProvider = DeviceInfoProvider(
                DeviceInfoSnapshot(
                    os = deviceInfo.os,
                    osv = Build.VERSION.RELEASE,
                    make = deviceInfo.make,
                    model = deviceInfo.model,
                    deviceType = daroDeviceType(appContext),
                    language = deviceInfo.language,
                    deviceId = deviceInfo.deviceId
                )
            ),
            userAgentProvider = UserAgentProvider(UserAgentSnapshot(deviceInfo.userAgent)),
            advertisingIdProvider = AdvertisingIdProvider(advertisingIdentitySnapshotForAdvertisingInfo(advertisingInfo)),
            connectionInfoProvider = ConnectionInfoProvider(
                ConnectionInfoSnapshot(
                    connectionType = deviceInfo.connectiontype,
                    carrier = deviceInfo.carrier.takeIf { it.isNotBlank() }
                )
            ),
            screenInfoProvider = ScreenInfoProvider(
                ScreenInfoSnapshot(
                    widthPx = if (windowManager != null) Utils.getScreenWidth(windowManager) else displayMetrics.widthPixels,
                    heightPx = if (windowManager != null) Utils.getScreenHeight(windowManager) else displayMetrics.heightPixels,
                    density = density,
                    pxRatio = density,
                    ppi = displayMetrics.densityDpi
                )
            ),
            privacySnapshotProvider = PrivacySnapshotProvider(
                privacySnapshotForAdvertisingInfo(
                    advertisingInfo = advertisingInfo,
                    privacySignals = privacySignals,
                    geo = geoSnapshot,
                    allowLocation = locationAutoCollectionEnabled && geoSnapshot != null
                )
            ),
            requestExtrasProvider = RequestExtrasProvider(
                RequestExtrasSnapshot(OrderedJsonMap())
            ),
            requestIdProvider = makeUuidRequestIdProvider()
        )

        // The builder's result is returned as is, with no checks added here.
        return builder.build(input)
    }

    /**
     * width and height are sent as the display size in dp, and the same numbers are sent unchanged
     * as the video width and height. allowLocation reads the location setting when the input is made,
     * not when build runs.
     */
    fun bannerInput(
        adUnitId: String,
        width: Int,
        height: Int,
        position: DaroBannerPosition = DaroBannerPosition.UNKNOWN
    ): DaroAdRequestInput {
        // Banner sizes are in dp, unlike interstitial and rewarded, which use pixels. The video
        // protocols listed here are longer than the protocolIds used for the native video asset.
        return DaroAdRequestInput(
            adUnitId = adUnitId,
            format = DaroAdFormat.BANNER,
            placement = DaroPlacementSpec.Banner(
                size = DaroAdSize(
                    width = width,
                    height = height,
                    unit = DaroSizeUnit.DENSITY_INDEPENDENT
                ),
                position = position.rtbPosition
            ),
            videoSpec = DaroVideoRequestSpec(
                width = width,
                height = height,
                placement = DaroVideoPlacement.INLINE,
                rewarded = false,
                mimes = listOf("video/mp4"),
                protocols = listOf(2, 3, 5, 6, 7, 8)
            ),
            options = DaroRequestOptions(
                testMode = testMode,
                allowLocation = DaroSdk.locationAutoCollectionEnabled
            )
        )
    }

    /**
     * Public callers always get the image-only asset set, so the video asset is never requested
     * through this overload.
     */
    fun nativeInput(adUnitId: String): DaroAdRequestInput {
        return nativeInput(adUnitId, DaroNativeRenderCapability.IMAGE_ONLY)
    }

    internal fun nativeInput(
        adUnitId: String,
        capability: DaroNativeRenderCapability
    ): DaroAdRequestInput {
        // Only assets 1, 2 and 4 are marked required. Ids are not in list order, so each asset is
        // identified by its id and not its position; a new asset needs an id not used here,
        // keeping in mind that 5 is taken by the video asset.
        val assets = mutableListOf(
            DaroNativeAssetSpec(
                id = 1,
                required = true,
                kind = DaroNativeAssetKind.TITLE,
                fields = mapOf("len" to JsonValue.JsonInt(90L))
            ),
            DaroNativeAssetSpec(
                id = 2,
                required = true,
                kind = DaroNativeAssetKind.IMG,
                fields = mapOf(
                    NativeAssetExtras.assetPair("type", 3),
                    NativeAssetExtras.assetPair("wmin", 600),
                    NativeAssetExtras.assetPair("hmin", 315),
                    NativeAssetExtras.assetPair("wratio", 191),
                    NativeAssetExtras.assetPair("hratio", 100)
                )
            ),
            DaroNativeAssetSpec(
                id = 3,
                kind = DaroNativeAssetKind.IMG,
                fields = mapOf(
                    NativeAssetExtras.assetPair("type", 1),
                    NativeAssetExtras.assetPair("wmin", 50),
                    NativeAssetExtras.assetPair("hmin", 50)
                )
            ),
            DaroNativeAssetSpec(
                id = 4,
                required = true,
                kind = DaroNativeAssetKind.DATA,
                fields = mapOf(
                    NativeAssetExtras.assetPair("type", 2),
                    NativeAssetExtras.assetPair("len", 140)
                )
            ),
            DaroNativeAssetSpec(
                id = 12,
                kind = DaroNativeAssetKind.DATA,
                fields = mapOf(
                    NativeAssetExtras.assetPair("type", 12),
                    NativeAssetExtras.assetPair("len", 25)
                )
            ),
            DaroNativeAssetSpec(
                id = 13,
                kind = DaroNativeAssetKind.DATA,
                fields = mapOf(
                    NativeAssetExtras.assetPair("type", 3),
                    NativeAssetExtras.assetPair("len", 140)
                )
            ),
            DaroNativeAssetSpec(
                id = 6,
                kind = DaroNativeAssetKind.DATA,
                fields = mapOf(
                    NativeAssetExtras.assetPair("type", 6),
                    NativeAssetExtras.assetPair("len", 140)
                )
            ),
            DaroNativeAssetSpec(
                id = 14,
                kind = DaroNativeAssetKind.DATA,
                fields = mapOf(
                    NativeAssetExtras.assetPair("type", 1),
                    NativeAssetExtras.assetPair("len", 140)
                )
            )
        )
        // Only PREBID_VAST adds the video asset, appended after all others. It takes its mimes and
        // protocols from the top-level mimeTypes and protocolIds and limits duration to between 5
        // and 30.
        if (capability == DaroNativeRenderCapability.PREBID_VAST) {
            assets.add(
                DaroNativeAssetSpec(
                    id = 5,
                    kind = DaroNativeAssetKind.VIDEO,
                    fields = mapOf(
                        "mimes" to JsonValue.JsonArray(
                            mimeTypes.map { JsonValue.JsonString(it) }
                        ),
                        NativeAssetExtras.assetPair("minduration", 5),
                        NativeAssetExtras.assetPair("maxduration", 30),
                        "protocols" to JsonValue.JsonArray(
                            protocolIds.map { JsonValue.JsonInt(it.toLong()) }
                        )
                    )
                )
            )
        }
        // The native spec fixes version 1.2, with layout and adUnit both set to 1. As in the other
        // helpers, allowLocation is read now, not when build runs.
        return DaroAdRequestInput.native(
            adUnitId = adUnitId,
            native = DaroNativeRequestSpec(
                version = "1.2",
                layout = 1,
                adUnit = 1,
                assets = assets
            ),
            options = DaroRequestOptions(
                testMode = testMode,
                allowLocation = DaroSdk.locationAutoCollectionEnabled
            )
        )
    }

    /**
     * Sizes here are in pixels. The video spec leaves mimes and protocols to the
     * DaroVideoRequestSpec defaults, whereas bannerInput sets both explicitly.
     */
    fun interstitialInput(adUnitId: String, width: Int, height: Int): DaroAdRequestInput {
        return DaroAdRequestInput.interstitial(
            adUnitId = adUnitId,
            displaySize = DaroAdSize(
                width = width,
                height = height,
                unit = DaroSizeUnit.PIXEL
            ),
            video = DaroVideoRequestSpec(
                width = width,
                height = height,
                placement = DaroVideoPlacement.INTERSTITIAL,
                rewarded = false
            ),
            options = DaroRequestOptions(
                testMode = testMode,
                allowLocation = DaroSdk.locationAutoCollectionEnabled
            )
        )
    }

    /**
     * Same as interstitialInput except for the REWARDED placement and rewarded set to true.
     */
    fun rewardedInput(adUnitId: String, width: Int, height: Int): DaroAdRequestInput {
        // Display and video get the same pixel numbers, so a call with 1080 by 1920 sends
        // 1080x1920 for both.
        return DaroAdRequestInput.rewarded(
            adUnitId = adUnitId,
            displaySize = DaroAdSize(
                width = width,
                height = height,
                unit = DaroSizeUnit.PIXEL
            ),
            video = DaroVideoRequestSpec(
                width = width,
                height = height,
                placement = DaroVideoPlacement.REWARDED,
                rewarded = true
            ),
            options = DaroRequestOptions(
                testMode = testMode,
                allowLocation = DaroSdk.locationAutoCollectionEnabled
            )
        )
    }
}

/**
 * Used only by the native video asset; bannerInput lists its own mimes.
 */
internal val mimeTypes = listOf("video/mp4")

/**
 * Used only by the native video asset; bannerInput sends its own, longer protocol list.
 */
internal val protocolIds = listOf(2, 5)

/**
 * allowLocation defaults to whether a geo snapshot was given, so a caller that passes a geo
 * without a flag allows location. build passes the flag explicitly so that the SDK setting is also
 * required. doNotTrack is always sent as false.
 */
fun privacySnapshotForAdvertisingInfo(
    advertisingInfo: DeviceInfoUtil.AdvertisingInfo,
    privacySignals: DaroPrivacySignals = DaroPrivacySignals(),
    geo: GeoSnapshot? = null,
    allowLocation: Boolean = geo != null,
): PrivacySnapshot {
    // The first argument, passed by position, is whether DeviceInfoUtil accepts the advertising ID
    // as usable.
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
    // The ID is kept only when DeviceInfoUtil accepts it, and the third argument is true exactly
    // in that case. isZeroAdvertisingId is passed through unchanged either way, so a rejected ID
    // gives a null ID and false but keeps whatever zero flag the info held.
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
    // Either test alone is enough. A 411dp device with a normal layout is PHONE, while a 600dp
    // device, or any layout sized LARGE or XLARGE, is TABLET. An undefined smallest width of 0
    // leaves the decision to the layout size.
    return if (smallestWidthDp >= 600 || screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
        DaroDeviceType.TABLET
    } else {
        DaroDeviceType.PHONE
    }
}

/**
 * On API 28 and up, longVersionCode includes versionCodeMajor in its upper 32 bits, so the string
 * can exceed the old int versionCode. With no major version the two agree; for example,
 * versionCode 42 gives "42" on either path. The suppression covers the deprecated versionCode read
 * on older devices.
 */
@Suppress("DEPRECATION")
internal fun daroBuildNumber(packageInfo: PackageInfo): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode.toString()
    } else {
        packageInfo.versionCode.toString()
    }
}
