package com.example.launcher.agent;

/**
 * Thrown by {@link AgentClient} when a request to the agent fails or returns an error response
 * with the agent's own JSON error envelope.
 *
 * <p>Connection-level failures (refused, timeout, TLS handshake failure, bad cert fingerprint...)
 * use an HTTP status of -1 to mean "no HTTP response was ever received".</p>
 */
public class AgentException extends Exception {

    public static final String CODE_INVALID_KEY = "invalid_key";
    public static final String CODE_SERVER_RUNNING = "server_running";
    public static final String CODE_NOT_FOUND = "not_found";

    private final int httpStatus;
    private final String errorCode;

    public AgentException(int httpStatus, String errorCode, String message) {
        super(message);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
    }

    public AgentException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatus = -1;
        this.errorCode = null;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public boolean isTransportFailure() {
        return httpStatus == -1;
    }

    public boolean isUnauthorized() {
        return httpStatus == 401;
    }

    public boolean isConflict() {
        return httpStatus == 409;
    }
}
