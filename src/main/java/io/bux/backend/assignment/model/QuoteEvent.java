/*
 * Builds the trading.quote event pushed to subscribed clients: a security id, the new price as
 * text rather than BigMoney, and the time. Body's constructor is private, so quotes are only built
 * through QuoteEvent's constructor.
 */
package io.bux.backend.assignment.model;

import org.joda.time.DateTime;

/**
 * A new price of a product.
 */
public class QuoteEvent extends Event<QuoteEvent.Body> {

    public QuoteEvent(String securityId, String currentPrice, DateTime time) {
        super("trading.quote", new Body(securityId, currentPrice, time));
    }

    public static class Body {
        private final String securityId;
        /**
         * Kept as a string; TradingManagerTest passes values such as "12296.245".
         */
        private final String currentPrice;
        private final DateTime time;

        private Body(String securityId, String currentPrice, DateTime time) {
            this.securityId = securityId;
            this.currentPrice = currentPrice;
            this.time = time;
        }

        public String getSecurityId() {
            return securityId;
        }

        public String getCurrentPrice() {
            return currentPrice;
        }

        public DateTime getTime() {
            return time;
        }
    }
}
