package io.bux.backend.assignment.model;

/**
 * Tells the client what failed, under the given event type.
 */
public class FailureEvent extends Event<RestError> {

    /**
     * The body carries message and errorCode, the same shape as a failed REST call.
     */
    public FailureEvent(String type, String message, String errorCode) {
        super(type, new RestError(message, errorCode));
    }
}
