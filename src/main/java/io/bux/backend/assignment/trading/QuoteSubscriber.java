package io.bux.backend.assignment.trading;

import io.bux.backend.assignment.model.QuoteEvent;

/**
 * The QuoteSubscriber interface
 */
public interface QuoteSubscriber {

    /**
     * Publishes every Quote to the information to the Subscriber.
     */
    void onQuote(QuoteEvent quoteEvent);
}
