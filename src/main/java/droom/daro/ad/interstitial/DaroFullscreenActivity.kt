package droom.daro.ad.interstitial

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * The Activity behind this context, unwrapping ContextWrappers; null when there is none.
 */
internal fun Context.fullscreenActivityOrNull(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * A fullscreen ad can be shown over this Activity only while it is neither finishing nor destroyed.
 */
internal fun Activity.isUsableFullscreenActivity(): Boolean = !isFinishing && !isDestroyed
