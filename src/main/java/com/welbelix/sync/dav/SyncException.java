package com.welbelix.sync.dav;

/**
 * A sync step that failed. status is the server's HTTP answer, 0 when the failure is not one.
 */
public class SyncException extends Exception {
    private final int status;

    public SyncException(String message, int status) {
        super(message);
        this.status = status;
    }

    public SyncException(String message, Throwable cause) {
        super(message, cause);
        this.status = 0;
    }

    public boolean isAuthError() {
        return status == 401;
    }
}
