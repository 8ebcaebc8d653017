/*
 * Defines the ad tracking events; a render failure carries its serialized diagnostics as
 * properties.
 */
package droom.daro.ad.core.tracking

internal sealed interface DaroAdEvent {
    val eventName: String
    val eventProperties: String

    data class RenderFailure(
        override val eventProperties: String,
    ) : DaroAdEvent {
        override val eventName: String = "ad_render_failure"
    }
}
