package org.prebid.mobile.daro;

/**
 * A tracking event raised while a creative plays, e.g. source "vastVideo", name "firstQuartile".
 */
public class DaroPrebidTrackingEvent {
    private final String source;
    private final String name;

    public DaroPrebidTrackingEvent(String source, String name) {
        this.source = source;
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public String getName() {
        return name;
    }
}
