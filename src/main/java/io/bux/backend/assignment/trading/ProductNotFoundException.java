package io.bux.backend.assignment.trading;

/**
 * This class is used to indicate that a Product was expected to exist but didn't.
 */
public class ProductNotFoundException extends RuntimeException {

    /**
     * Thrown when an opened position names a security id that has no product.
     */
    public ProductNotFoundException(String message) {
        super(message);
    }
}
