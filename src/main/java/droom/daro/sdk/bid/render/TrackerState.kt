package droom.daro.sdk.bid.render

/**
 * States of a render failure tracker; it leaves ACTIVE once and never returns.
 */
internal enum class TrackerState {
    ACTIVE,
    FAILURE_REPORTED,
    RENDER_SUCCEEDED,
    DESTROYED,
}
