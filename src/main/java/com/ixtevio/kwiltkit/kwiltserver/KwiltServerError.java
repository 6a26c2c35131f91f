package com.ixtevio.kwiltkit.kwiltserver;

/**
 * An error the cloud server returned, read from {@code <error code="…" message="…" details="…"/>},
 * or made from the HTTP status when the answer carries no error document.
 */
public class KwiltServerError {

    public final int code;
    public final String message;
    public final String details;

    public KwiltServerError(int code, String message) {
        this(code, message, null);
    }

    public KwiltServerError(int code, String message, String details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }

    @Override
    public String toString() {
        return "KwiltServerError{code=" + code + ", message='" + message + "', details='" + details + "'}";
    }
}
