package com.cynetia.rtbcore.privacy

import com.cynetia.rtbcore.provider.AdvertisingIdentitySnapshot
import com.cynetia.rtbcore.provider.PrivacySnapshot

/**
 * The device's ifa, dnt and lmt as the privacy gate decided them.
 */
data class PrivacyDecision(
    val ifa: String?,
    val dnt: Int,
    val lmt: Int,
)

/**
 * Decides which advertising id and tracking flags a request may carry.
 */
object PrivacyGate {
    /**
     * The id is sent only when the caller asked for it, privacy allows it and the identity has one.
     * Ad tracking counts as limited when the id is not allowed or is the all-zero id.
     */
    fun evaluate(
        adidRequested: Boolean,
        privacy: PrivacySnapshot,
        advertisingIdentity: AdvertisingIdentitySnapshot,
    ): PrivacyDecision = PrivacyDecision(
        ifa = advertisingIdentity.advertisingId.takeIf {
            adidRequested && privacy.advertisingIdAllowed && advertisingIdentity.isAdvertisingIdAvailable
        },
        dnt = if (privacy.doNotTrack) 1 else 0,
        lmt = if (!privacy.advertisingIdAllowed || advertisingIdentity.isZeroAdvertisingId) 1 else 0,
    )
}
