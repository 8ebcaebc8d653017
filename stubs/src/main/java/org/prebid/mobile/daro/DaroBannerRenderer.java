/*
 * Stand-in for the fork's banner renderer (org.prebid.mobile.daro.DaroBannerRenderer): shows a
 * plain view of the requested size in the container instead of rendering the creative.
 */
package org.prebid.mobile.daro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public final class DaroBannerRenderer {
    private final Context context;
    private final FrameLayout container;
    private final DaroPrebidRenderListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private String clickThroughUrl;
    @Nullable
    private View adView;

    DaroBannerRenderer(Context context, FrameLayout container, DaroPrebidRenderListener listener) {
        this.context = context;
        this.container = container;
        this.listener = listener;
    }

    public void setClickThroughUrl(@Nullable String url) {
        clickThroughUrl = url;
    }

    public void renderHtml(String html, int widthDp, int heightDp) {
        render(DaroPrebidRendering.textOf(html), widthDp, heightDp);
    }

    /**
     * Fails through renderFailed when the VAST does not parse or has no media file.
     */
    public void renderVast(String vastXml, int widthDp, int heightDp) {
        DaroRenderException error = DaroPrebidRendering.checkVast(vastXml);
        if (error != null) {
            handler.post(listener::renderStarted);
            handler.post(() -> listener.renderFailed(error));
            return;
        }
        render("Video ad", widthDp, heightDp);
    }

    /**
     * Removes the view and drops every callback not yet delivered.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        if (adView != null) {
            container.removeView(adView);
            adView = null;
        }
    }

    private void render(String label, int widthDp, int heightDp) {
        handler.post(listener::renderStarted);
        handler.post(() -> {
            float density = context.getResources().getDisplayMetrics().density;
            adView = DaroPrebidRendering.adView(context, label, v -> {
                listener.click();
                DaroPrebidRendering.openClickThrough(context, clickThroughUrl);
            });
            container.addView(adView, new FrameLayout.LayoutParams(
                    Math.round(widthDp * density), Math.round(heightDp * density), Gravity.CENTER));
            listener.renderSuccess();
        });
        handler.post(listener::impression);
    }
}
