/*
 * Reports the screen size in pixels. On Android 11 (API 30, R) and later it uses the window
 * metrics API. On older releases it falls back to the deprecated real display metrics, and both
 * public methods share realMetrics for that path.
 */
package org.prebid.mobile.rendering.utils.helpers;

import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class Utils {
    private Utils() {
    }

    /**
     * Width of the current window in pixels (API 30+), else of the default display's real metrics.
     */
    public static int getScreenWidth(WindowManager windowManager) {
        // On API 30+ the bounds belong to the current window, which in multi-window mode can be
        // smaller than the physical display. The fallback always gives the full real display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return windowManager.getCurrentWindowMetrics().getBounds().width();
        }
        return realMetrics(windowManager).widthPixels;
    }

    /**
     * Height counterpart of {@link #getScreenWidth(WindowManager)}.
     */
    public static int getScreenHeight(WindowManager windowManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return windowManager.getCurrentWindowMetrics().getBounds().height();
        }
        return realMetrics(windowManager).heightPixels;
    }

    /**
     * The suppression covers getDefaultDisplay and getRealMetrics, which are deprecated on newer
     * releases; this path only runs below API 30.
     */
    @SuppressWarnings("deprecation")
    private static DisplayMetrics realMetrics(WindowManager windowManager) {
        // A fresh DisplayMetrics is created on each call and getRealMetrics fills it in place.
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }
}
