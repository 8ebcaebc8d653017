/*
 * Checks how DARO ad-request inputs turn into OpenRTB requests and into the factory's JSON wire
 * body. The helpers feed fixed snapshot providers into makeDefaultDaroAdRequestBuilder, so each
 * test varies one thing: the input, the privacy snapshot, the advertising identity or the screen
 * density. Tests then read back either the typed request or the parsed wire JSON. They cover the
 * sections of each format, input validation errors, privacy gating of ifa, lmt and dnt, geo
 * opt-ins, when regs and user appear, and size normalization.
 */
package droom.daro.ad.network

import android.provider.Settings
import com.cynetia.rtbcore.json.OrderedJsonMap
import com.cynetia.rtbcore.makeDefaultDaroAdRequestBuilder
import com.cynetia.rtbcore.makeUuidRequestIdProvider
import com.cynetia.rtbcore.provider.*
import com.cynetia.rtbcore.request.*
import com.cynetia.rtbcore.request.DaroAdRequestBuildError.*
import com.cynetia.rtbcore.request.DaroSizeUnit.DENSITY_INDEPENDENT
import com.cynetia.rtbcore.request.DaroSizeUnit.PIXEL
import com.cynetia.rtbcore.request.DaroVideoPlacement.INLINE
import droom.daro.ad.DaroPrivacySignals
import droom.daro.core.bid.provider.AdvertisingIdProvider
import droom.daro.core.bid.provider.AppInfoProvider
import droom.daro.core.bid.provider.ConnectionInfoProvider
import droom.daro.core.bid.provider.DeviceInfoProvider
import droom.daro.core.bid.provider.PrivacySnapshotProvider
import droom.daro.core.bid.provider.RequestExtrasProvider
import droom.daro.core.bid.provider.ScreenInfoProvider
import droom.daro.core.bid.provider.SdkConfigProvider
import droom.daro.core.bid.provider.UserAgentProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DaroRtbAdRequestTest {
    /**
     * Shared by the providers and by the factory test, which also writes the advertising_id secure
     * setting into this application's content resolver.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val noPrivacy = PrivacySnapshot(true, false, null, null, null, null, null, false)
    private val adId = AdvertisingIdentitySnapshot("ad-id", false, true)
    private val banner = DaroAdRequestInput("u", DaroAdFormat.BANNER, DaroPlacementSpec.Banner(DaroAdSize(320, 50, DENSITY_INDEPENDENT), DaroAdPosition.HEADER))
    /**
     * Same banner with a video spec sized exactly like the banner, which sizesNormalizeByFormat
     * expects to pass validation.
     */
    private val bannerVideo = banner.copy(videoSpec = DaroVideoRequestSpec(320, 50, INLINE, false))

    /**
     * Runs the builder inside runBlocking so each test stays synchronous. Density feeds both
     * density slots of the screen snapshot, and only density varies the screen between calls.
     */
    private fun build(input: DaroAdRequestInput, privacy: PrivacySnapshot = noPrivacy, id: AdvertisingIdentitySnapshot = adId, density: Double = 2.0) =
        runBlocking {
            makeDefaultDaroAdRequestBuilder(
                SdkConfigProvider(SdkConfigSnapshot("k", "sdk", "1", OrderedJsonMap())),
                AppInfoProvider(app, app.packageManager.getPackageInfo(app.packageName, 0)),
                DeviceInfoProvider(DeviceInfoSnapshot("Android", "15", "mk", "md", DaroDeviceType.PHONE, "en", "ad-id")),
                UserAgentProvider(UserAgentSnapshot("ua")),
                AdvertisingIdProvider(id),
                ConnectionInfoProvider(ConnectionInfoSnapshot(2, null)),
                ScreenInfoProvider(ScreenInfoSnapshot(1080, 1920, density, density, 320)),
                PrivacySnapshotProvider(privacy),
                RequestExtrasProvider(RequestExtrasSnapshot(OrderedJsonMap())),
                makeUuidRequestIdProvider(),
            ).build(input)
        }

    /**
     * Unwraps the built request. A Failure result fails the cast with ClassCastException, so any
     * validation error fails the calling test.
     */
    private fun ortb(input: DaroAdRequestInput, privacy: PrivacySnapshot = noPrivacy, id: AdvertisingIdentitySnapshot = adId) =
        (build(input, privacy, id) as DaroAdRequestBuildResult.Success).request.request

    /**
     * The inverse of ortb: a Success result fails the cast instead.
     */
    private fun err(input: DaroAdRequestInput, density: Double = 2.0) =
        (build(input, density = density) as DaroAdRequestBuildResult.Failure).error

    /**
     * Throws on a missing key, so a wire assertion on an absent section fails loudly.
     */
    private fun JsonElement.o(key: String) = jsonObject[key]!!
    /**
     * Returns primitive content as a string, so numbers compare as "320" and booleans or flags as
     * "0" or "1". A missing key gives null, and a non-primitive value throws.
     */
    private fun JsonElement.s(key: String) = jsonObject[key]?.jsonPrimitive?.content

    @Test
    fun factoryBuildsWireBodyForEachFormat() {
        // The advertising-ID client stub reads this setting, so every wire body is expected to
        // carry "gaid-1" both as gaid and as device.ifa.
        Settings.Secure.putString(app.contentResolver, "advertising_id", "gaid-1")
        val factory = DaroRtbAdRequestFactory("app-key")
        // Real display density, used below to derive the rewarded video width that the factory is
        // expected to send.
        val density = app.resources.displayMetrics.density
        fun wire(input: DaroAdRequestInput): JsonObject {
            // gdprApplies = true is what the regs.gdpr "1" assertion checks.
            val result = runBlocking { factory.build(app, input, DaroPrivacySignals(gdprApplies = true)) }
            val body = (result as DaroAdRequestBuildResult.Success).request.wire.bodyBytes.decodeToString()
            return Json.parseToJsonElement(body).jsonObject.also {
                assertEquals(listOf("app-key", "DARO Bid SDK", "gaid-1"), listOf(it.s("appKey"), it.s("sdkName"), it.s("gaid")))
                assertNotNull(it.s("sdkVersion"))
                assertEquals(app.packageName, it.o("app").s("bundle"))
                assertEquals(listOf("Android", "gaid-1", "0"), listOf(it.o("device").s("os"), it.o("device").s("ifa"), it.o("device").s("lmt")))
                assertEquals("1", it.o("regs").s("gdpr"))
                assertEquals(input.adUnitId, it.o("imp").jsonArray[0].s("tagid"))
            }
        }
        // Factory banners carry both a banner and a video section of the same 320x50 size, with
        // instl and rwdd both 0.
        val b = wire(factory.bannerInput("b-unit", 320, 50)).o("imp").jsonArray[0]
        assertEquals(listOf("320", "50", "320", "50", "0", "0"), listOf(b.o("banner").s("w"), b.o("banner").s("h"), b.o("video").s("w"), b.o("video").s("h"), b.s("instl"), b.s("rwdd")))
        val n = wire(factory.nativeInput("n-unit")).o("imp").jsonArray[0]
        // The native request is a JSON string nested inside native.request, so it is parsed a
        // second time.
        val nativeRequest = Json.parseToJsonElement(n.o("native").s("request")!!)
        assertEquals(listOf("1.2", "1.2", "0"), listOf(n.o("native").s("ver"), nativeRequest.s("ver"), n.s("instl")))
        assertEquals(listOf(1, 2, 3, 4, 12, 13, 6, 14), nativeRequest.o("assets").jsonArray.map { it.s("id")!!.toInt() })
        // Native impressions must carry no banner, video or rwdd keys.
        assertTrue(listOf("banner", "video", "rwdd").none { it in n.jsonObject })
        val r = wire(factory.rewardedInput("r-unit", 1080, 1920)).o("imp").jsonArray[0]
        // The rewarded size is in pixels, so the video width is 1080 divided by the real density,
        // rounded. For example, at density 1.5 the expected width is 720.
        assertEquals(listOf("1", "1", "${Math.round(1080 / density)}"), listOf(r.s("instl"), r.s("rwdd"), r.o("video").s("w")))
        assertNull(r.jsonObject["banner"])
        val i = wire(factory.interstitialInput("i-unit", 1080, 1920)).o("imp").jsonArray[0]
        // Interstitials set instl to 1 but leave rwdd out entirely, which s reports as null.
        assertEquals(listOf("1", null), listOf(i.s("instl"), i.s("rwdd")))
        assertNotNull(i.jsonObject["video"])
    }

    @Test
    fun rejectsBadInputsWithTheirError() {
        // A whitespace-only ad unit id counts as invalid.
        assertEquals(INVALID_AD_UNIT_ID, err(banner.copy(adUnitId = " \t\n")))
        // A banner format paired with the Native placement reports a missing spec, not an invalid
        // one.
        assertEquals(MISSING_PLACEMENT_SPEC, err(banner.copy(placement = DaroPlacementSpec.Native)))
        assertEquals(INVALID_PLACEMENT_SPEC, err(banner.copy(placement = DaroPlacementSpec.Banner(DaroAdSize(0, 50, PIXEL), DaroAdPosition.UNKNOWN))))
        // The density of 0.4 is what this case turns on: a 1x1 dp interstitial is expected to fail
        // placement validation.
        assertEquals(INVALID_PLACEMENT_SPEC, err(DaroAdRequestInput.interstitial("u", DaroAdSize(1, 1, DENSITY_INDEPENDENT), null), density = 0.4))
        // The video spec's 300x250 differs from the banner's 320x50, so it is rejected. The
        // matching bannerVideo passes.
        assertEquals(INVALID_VIDEO_SPEC, err(banner.copy(videoSpec = DaroVideoRequestSpec(300, 250, INLINE, false))))
        val fullscreen = DaroAdSize(1080, 1920, PIXEL)
        // Both combinations of video placement and flag shown here are rejected for a full-screen
        // rewarded input.
        assertEquals(INVALID_VIDEO_SPEC, err(DaroAdRequestInput.rewarded("u", fullscreen, DaroVideoRequestSpec(1080, 1920, DaroVideoPlacement.REWARDED, false))))
        assertEquals(INVALID_VIDEO_SPEC, err(DaroAdRequestInput.rewarded("u", fullscreen, DaroVideoRequestSpec(1080, 1920, DaroVideoPlacement.INTERSTITIAL, true))))
        val title = DaroNativeAssetSpec(1, true, DaroNativeAssetKind.TITLE, emptyMap())
        // Two assets share id 1, differing only in kind, and that is rejected as a bad native
        // spec.
        assertEquals(INVALID_NATIVE_SPEC, err(DaroAdRequestInput.native("u", DaroNativeRequestSpec("1.2", 1, 1, listOf(title, title.copy(kind = DaroNativeAssetKind.IMG))))))
    }

    @Test
    fun privacyGateDecidesIfaLmtAndDnt() {
        // With every permission granted, ifa passes through and lmt and dnt are both 0.
        assertEquals(Triple("ad-id", 0, 0), ortb(banner).device.let { Triple(it.ifa, it.lmt, it.dnt) })
        // The per-request option drops ifa even though the privacy snapshot allows it.
        assertNull(ortb(banner.copy(options = DaroRequestOptions(allowAdvertisingId = false))).device.ifa)
        // Denial from the privacy snapshot drops ifa and also sets lmt to 1.
        assertEquals(null to 1, ortb(banner, noPrivacy.copy(advertisingIdAllowed = false)).device.let { it.ifa to it.lmt })
        // Only lmt is checked here: this identity snapshot alone is expected to set lmt to 1.
        assertEquals(1, ortb(banner, id = AdvertisingIdentitySnapshot(null, true, false)).device.lmt)
        // The privacy snapshot's doNotTrack flag sets dnt to 1.
        assertEquals(1, ortb(banner, noPrivacy.copy(doNotTrack = true)).device.dnt)
    }

    @Test
    fun geoNeedsBothOptInsAndValidCoordinates() {
        // Accuracy 0 in the snapshot comes out as 1000.0 in the request below.
        val located = noPrivacy.copy(allowsLocation = true, geo = GeoSnapshot(37.5, 127.0, 0))
        val optIn = banner.copy(options = DaroRequestOptions(allowLocation = true))
        assertEquals(listOf(37.5, 127.0, 1000.0), ortb(optIn, located).device.geo!!.let { listOf(it.lat, it.lon, it.accuracy.toDouble()) })
        // Geo needs the request option as well as the privacy flag. Either one alone yields no
        // geo.
        assertNull(ortb(banner, located).device.geo)
        assertNull(ortb(optIn, located.copy(allowsLocation = false)).device.geo)
        // A latitude of 91 is outside ±90, so the geo is dropped even with both opt-ins.
        assertNull(ortb(optIn, located.copy(geo = GeoSnapshot(91.0, 127.0, 5))).device.geo)
    }

    @Test
    fun regsAndUserOnlyWhenSignalsExist() {
        // The default snapshot carries no coppa or consent, so both sections are omitted rather
        // than sent empty.
        ortb(banner).let { assertNull(it.regs); assertNull(it.user) }
        ortb(banner, noPrivacy.copy(coppa = false, tcfConsent = "tcf")).let {
            // An explicit coppa = false still creates regs, with coppa 0.
            assertEquals(0, it.regs!!.coppa)
            assertEquals("tcf", it.user!!.consent)
        }
    }

    @Test
    fun sizesNormalizeByFormat() {
        // 320x50 dp at density 2.0 becomes 640x100. A plain banner has no video and no rwdd.
        ortb(banner).imp[0].let { assertEquals(640 to 100, it.banner!!.w to it.banner!!.h); assertNull(it.video); assertNull(it.rwdd) }
        // When a video spec is present, both banner and video stay at 320x50 instead of being
        // scaled. HEADER shows up as pos 4.
        ortb(bannerVideo).imp[0].let { assertEquals(listOf(320, 50, 320, 50, 4), listOf(it.banner!!.w, it.banner!!.h, it.video!!.w, it.video!!.h, it.banner!!.pos)) }
        val rewarded = DaroAdRequestInput.rewarded("u", DaroAdSize(1080, 1920, PIXEL), null)
        // The rewarded size is already in pixels, so 1080x1920 divided by density 2.0 gives
        // 540x960.
        assertEquals(540 to 960, ortb(rewarded).imp[0].video!!.let { it.w to it.h })
    }
}
