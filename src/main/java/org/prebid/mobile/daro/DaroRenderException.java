/*
 * Carries a render failure's structured diagnostics alongside the AdException type and message.
 * The reason string also serves as the AdException type, so code that only sees AdException still
 * gets it from getType(). Reason and stage are plain strings drawn from the sets listed below. The
 * four nullable fields hold facts that only some stages have, such as an HTTP status of 404 at the
 * vast_wrapper stage.
 */
package org.prebid.mobile.daro;

import androidx.annotation.Nullable;

import org.prebid.mobile.api.exceptions.AdException;

/**
 * A render failure with its cause in structured form.
 * reason: network_timeout, http_error, invalid_vast, no_supported_media, media_too_large,
 * invalid_media_response, player_error, preparation_timeout or unknown.
 * stage: vast_wrapper, vast_parse, media_head, media_download, player_prepare or unknown.
 */
public class DaroRenderException extends AdException {
    private final String reason;
    private final String stage;
    /**
     * Boxed so that null can mean the status is not known, which is distinct from a real value of
     * 0.
     */
    @Nullable
    private final Integer httpStatus;
    @Nullable
    private final String mediaMimeType;
    @Nullable
    private final Long mediaSizeBytes;
    /**
     * Also nullable; it is set only when the failure happened while following wrappers, for
     * example a depth of 2.
     */
    @Nullable
    private final Integer wrapperDepth;

    public DaroRenderException(String reason,
                               String stage,
                               String message,
                               @Nullable Integer httpStatus,
                               @Nullable String mediaMimeType,
                               @Nullable Long mediaSizeBytes,
                               @Nullable Integer wrapperDepth) {
        // Passing reason as the type keeps getType() and getReason() equal for every instance.
        super(reason, message);
        this.reason = reason;
        this.stage = stage;
        this.httpStatus = httpStatus;
        this.mediaMimeType = mediaMimeType;
        this.mediaSizeBytes = mediaSizeBytes;
        this.wrapperDepth = wrapperDepth;
    }

    public String getReason() {
        return reason;
    }

    public String getStage() {
        return stage;
    }

    @Nullable
    public Integer getHttpStatus() {
        return httpStatus;
    }

    @Nullable
    public String getMediaMimeType() {
        return mediaMimeType;
    }

    @Nullable
    public Long getMediaSizeBytes() {
        return mediaSizeBytes;
    }

    @Nullable
    public Integer getWrapperDepth() {
        return wrapperDepth;
    }
}
