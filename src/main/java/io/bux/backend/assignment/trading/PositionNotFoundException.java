package io.bux.backend.assignment.trading;

/**
 * This class is used to indicate that a Position was expected to exist but didn't.
 */
public class PositionNotFoundException extends RuntimeException {

    /**
     * Thrown by closePosition when no open position has the id, including one that is already
     * closed.
     */
    public PositionNotFoundException(String message) {
        super(message);
    }
}
