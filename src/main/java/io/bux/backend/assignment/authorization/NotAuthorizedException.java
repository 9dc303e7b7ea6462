package io.bux.backend.assignment.authorization;

/**
 * This class is used to indicate that a request could not be authorized.
 */
public class NotAuthorizedException extends Exception {
    /**
     * The code sent to the client next to the message, for example AUTH_009 for a missing header.
     */
    private final String errorCode;

    public NotAuthorizedException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
