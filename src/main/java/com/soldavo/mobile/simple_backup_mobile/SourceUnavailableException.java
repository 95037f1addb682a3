package com.soldavo.mobile.simple_backup_mobile;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Thrown when a source can no longer be reached.
 */
public final class SourceUnavailableException extends Exception {
    // Bit 2 of the mask marks the cause as omitted.
    public SourceUnavailableException(String message, Throwable cause, int mask, DefaultConstructorMarker marker) {
        this(message, (mask & 2) != 0 ? null : cause);
    }

    public SourceUnavailableException(String message) {
        this(message, null, 2, null);
    }

    public SourceUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
