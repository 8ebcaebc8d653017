package droom.daro.ad.core.tracking

/**
 * Sends ad events somewhere; report returns at once.
 */
internal interface DaroAdEventReporting {
    fun report(event: DaroAdEvent, context: DaroAdEventContext)
}
