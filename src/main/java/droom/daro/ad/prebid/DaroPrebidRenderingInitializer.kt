/*
 * Initializes Prebid rendering with the application context and two fixed string arguments on
 * every call.
 */
package droom.daro.ad.prebid

import android.content.Context
import org.prebid.mobile.daro.DaroPrebidRendering

internal object DaroPrebidRenderingInitializer {
    fun ensureInitialized(context: Context) {
        DaroPrebidRendering.initialize(
            context.applicationContext,
            "examplepartner",
            "26.10.900-rc.1",
        )
    }
}
