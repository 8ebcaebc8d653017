package droom.daro.ad.network

import android.content.Context
import android.os.Build
import com.cynetia.rtbcore.makeDefaultDaroAdRequestBuilder
import com.cynetia.rtbcore.makeUuidRequestIdProvider
import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.json.OrderedJsonMap
import com.cynetia.rtbcore.provider.ConnectionInfoSnapshot
import com.cynetia.rtbcore.provider.DeviceInfoSnapshot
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
import droom.daro.core.bid.util.PairFactory
import droom.daro.core.bid.provider.AdvertisingIdentityProvider2
import droom.daro.core.bid.provider.AppInfoProvider2
import droom.daro.core.bid.provider.ConnectionInfoProvider2
import droom.daro.core.bid.provider.DeviceInfoProvider2
import droom.daro.core.bid.provider.GeoSnapshotProvider
import droom.daro.core.bid.provider.PrivacyProvider2
import droom.daro.core.bid.provider.RequestExtrasProvider2
import droom.daro.core.bid.provider.ScreenInfoProvider2
import droom.daro.core.bid.provider.SdkConfigProvider2
import droom.daro.core.bid.provider.UserAgentProvider2
import droom.daro.ad.DaroPrivacySignals
import droom.daro.ad.DaroSdk
import droom.daro.ad.banner.DaroBannerPosition
import droom.daro.ad.nativead.internal.DaroNativeRenderCapability
import droom.daro.ad.util.DeviceInfoUtil

/**
 * Builds request inputs that carry appKey and testMode, then resolves device, app and privacy
 * state into a full bid request in build().
 */
class DaroRtbAdRequestFactory(
  private val appKey: String,
  private val testMode: Boolean = false,
) {
  /**
   * Width and height are in dp here, unlike interstitial and rewarded, which take pixels; the
   * inline video spec reuses the same dp numbers.
   */
  fun bannerInput(
    adUnitId: String,
    width: Int,
    height: Int,
    position: DaroBannerPosition = DaroBannerPosition.UNKNOWN,
  ): DaroAdRequestInput {
    return DaroAdRequestInput(
      adUnitId = adUnitId,
      adFormat = DaroAdFormat.BANNER,
      placement = DaroPlacementSpec.Banner(
        size = DaroAdSize(
          width = width,
          height = height,
          unit = DaroSizeUnit.DENSITY_INDEPENDENT,
        ),
        position = position.rtbPosition,
      ),
      video = DaroVideoRequestSpec(
        w = width,
        h = height,
        placement = DaroVideoPlacement.INLINE,
        false,
        mimes = listOf("video/mp4"),
        protocols = listOf(2, 3, 5, 6, 7, 8),
      ),
      options = DaroRequestOptions(
        testMode = testMode,
        locationAutoCollection = DaroSdk.locationAutoCollectionEnabled,
      ),
    )
  }

  /**
   * Public callers always get IMAGE_ONLY, so no video asset is requested; only internal callers
   * can ask for PREBID_VAST.
   */
  fun nativeInput(adUnitId: String): DaroAdRequestInput {
    return nativeInput(adUnitId, DaroNativeRenderCapability.IMAGE_ONLY)
  }

  internal fun nativeInput(
    adUnitId: String,
    capability: DaroNativeRenderCapability,
  ): DaroAdRequestInput {
    // Mutable so the video asset can be appended below. Asset ids must stay unique within the
    // request; id 5 is left free for that asset.
    val nativeAssets = mutableListOf(
      DaroNativeAssetSpec(1, true, DaroNativeAssetKind.TITLE, mapOf("len" to JsonValue.JsonInt(90L))),
      DaroNativeAssetSpec(
        2,
        true,
        DaroNativeAssetKind.IMG,
        mapOf(
          PairFactory.intPair("type", 3L),
          PairFactory.intPair("wmin", 600L),
          PairFactory.intPair("hmin", 315L),
          PairFactory.intPair("wratio", 191L),
          PairFactory.intPair("hratio", 100L),
        ),
      ),
      DaroNativeAssetSpec(
        3,
        false,
        DaroNativeAssetKind.IMG,
        mapOf(
          PairFactory.intPair("type", 1L),
          PairFactory.intPair("wmin", 50L),
          PairFactory.intPair("hmin", 50L),
        ),
      ),
      DaroNativeAssetSpec(
        4,
        true,
        DaroNativeAssetKind.DATA,
        mapOf(PairFactory.intPair("type", 2L), PairFactory.intPair("len", 140L)),
      ),
      DaroNativeAssetSpec(
        12,
        false,
        DaroNativeAssetKind.DATA,
        mapOf(PairFactory.intPair("type", 12L), PairFactory.intPair("len", 25L)),
      ),
      DaroNativeAssetSpec(
        13,
        false,
        DaroNativeAssetKind.DATA,
        mapOf(PairFactory.intPair("type", 3L), PairFactory.intPair("len", 140L)),
      ),
      DaroNativeAssetSpec(
        6,
        false,
        DaroNativeAssetKind.DATA,
        mapOf(PairFactory.intPair("type", 6L), PairFactory.intPair("len", 140L)),
      ),
      DaroNativeAssetSpec(
        14,
        false,
        DaroNativeAssetKind.DATA,
        mapOf(PairFactory.intPair("type", 1L), PairFactory.intPair("len", 140L)),
      ),
    )
    // Only PREBID_VAST adds a video asset; every other capability sends the eight fixed assets.
    if (capability == DaroNativeRenderCapability.PREBID_VAST) {
      nativeAssets += DaroNativeAssetSpec(
        5,
        false,
        DaroNativeAssetKind.VIDEO,
        mapOf(
          "mimes" to JsonValue.JsonArray(mimeTypes.map { JsonValue.JsonString(it) }),
          PairFactory.intPair("minduration", 5L),
          PairFactory.intPair("maxduration", 30L),
          "protocols" to JsonValue.JsonArray(protocolIds.map { JsonValue.JsonInt(it.toLong()) }),
        ),
      )
    }

    return DaroAdRequestInput.native(
      adUnitId = adUnitId,
      nativeSpec = DaroNativeRequestSpec(
        version = "1.2",
        layoutId = 1,
        layoutVersion = 1,
        assets = nativeAssets,
      ),
      options = DaroRequestOptions(
        testMode = testMode,
        locationAutoCollection = DaroSdk.locationAutoCollectionEnabled,
      ),
    )
  }

  /**
   * Width and height are physical pixels here, not dp.
   */
  fun interstitialInput(
    adUnitId: String,
    width: Int,
    height: Int,
  ): DaroAdRequestInput {
    return DaroAdRequestInput.interstitial(
      adUnitId = adUnitId,
      size = DaroAdSize(width = width, height = height, unit = DaroSizeUnit.PIXEL),
      video = DaroVideoRequestSpec(
        w = width,
        h = height,
        placement = DaroVideoPlacement.INTERSTITIAL,
        false,
      ),
      options = DaroRequestOptions(
        testMode = testMode,
        locationAutoCollection = DaroSdk.locationAutoCollectionEnabled,
      ),
    )
  }

  /**
   * Only this factory passes true in the fourth video argument; banner and interstitial pass
   * false.
   */
  fun rewardedInput(
    adUnitId: String,
    width: Int,
    height: Int,
  ): DaroAdRequestInput {
    return DaroAdRequestInput.rewarded(
      adUnitId = adUnitId,
      size = DaroAdSize(width = width, height = height, unit = DaroSizeUnit.PIXEL),
      video = DaroVideoRequestSpec(
        w = width,
        h = height,
        placement = DaroVideoPlacement.REWARDED,
        true,
      ),
      options = DaroRequestOptions(
        testMode = testMode,
        locationAutoCollection = DaroSdk.locationAutoCollectionEnabled,
      ),
    )
  }

  /**
   * The default privacySignals is resolved from context at each call, not once per factory.
   */
  suspend fun build(
    context: Context,
    input: DaroAdRequestInput,
    privacySignals: DaroPrivacySignals = DaroSdk.resolvedPrivacySignals(context),
  ): DaroAdRequestBuildResult {
    // The application context is used for every lookup, so providers do not hold the caller's
    // Activity.
    val appContext = context.applicationContext
    // Fetched once and shared by device info, ad identity and privacy, so all three agree on the
    // same ID.
    val advertisingInfo = DeviceInfoUtil.getAdvertisingInfo(appContext)
    val deviceInfo = DeviceInfoUtil.buildDeviceInfo(appContext, advertisingInfo)
    val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
    val metrics = appContext.resources.displayMetrics
    // Read once so the geo snapshot and allowLocation use the same value. The input's options
    // captured this flag when the input was built, so the two can differ if it changed in between.
    val locationAutoCollection = DaroSdk.locationAutoCollectionEnabled
    val geoSnapshot = GeoSnapshotProvider.snapshot(appContext, locationAutoCollection)
    // A new builder with a fresh request-id provider is made on every call.
    val builder = makeDefaultDaroAdRequestBuilder(
      sdkConfigProvider = SdkConfigProvider2(
        snapshot = SdkConfigSnapshot(
          appKey = appKey,
          sdkName = "DARO Bid SDK",
          sdkVersion = "26.9.2300",
          sdkExt = OrderedJsonMap(
            listOf(
              "omidpn" to JsonValue.JsonString("examplepartner"),
              "omidpv" to JsonValue.JsonString("26.9.2300"),
            ),
          ),
        ),
      ),
      appInfoProvider = AppInfoProvider2(appContext, packageInfo),
      deviceInfoProvider = DeviceInfoProvider2(
        snapshot = DeviceInfoSnapshot(
          os = deviceInfo.os,
          osVersion = Build.VERSION.RELEASE,
          make = deviceInfo.make,
          model = deviceInfo.model,
          deviceType = daroDeviceType(appContext),
          language = deviceInfo.language,
          deviceId = deviceInfo.deviceId,
        ),
      ),
      userAgentProvider = UserAgentProvider2(UserAgentSnapshot(deviceInfo.userAgent)),
      advertisingIdentityProvider = AdvertisingIdentityProvider2(
        snapshot = advertisingIdentitySnapshotForAdvertisingInfo(advertisingInfo),
      ),
      connectionInfoProvider = ConnectionInfoProvider2(
        snapshot = ConnectionInfoSnapshot(
          connectionType = deviceInfo.connectiontype,
          carrier = deviceInfo.carrier.takeIf { it.isNotBlank() },
        ),
      ),
      screenInfoProvider = ScreenInfoProvider2(
        snapshot = ScreenInfoSnapshot(
          width = metrics.widthPixels,
          height = metrics.heightPixels,
          scale = metrics.density.toDouble(),
          density = metrics.density.toDouble(),
          dpi = metrics.densityDpi,
        ),
      ),
      privacyProvider = PrivacyProvider2(
        snapshot = privacySnapshotForAdvertisingInfo(
          advertisingInfo = advertisingInfo,
          privacySignals = privacySignals,
          geo = geoSnapshot,
          allowLocation = locationAutoCollection && geoSnapshot != null,
        ),
      ),
      requestExtrasProvider = RequestExtrasProvider2(
        snapshot = RequestExtrasSnapshot(extensions = OrderedJsonMap()),
      ),
      requestIdProvider = makeUuidRequestIdProvider(),
    )
    return builder.build(input)
  }
}
