/*
 * Stand-in for the fork's fullscreen renderer (org.prebid.mobile.daro.DaroFullscreenRenderer):
 * checks the markup when rendering and, on show, opens a full-screen Dialog with a plain view and
 * a Close button instead of playing the creative.
 */
package org.prebid.mobile.daro;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import java.util.List;

public final class DaroFullscreenRenderer {
    private static final String[] VIDEO_EVENTS =
            {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};

    private final DaroPrebidRenderListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private String clickThroughUrl;
    private int skipDelaySeconds;
    private boolean initialMuted;
    /** Set by a successful render: the text the ad view shows. */
    @Nullable
    private String label;
    private boolean video;
    private boolean rewarded;
    @Nullable
    private Dialog dialog;

    DaroFullscreenRenderer(DaroPrebidRenderListener listener) {
        this.listener = listener;
    }

    public void setClickThroughUrl(@Nullable String url) {
        clickThroughUrl = url;
    }

    /**
     * Seconds before the Close button appears once shown.
     */
    public void setSkipDelaySeconds(int seconds) {
        skipDelaySeconds = seconds;
    }

    public void setInitialMuted(boolean muted) {
        initialMuted = muted;
    }

    /**
     * Prepares the video, or fails through renderFailed when the VAST does not parse or has no
     * media file.
     */
    public void renderVast(String vastXml, int width, int height, boolean rewarded) {
        DaroRenderException error = DaroPrebidRendering.checkVast(vastXml);
        if (error != null) {
            handler.post(() -> listener.renderFailed(error));
            return;
        }
        prepared(initialMuted ? "Video ad (muted)" : "Video ad", true, rewarded);
    }

    public void renderHtml(String html,
                           int width,
                           int height,
                           boolean rewarded,
                           List<String> omidVerificationResources) {
        prepared(DaroPrebidRendering.textOf(html), false, rewarded);
    }

    /**
     * Opens the ad and plays it through: started, impression, the video's tracking events and
     * completion, then the reward for a rewarded ad.
     */
    public void show(Context context) {
        Dialog shown = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(context);
        root.addView(DaroPrebidRendering.adView(context, label, v -> {
            listener.click();
            DaroPrebidRendering.openClickThrough(context, clickThroughUrl);
        }), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(v -> close());
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        if (skipDelaySeconds > 0) {
            close.setVisibility(View.INVISIBLE);
            handler.postDelayed(() -> close.setVisibility(View.VISIBLE), skipDelaySeconds * 1000L);
        }
        shown.setCancelable(false);
        shown.setContentView(root);
        dialog = shown;
        shown.show();

        handler.post(listener::renderStarted);
        handler.post(listener::impression);
        if (video) {
            for (String name : VIDEO_EVENTS) {
                handler.post(() -> listener.trackingEvent(new DaroPrebidTrackingEvent("vastVideo", name)));
            }
            handler.post(listener::videoCompleted);
        }
        if (rewarded) {
            handler.post(() -> listener.rewardEarned("reward", 1));
        }
    }

    /**
     * Dismisses the ad without a closed() callback and drops every callback not yet delivered.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void prepared(String label, boolean video, boolean rewarded) {
        this.label = label;
        this.video = video;
        this.rewarded = rewarded;
        handler.post(listener::renderSuccess);
    }

    private void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        handler.post(listener::closed);
    }
}
