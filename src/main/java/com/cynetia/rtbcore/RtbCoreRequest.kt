/*
 * Factory functions for the request side. One wires ten providers into
 * DefaultDaroAdRequestBuilder, which reads each request's state from them; the other returns a
 * request id provider backed by random UUIDs. Both return interfaces, so callers depend only on
 * DaroAdRequestBuilder and RequestIdProvider. The parameters are passed by name, so two of them
 * are renamed on the way: advertisingIdProvider becomes advertisingIdentityProvider and
 * privacySnapshotProvider becomes privacyProvider.
 */
package com.cynetia.rtbcore

import com.cynetia.rtbcore.builder.DefaultDaroAdRequestBuilder
import com.cynetia.rtbcore.provider.AdvertisingIdentityProvider
import com.cynetia.rtbcore.provider.AppInfoProvider
import com.cynetia.rtbcore.provider.ConnectionInfoProvider
import com.cynetia.rtbcore.provider.DeviceInfoProvider
import com.cynetia.rtbcore.provider.PrivacyProvider
import com.cynetia.rtbcore.provider.RequestExtrasProvider
import com.cynetia.rtbcore.provider.RequestIdProvider
import com.cynetia.rtbcore.provider.ScreenInfoProvider
import com.cynetia.rtbcore.provider.SdkConfigProvider
import com.cynetia.rtbcore.provider.UserAgentProvider
import com.cynetia.rtbcore.request.DaroAdRequestBuilder
import java.util.UUID

/** The request builder reading each request's state from the given providers. */
fun makeDefaultDaroAdRequestBuilder(
    sdkConfigProvider: SdkConfigProvider,
    appInfoProvider: AppInfoProvider,
    deviceInfoProvider: DeviceInfoProvider,
    userAgentProvider: UserAgentProvider,
    advertisingIdProvider: AdvertisingIdentityProvider,
    connectionInfoProvider: ConnectionInfoProvider,
    screenInfoProvider: ScreenInfoProvider,
    privacySnapshotProvider: PrivacyProvider,
    requestExtrasProvider: RequestExtrasProvider,
    requestIdProvider: RequestIdProvider,
): DaroAdRequestBuilder = DefaultDaroAdRequestBuilder(
    sdkConfigProvider = sdkConfigProvider,
    appInfoProvider = appInfoProvider,
    deviceInfoProvider = deviceInfoProvider,
    userAgentProvider = userAgentProvider,
    advertisingIdentityProvider = advertisingIdProvider,
    connectionInfoProvider = connectionInfoProvider,
    screenInfoProvider = screenInfoProvider,
    privacyProvider = privacySnapshotProvider,
    requestExtrasProvider = requestExtrasProvider,
    requestIdProvider = requestIdProvider,
)

/** Request ids as random UUID strings. */
fun makeUuidRequestIdProvider(): RequestIdProvider = object : RequestIdProvider {
    // Each call makes a fresh random (version 4) UUID as a 36-character string with hyphens, so
    // ids differ from request to request.
    override fun newRequestId(): String = UUID.randomUUID().toString()
}
