package io.bux.backend.assignment.model;

import java.util.List;

/**
 * A client's message that changes which quotes it receives, such as
 * {"subscribeTo":["trading.product.sb26493"],"unsubscribeFrom":["trading.product.sb26496"]}.
 */
public class Subscription {
    /**
     * Either list may be absent from the JSON and then stays null, as when only unsubscribeFrom is
     * sent.
     */
    private List<String> subscribeTo;
    private List<String> unsubscribeFrom;

    public List<String> getSubscribeTo() {
        return subscribeTo;
    }

    public List<String> getUnsubscribeFrom() {
        return unsubscribeFrom;
    }
}
