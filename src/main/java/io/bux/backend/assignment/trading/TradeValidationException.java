package io.bux.backend.assignment.trading;

/**
 * This class is used to indicate that a Trade didn't pass an invariant validation.
 */
public class TradeValidationException extends RuntimeException {

    public TradeValidationException(String message) {
        super(message);
    }
}
