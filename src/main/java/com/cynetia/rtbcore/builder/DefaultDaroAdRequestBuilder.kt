/*
 * Turns a DaroAdRequestInput into a bid request object and a serialized wire body. build checks
 * the raw input first. It then takes one snapshot from each of nine providers and checks the sizes
 * again after they are normalized against the screen snapshot. Any failure returns the first error
 * found as a Failure. PrivacyGate then settles the device identifier fields, assemble builds the
 * OrtbRequest from per-section helpers, and assembleTransportOverlay collects app and device
 * identifiers. DaroTransportOverlaySerializer combines the request and the overlay into the body
 * bytes, so every section of one build sees the same snapshot values.
 */
package com.cynetia.rtbcore.builder

import com.cynetia.rtbcore.json.JsonValue
import com.cynetia.rtbcore.model.ortb.OrtbApp
import com.cynetia.rtbcore.model.ortb.OrtbBanner
import com.cynetia.rtbcore.model.ortb.OrtbDevice
import com.cynetia.rtbcore.model.ortb.OrtbFormat
import com.cynetia.rtbcore.model.ortb.OrtbGeo
import com.cynetia.rtbcore.model.ortb.OrtbImp
import com.cynetia.rtbcore.model.ortb.OrtbImpExt
import com.cynetia.rtbcore.model.ortb.OrtbNative
import com.cynetia.rtbcore.model.ortb.OrtbRegs
import com.cynetia.rtbcore.model.ortb.OrtbRequest
import com.cynetia.rtbcore.model.ortb.OrtbSource
import com.cynetia.rtbcore.model.ortb.OrtbSourceExt
import com.cynetia.rtbcore.model.ortb.OrtbUser
import com.cynetia.rtbcore.model.ortb.OrtbVideo
import com.cynetia.rtbcore.privacy.PrivacyDecision
import com.cynetia.rtbcore.privacy.PrivacyGate
import com.cynetia.rtbcore.provider.AdvertisingIdentityProvider
import com.cynetia.rtbcore.provider.AppInfoProvider
import com.cynetia.rtbcore.provider.AppInfoSnapshot
import com.cynetia.rtbcore.provider.ConnectionInfoProvider
import com.cynetia.rtbcore.provider.ConnectionInfoSnapshot
import com.cynetia.rtbcore.provider.DeviceInfoProvider
import com.cynetia.rtbcore.provider.DeviceInfoSnapshot
import com.cynetia.rtbcore.provider.GeoSnapshot
import com.cynetia.rtbcore.provider.PrivacyProvider
import com.cynetia.rtbcore.provider.PrivacySnapshot
import com.cynetia.rtbcore.provider.RequestExtrasProvider
import com.cynetia.rtbcore.provider.RequestExtrasSnapshot
import com.cynetia.rtbcore.provider.RequestIdProvider
import com.cynetia.rtbcore.provider.ScreenInfoProvider
import com.cynetia.rtbcore.provider.ScreenInfoSnapshot
import com.cynetia.rtbcore.provider.SdkConfigProvider
import com.cynetia.rtbcore.provider.SdkConfigSnapshot
import com.cynetia.rtbcore.provider.UserAgentProvider
import com.cynetia.rtbcore.provider.UserAgentSnapshot
import com.cynetia.rtbcore.request.DaroAdFormat
import com.cynetia.rtbcore.request.DaroAdRequest
import com.cynetia.rtbcore.request.DaroAdRequestBuildError
import com.cynetia.rtbcore.request.DaroAdRequestBuildResult
import com.cynetia.rtbcore.request.DaroAdRequestBuilder
import com.cynetia.rtbcore.request.DaroAdRequestInput
import com.cynetia.rtbcore.request.DaroAdSize
import com.cynetia.rtbcore.request.DaroMediationContext
import com.cynetia.rtbcore.request.DaroPlacementSpec
import com.cynetia.rtbcore.request.DaroSizeUnit
import com.cynetia.rtbcore.request.DaroVideoPlacement
import com.cynetia.rtbcore.request.DaroWireAdRequest
import com.cynetia.rtbcore.request.DaroWireBodyEncoding
import com.cynetia.rtbcore.serialize.DaroTransportImpOverlay
import com.cynetia.rtbcore.serialize.DaroTransportOverlay
import com.cynetia.rtbcore.serialize.DaroTransportOverlaySerializer
import com.cynetia.rtbcore.serialize.NativeRequestSerializer

/**
 * Stateless apart from its injected providers; each build call reads fresh snapshots, so no values
 * are cached between calls.
 */
class DefaultDaroAdRequestBuilder(
    private val sdkConfigProvider: SdkConfigProvider,
    private val appInfoProvider: AppInfoProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val userAgentProvider: UserAgentProvider,
    private val advertisingIdentityProvider: AdvertisingIdentityProvider,
    private val connectionInfoProvider: ConnectionInfoProvider,
    private val screenInfoProvider: ScreenInfoProvider,
    private val privacyProvider: PrivacyProvider,
    private val requestExtrasProvider: RequestExtrasProvider,
    private val requestIdProvider: RequestIdProvider
) : DaroAdRequestBuilder {

    /**
     * Returns Success only when both validation stages pass; otherwise Failure carries the first
     * DaroAdRequestBuildError hit, and no request id is generated.
     */
    override suspend fun build(input: DaroAdRequestInput): DaroAdRequestBuildResult {
        // Raw-input validation runs before any provider is queried, so malformed input costs no
        // snapshot calls.
        validateInput(input)?.let { error -> return DaroAdRequestBuildResult.Failure(error) }

        // Each provider is read exactly once here; every helper below gets these values as
        // parameters instead of calling the providers again.
        val sdkConfig = sdkConfigProvider.snapshot()
        val appInfo = appInfoProvider.snapshot()
        val deviceInfo = deviceInfoProvider.snapshot()
        val userAgent = userAgentProvider.snapshot()
        val advertisingIdentity = advertisingIdentityProvider.snapshot()
        val connection = connectionInfoProvider.snapshot()
        val screen = screenInfoProvider.snapshot()
        val privacy = privacyProvider.snapshot()
        val extras = requestExtrasProvider.snapshot()

        // This second stage has to wait for the screen snapshot, because unit conversion to pixels
        // or dips depends on it.
        validateNormalized(input, screen)?.let { error -> return DaroAdRequestBuildResult.Failure(error) }

        // The advertising id is used only if both the per-request option and the privacy snapshot
        // allow it; the resulting decision supplies the ifa, dnt and lmt fields of the device.
        val decision = PrivacyGate.evaluate(
            adidRequested = input.options.allowAdvertisingId,
            privacy = privacy,
            advertisingIdentity = advertisingIdentity
        )

        val request = assemble(
            input = input,
            sdkConfig = sdkConfig,
            appInfo = appInfo,
            deviceInfo = deviceInfo,
            userAgent = userAgent,
            connection = connection,
            screen = screen,
            privacy = privacy,
            extras = extras,
            decision = decision
        )

        // The overlay carries data kept outside the OrtbRequest model (app key, build number,
        // device ids, ad unit as tagId) and is merged in only at serialization.
        val transportOverlay = assembleTransportOverlay(
            input = input,
            sdkConfig = sdkConfig,
            appInfo = appInfo,
            deviceInfo = deviceInfo
        )

        // The result holds both the structured request and its encoded bytes, and the body
        // encoding is fixed to the transport-overlay JSON form.
        return DaroAdRequestBuildResult.Success(
            DaroAdRequest(
                request = request,
                wire = DaroWireAdRequest(
                    bodyEncoding = DaroWireBodyEncoding.DARO_TRANSPORT_OVERLAY_JSON,
                    bodyBytes = DaroTransportOverlaySerializer.serialize(request, transportOverlay)
                )
            )
        )
    }

    /**
     * Returns null when the input is acceptable. Each format must be paired with its matching
     * placement subtype, or the result is MISSING_PLACEMENT_SPEC.
     */
    private fun validateInput(input: DaroAdRequestInput): DaroAdRequestBuildError? {
        // Only space, tab, LF, CR, vertical tab and form feed are trimmed, so "\t \n" is rejected
        // while an id made only of other whitespace such as U+00A0 passes.
        if (input.adUnitId.trim(' ', '\t', '\n', '\r', '\u000b', '\u000c').isEmpty()) {
            return DaroAdRequestBuildError.INVALID_AD_UNIT_ID
        }

        when (input.format) {
            DaroAdFormat.BANNER -> {
                val banner = input.placement as? DaroPlacementSpec.Banner
                    ?: return DaroAdRequestBuildError.MISSING_PLACEMENT_SPEC
                // Checked in the size's own unit; a zero or negative width or height fails here
                // before any conversion.
                if (!banner.size.isLogicalSizePositive()) {
                    return DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC
                }
                validateVideoSpecInput(input)?.let { return it }
                val videoSpec = input.videoSpec
                // A banner video must match the banner's raw numbers, e.g. banner 320x50 with
                // video 300x250 gives INVALID_VIDEO_SPEC. Units are not compared here.
                if (videoSpec != null && (videoSpec.width != banner.size.width || videoSpec.height != banner.size.height)) {
                    return DaroAdRequestBuildError.INVALID_VIDEO_SPEC
                }
            }

            DaroAdFormat.NATIVE -> {
                input.placement as? DaroPlacementSpec.Native
                    ?: return DaroAdRequestBuildError.MISSING_PLACEMENT_SPEC
                val spec = input.nativeSpec
                // The spec must exist and must serialize through buildJson; a null result from
                // buildJson counts as invalid, so assembleImp can rely on a native spec being
                // present.
                if (spec == null || NativeRequestSerializer.buildJson(spec) == null) {
                    return DaroAdRequestBuildError.INVALID_NATIVE_SPEC
                }
            }

            DaroAdFormat.INTERSTITIAL -> {
                val placement = input.placement as? DaroPlacementSpec.Interstitial
                    ?: return DaroAdRequestBuildError.MISSING_PLACEMENT_SPEC
                if (!placement.size.isLogicalSizePositive()) {
                    return DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC
                }
                // Interstitial and rewarded placements accept an optional video spec under the
                // same rules as banners, but without the size-match check.
                validateVideoSpecInput(input)?.let { return it }
            }

            DaroAdFormat.REWARDED -> {
                val placement = input.placement as? DaroPlacementSpec.Rewarded
                    ?: return DaroAdRequestBuildError.MISSING_PLACEMENT_SPEC
                if (!placement.size.isLogicalSizePositive()) {
                    return DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC
                }
                validateVideoSpecInput(input)?.let { return it }
            }
        }
        return null
    }

    /**
     * Repeats the size checks after conversion, catching sizes that are positive as given but not
     * after normalization against the screen.
     */
    private fun validateNormalized(
        input: DaroAdRequestInput,
        screen: ScreenInfoSnapshot
    ): DaroAdRequestBuildError? {
        when (input.format) {
            DaroAdFormat.BANNER -> {
                // The cast cannot fail after validateInput, but the null check keeps this method
                // from throwing if it is ever called on its own.
                val banner = input.placement as? DaroPlacementSpec.Banner
                if (banner != null && !banner.size.isNormalizedSizePositive(screen)) return DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC
                validateVideoSpecNormalized(input, screen)?.let { return it }
            }

            // Native placements have no size, so there is nothing to normalize.
            DaroAdFormat.NATIVE -> Unit

            DaroAdFormat.INTERSTITIAL,
            DaroAdFormat.REWARDED -> {
                val placementSize = input.placement.sizeOrNull()
                if (placementSize != null && !placementSize.isNormalizedSizePositive(screen)) {
                    return DaroAdRequestBuildError.INVALID_PLACEMENT_SPEC
                }
                validateVideoSpecNormalized(input, screen)?.let { return it }
            }
        }
        return null
    }

    /**
     * A missing video spec is valid, since video is optional for every format that calls this.
     */
    private fun validateVideoSpecInput(input: DaroAdRequestInput): DaroAdRequestBuildError? {
        val videoSpec = input.videoSpec ?: return null
        if (videoSpec.width <= 0 || videoSpec.height <= 0) return DaroAdRequestBuildError.INVALID_VIDEO_SPEC
        if (videoSpec.mimes.isEmpty() || videoSpec.protocols.isEmpty()) {
            return DaroAdRequestBuildError.INVALID_VIDEO_SPEC
        }
        // The rewarded flag must be true for REWARDED and false for BANNER and INTERSTITIAL; a
        // rewarded video on an interstitial is rejected.
        val expectedRewarded = input.format == DaroAdFormat.REWARDED
        if (videoSpec.rewarded != expectedRewarded) return DaroAdRequestBuildError.INVALID_VIDEO_SPEC
        // Only BANNER, INTERSTITIAL and REWARDED reach this method, so the else branch maps
        // INTERSTITIAL.
        val expectedPlacement = when (input.format) {
            DaroAdFormat.BANNER -> DaroVideoPlacement.INLINE
            DaroAdFormat.REWARDED -> DaroVideoPlacement.REWARDED
            else -> DaroVideoPlacement.INTERSTITIAL
        }
        if (videoSpec.placement != expectedPlacement) return DaroAdRequestBuildError.INVALID_VIDEO_SPEC
        return null
    }

    /**
     * The video spec has no unit of its own; it borrows the placement size's unit and falls back
     * to PIXEL when the placement has no size.
     */
    private fun validateVideoSpecNormalized(
        input: DaroAdRequestInput,
        screen: ScreenInfoSnapshot
    ): DaroAdRequestBuildError? {
        val videoSpec = input.videoSpec ?: return null
        val sourceSize = input.placement.sizeOrNull()
        val (width, height) = DaroAdSize(
            width = videoSpec.width,
            height = videoSpec.height,
            unit = sourceSize?.unit ?: DaroSizeUnit.PIXEL
        ).normalizeSizeToDips(screen)
        // A spec that is positive as given but becomes zero after dip conversion fails here with
        // INVALID_VIDEO_SPEC.
        return if (width > 0 && height > 0) {
            null
        } else {
            DaroAdRequestBuildError.INVALID_VIDEO_SPEC
        }
    }

    /**
     * Builds one OrtbRequest with a single impression; regs, user, geo and source ext drop out as
     * null when they have no data.
     */
    private fun assemble(
        input: DaroAdRequestInput,
        sdkConfig: SdkConfigSnapshot,
        appInfo: AppInfoSnapshot,
        deviceInfo: DeviceInfoSnapshot,
        userAgent: UserAgentSnapshot,
        connection: ConnectionInfoSnapshot,
        screen: ScreenInfoSnapshot,
        privacy: PrivacySnapshot,
        extras: RequestExtrasSnapshot,
        decision: PrivacyDecision
    ) = run {
        val impression = assembleImp(input, sdkConfig, screen, extras)
        // The id is generated once and used both as the request id and as source.tid, so the two
        // always match.
        val requestId = requestIdProvider.newRequestId()

        OrtbRequest(
            id = requestId,
            test = if (input.options.testMode) 1 else 0,
            tmax = input.options.timeoutMs,
            app = assembleApp(appInfo),
            device = assembleDevice(
                input = input,
                deviceInfo = deviceInfo,
                userAgent = userAgent,
                connection = connection,
                screen = screen,
                privacy = privacy,
                decision = decision
            ),
            regs = assembleRegs(privacy),
            user = assembleUser(privacy),
            source = assembleSource(requestId, sdkConfig),
            imp = listOf(impression)
        )
    }

    /**
     * OMID partner name and version come from the SDK config's ext map under the keys omidpn and
     * omidpv.
     */
    private fun assembleSource(requestId: String, sdkConfig: SdkConfigSnapshot): OrtbSource {
        val omidExt = OrtbSourceExt(
            omidPartnerName = sdkConfig.ext["omidpn"].stringOrNull(),
            omidPartnerVersion = sdkConfig.ext["omidpv"].stringOrNull()
        )
        return OrtbSource(
            tid = requestId,
            ext = omidExt.takeIf { it.toJsonOrNull() != null }
        )
    }

    /**
     * Only a non-empty JsonString passes: JsonString("") gives null, and so does a number or a
     * missing key.
     */
    private fun JsonValue?.stringOrNull(): String? {
        return (this as? JsonValue.JsonString)?.value?.takeIf { it.isNotEmpty() }
    }

    /**
     * The app id is always null here; only bundle, version and name come from the snapshot.
     */
    private fun assembleApp(appInfo: AppInfoSnapshot) = OrtbApp(
        id = null,
        bundle = appInfo.bundle,
        version = appInfo.version,
        name = appInfo.name
    )

    /**
     * ifa, dnt and lmt come from the privacy decision, not straight from the advertising identity
     * snapshot; w and h are the screen's pixel size.
     */
    private fun assembleDevice(
        input: DaroAdRequestInput,
        deviceInfo: DeviceInfoSnapshot,
        userAgent: UserAgentSnapshot,
        connection: ConnectionInfoSnapshot,
        screen: ScreenInfoSnapshot,
        privacy: PrivacySnapshot,
        decision: PrivacyDecision
    ) = OrtbDevice(
        ua = userAgent.ua,
        ifa = decision.ifa,
        dnt = decision.dnt,
        lmt = decision.lmt,
        devicetype = deviceInfo.deviceType.ortbValue,
        make = deviceInfo.make,
        model = deviceInfo.model,
        os = deviceInfo.os,
        osv = deviceInfo.osv,
        hwv = deviceInfo.hwv,
        language = deviceInfo.language,
        w = screen.widthPx,
        h = screen.heightPx,
        pxratio = screen.density,
        ppi = screen.ppi,
        connectionType = connection.connectionType,
        carrier = connection.carrier,
        geo = assembleGeo(input, privacy)
    )

    private fun assembleGeo(
        input: DaroAdRequestInput,
        privacy: PrivacySnapshot
    ): OrtbGeo? {
        // Geo is sent only when the request option and the privacy snapshot both allow it, and
        // only if the snapshot holds a geo.
        if (!input.options.allowLocation || !privacy.allowsLocation) return null
        val geo = privacy.geo ?: return null
        // Coordinates must be finite and inside the valid latitude/longitude ranges.
        val lat = geo.lat?.takeIf { it.isFinite() && it >= -90.0 && it <= 90.0 } ?: return null
        // An out-of-range or non-finite value drops the whole geo object rather than clamping it,
        // e.g. lon 200.0 or lat NaN gives no geo.
        val lon = geo.lon?.takeIf { it.isFinite() && it >= -180.0 && it <= 180.0 } ?: return null
        return OrtbGeo(
            lat = lat,
            lon = lon,
            accuracy = geo.normalizedAccuracy()
        )
    }

    /**
     * A null, zero or negative accuracy becomes DEFAULT_UNKNOWN_GEO_ACCURACY_METERS; e.g. accuracy
     * 0 gives 1000 and 25 stays 25.
     */
    private fun GeoSnapshot.normalizedAccuracy(): Int {
        return accuracy?.takeIf { it > 0 } ?: DEFAULT_UNKNOWN_GEO_ACCURACY_METERS
    }

    /**
     * Each tri-state Boolean maps true to 1, false to 0 and null to null, so an unknown flag is
     * omitted instead of reported as 0.
     */
    private fun assembleRegs(privacy: PrivacySnapshot) = OrtbRegs(
        coppa = when {
            privacy.coppa == true -> 1
            privacy.coppa == false -> 0
            else -> null
        },
        gdpr = when {
            privacy.gdprApplies == true -> 1
            privacy.gdprApplies == false -> 0
            else -> null
        },
        usPrivacy = privacy.usPrivacy,
        gpp = privacy.gpp,
        gppSid = privacy.gppSid
    ).takeIf {
        // The regs object is dropped when every field is null; e.g. coppa=false alone still gives
        // regs with coppa 0.
        it.coppa != null || it.gdpr != null || it.usPrivacy != null ||
            it.gpp != null || it.gppSid != null
    }

    /**
     * User is sent only to carry the TCF consent string; without one there is no user object.
     */
    private fun assembleUser(privacy: PrivacySnapshot): OrtbUser? {
        return privacy.tcfConsent?.let { OrtbUser(consent = it) }
    }

    private fun assembleImp(
        input: DaroAdRequestInput,
        sdkConfig: SdkConfigSnapshot,
        screen: ScreenInfoSnapshot,
        extras: RequestExtrasSnapshot
    ): OrtbImp {
        // Interstitial and rewarded are full screen (instl 1); banner and native get 0.
        val isFullscreen = input.format == DaroAdFormat.INTERSTITIAL || input.format == DaroAdFormat.REWARDED
        val instl = if (isFullscreen) 1 else 0
        // rwdd is 1 for rewarded, 0 for a banner that carries video, and null (omitted) for
        // native, interstitial and a banner without video.
        val rewarded = when {
            input.format == DaroAdFormat.REWARDED -> 1
            input.format == DaroAdFormat.BANNER && input.videoSpec != null -> 0
            else -> null
        }

        var banner: OrtbBanner? = null
        var video: OrtbVideo? = null
        var native: OrtbNative? = null

        when (input.format) {
            DaroAdFormat.BANNER -> {
                val placement = input.placement as? DaroPlacementSpec.Banner
                if (placement != null) {
                    // A banner with video is sized in dips, and in pixels otherwise; the same
                    // width and height go to the banner, its format entry and the video below.
                    val (width, height) = if (input.videoSpec != null) {
                        placement.size.normalizeSizeToDips(screen)
                    } else {
                        placement.size.normalizeSizeToPixels(screen)
                    }
                    banner = OrtbBanner(
                        w = width,
                        h = height,
                        format = listOf(OrtbFormat(width, height)),
                        pos = placement.position.ortbValue,
                        topframe = 1,
                        api = listOf(5, 7)
                    )
                    // Video sits beside the banner only when a video spec is given; apart from
                    // size, mimes, protocols and position, the arguments are fixed values.
                    input.videoSpec?.let { spec ->
                        video = OrtbVideo(
                            width,
                            height,
                            spec.mimes,
                            spec.protocols,
                            1,
                            0,
                            0,
                            listOf(7),
                            null,
                            2,
                            4,
                            placement.position.ortbValue,
                            2,
                            120,
                            0,
                            1,
                            listOf(2),
                            null,
                            listOf(6)
                        )
                    }
                }
            }

            DaroAdFormat.NATIVE -> {
                val spec = input.nativeSpec
                // serialize is called separately from the buildJson check done in validation; if
                // it returns null, the impression carries no native object.
                val serializedRequest = spec?.let { NativeRequestSerializer.serialize(it) }
                if (spec != null && serializedRequest != null) {
                    native = OrtbNative(
                        request = serializedRequest,
                        ver = spec.version,
                        api = listOf(7)
                    )
                }
            }

            DaroAdFormat.INTERSTITIAL,
            DaroAdFormat.REWARDED -> {
                // Full-screen formats always get a video object and never a banner, even without a
                // video spec.
                video = assembleVideo(input, screen)
            }
        }

        return OrtbImp(
            id = "1",
            secure = 1,
            sdkName = sdkConfig.sdkName,
            sdkVersion = sdkConfig.sdkVersion,
            instl = instl,
            rwdd = rewarded,
            banner = banner,
            video = video,
            native = native,
            ext = assembleImpExt(input.mediation, extras)
        )
    }

    /**
     * Without a spec, the video takes the screen's pixel size. With a spec, it uses the spec's
     * size in the placement's unit. Either way, the size is then converted to dips.
     */
    private fun assembleVideo(
        input: DaroAdRequestInput,
        screen: ScreenInfoSnapshot
    ): OrtbVideo {
        val videoSpec = input.videoSpec
        val (width, height) = (if (videoSpec == null) {
            DaroAdSize(
                width = screen.widthPx,
                height = screen.heightPx,
                unit = DaroSizeUnit.PIXEL
            )
        } else {
            DaroAdSize(
                width = videoSpec.width,
                height = videoSpec.height,
                unit = input.placement.sizeOrNull()?.unit ?: DaroSizeUnit.PIXEL
            )
        }).normalizeSizeToDips(screen)
        return OrtbVideo(
            width,
            height,
            videoSpec?.mimes ?: DEFAULT_FULLSCREEN_VIDEO_MIMES,
            videoSpec?.protocols ?: DEFAULT_FULLSCREEN_VIDEO_PROTOCOLS,
            1,
            1,
            5,
            FULLSCREEN_API_FRAMEWORKS,
            FULLSCREEN_COMPANION_TYPES,
            5,
            3,
            7
        )
    }

    /**
     * The ad unit id travels only here, as the single imp overlay's tagId, to match the one
     * impression in the request.
     */
    private fun assembleTransportOverlay(
        input: DaroAdRequestInput,
        sdkConfig: SdkConfigSnapshot,
        appInfo: AppInfoSnapshot,
        deviceInfo: DeviceInfoSnapshot
    ) = DaroTransportOverlay(
        appKey = sdkConfig.appKey,
        appBundleLongVersion = appInfo.buildNumber,
        sdkName = sdkConfig.sdkName,
        sdkVersion = sdkConfig.sdkVersion,
        gaid = deviceInfo.deviceId,
        vid = deviceInfo.idfv,
        imp = listOf(
            DaroTransportImpOverlay(
                tagId = input.adUnitId
            )
        )
    )

    /**
     * Builds imp.ext with mediation first and then extras. It returns null when neither has
     * content, so an empty ext object is never sent.
     */
    private fun assembleImpExt(
        mediation: DaroMediationContext?,
        extras: RequestExtrasSnapshot
    ): OrtbImpExt? {
        val mediationObject = mediation?.toJsonOrNull()
        val entries = buildList {
            // A mediation context whose fields are all null yields no entry, e.g. only extras are
            // sent in that case.
            if (mediation != null && mediationObject != null) add("mediation" to mediationObject)
            if (extras.values.isNotEmpty()) add("extras" to extras.values.toJsonObject())
        }
        if (entries.isEmpty()) return null
        return OrtbImpExt(JsonValue.JsonObject(entries))
    }

    /**
     * Adds only the non-null fields, in a fixed order; all three null gives null, so callers can
     * skip empty mediation.
     */
    private fun DaroMediationContext.toJsonOrNull(): JsonValue? {
        val entries = buildList<Pair<String, JsonValue>> {
            platform?.let { add("platform" to JsonValue.JsonString(it)) }
            adapterVersion?.let { add("adapterVersion" to JsonValue.JsonString(it)) }
            networkName?.let { add("networkName" to JsonValue.JsonString(it)) }
        }
        return if (entries.isEmpty()) null else JsonValue.JsonObject(entries)
    }

    /**
     * Native placements carry no size, so callers fall back to PIXEL or skip size checks.
     */
    private fun DaroPlacementSpec.sizeOrNull(): DaroAdSize? {
        return when (this) {
            is DaroPlacementSpec.Banner -> size
            is DaroPlacementSpec.Interstitial -> size
            is DaroPlacementSpec.Rewarded -> size
            is DaroPlacementSpec.Native -> null
        }
    }

    /**
     * Compares the raw numbers, ignoring units, as the first validation stage needs no screen
     * data.
     */
    private fun DaroAdSize.isLogicalSizePositive(): Boolean = width > 0 && height > 0

    /**
     * Converts to pixels first, so the result depends on the screen snapshot passed in.
     */
    private fun DaroAdSize.isNormalizedSizePositive(screen: ScreenInfoSnapshot): Boolean {
        val (width, height) = normalizeSizeToPixels(screen)
        return width > 0 && height > 0
    }

    private companion object {
        /**
         * Fallback accuracy in meters, used when the geo snapshot reports none or a non-positive
         * value.
         */
        const val DEFAULT_UNKNOWN_GEO_ACCURACY_METERS = 1000
    }
}
