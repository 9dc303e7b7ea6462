/*
 * Pairs a readable message with an error code; AuthorizationFilter writes one as the body of a 401
 * answer.
 */
package io.bux.backend.assignment.model;

/**
 * The JSON body of a failed REST call.
 */
public class RestError {
    private final String message;
    private final String errorCode;

    public RestError(String message, String errorCode) {
        this.message = message;
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
