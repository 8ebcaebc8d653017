package com.cynetia.rtbcore.provider

/** Supplies the SDK configuration for one request. */
interface SdkConfigProvider {
    fun snapshot(): SdkConfigSnapshot
}

/** Supplies the host app's identity. */
interface AppInfoProvider {
    fun snapshot(): AppInfoSnapshot
}

/** Supplies the device description. */
interface DeviceInfoProvider {
    fun snapshot(): DeviceInfoSnapshot
}

/** Supplies the user agent. */
interface UserAgentProvider {
    fun snapshot(): UserAgentSnapshot
}

/** Supplies the advertising identity. */
interface AdvertisingIdentityProvider {
    fun snapshot(): AdvertisingIdentitySnapshot
}

/** Supplies the network connection state. */
interface ConnectionInfoProvider {
    fun snapshot(): ConnectionInfoSnapshot
}

/** Supplies the screen metrics. */
interface ScreenInfoProvider {
    fun snapshot(): ScreenInfoSnapshot
}

/** Supplies the privacy signals and location. */
interface PrivacyProvider {
    fun snapshot(): PrivacySnapshot
}

/** Supplies extra values for the impression ext. */
interface RequestExtrasProvider {
    fun snapshot(): RequestExtrasSnapshot
}

/** Hands out a new id for each request. */
interface RequestIdProvider {
    fun newRequestId(): String
}
