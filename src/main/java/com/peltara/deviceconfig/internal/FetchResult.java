package com.peltara.deviceconfig.internal;

import com.peltara.deviceconfig.DeviceConfigPayload;

/**
 * The outcome of one device config fetch: its status, the payload when one was read, and a
 * message for a failure.
 */
public final class FetchResult {

    public enum FetchStatus {
        OK,
        OK_NO_CONTENT,
        RETRY,
        FAILURE,
        FAILURE_TIMEOUT
    }

    public final FetchStatus status;
    public final DeviceConfigPayload payload;
    public final String message;

    public FetchResult(FetchStatus status, DeviceConfigPayload payload, String message) {
        this.status = status;
        this.payload = payload;
        this.message = message;
    }
}
