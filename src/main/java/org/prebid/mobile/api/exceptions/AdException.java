package org.prebid.mobile.api.exceptions;

/**
 * An ad failure; the type names the kind of failure and the message describes it.
 */
public class AdException extends Exception {
    private final String type;

    public AdException(String type, String message) {
        super(message);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
