package org.prebid.mobile.daro;

import org.prebid.mobile.api.exceptions.AdException;

/**
 * Callbacks of the rendering bridge; every one is empty by default, so callers override only what
 * they handle.
 */
public interface DaroPrebidRenderListener {
    default void renderStarted() {
    }

    default void renderSuccess() {
    }

    default void renderFailed(AdException error) {
    }

    default void impression() {
    }

    default void click() {
    }

    default void closed() {
    }

    default void expired() {
    }

    default void videoCompleted() {
    }

    default void rewardEarned(String type, int amount) {
    }

    default void trackingEvent(DaroPrebidTrackingEvent event) {
    }
}
