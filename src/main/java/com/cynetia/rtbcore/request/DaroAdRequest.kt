package com.cynetia.rtbcore.request

import com.cynetia.rtbcore.model.ortb.OrtbRequest

/** Turns an input into a bid request. */
interface DaroAdRequestBuilder {
    suspend fun build(input: DaroAdRequestInput): DaroAdRequestBuildResult
}

/** Why an input could not become a request. */
enum class DaroAdRequestBuildError {
    INVALID_AD_UNIT_ID,
    MISSING_PLACEMENT_SPEC,
    INVALID_PLACEMENT_SPEC,
    INVALID_VIDEO_SPEC,
    INVALID_NATIVE_SPEC,
}

sealed class DaroAdRequestBuildResult {
    data class Success(val request: DaroAdRequest) : DaroAdRequestBuildResult()

    data class Failure(val error: DaroAdRequestBuildError) : DaroAdRequestBuildResult()
}

/** A built request: the ORTB model and the body sent on the wire. */
data class DaroAdRequest(
    val request: OrtbRequest,
    val wire: DaroWireAdRequest,
)

/** How the wire body is encoded. */
enum class DaroWireBodyEncoding {
    DARO_TRANSPORT_OVERLAY_JSON,
}

/** The request body as sent. */
class DaroWireAdRequest(
    val bodyEncoding: DaroWireBodyEncoding,
    val bodyBytes: ByteArray,
)
