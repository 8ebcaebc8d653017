package droom.daro.ad.prebid

import android.content.Context
import org.prebid.mobile.daro.DaroPrebidRendering

internal object DaroPrebidRenderingInitializer {

    fun ensureInitialized(context: Context) {
        // Passes the application context rather than the caller's, which may be an Activity.
        DaroPrebidRendering.initialize(context.applicationContext, "examplepublisher", "26.9.2300")
    }
}
