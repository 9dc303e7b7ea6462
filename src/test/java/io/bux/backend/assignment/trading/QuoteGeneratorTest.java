package io.bux.backend.assignment.trading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.bux.backend.assignment.model.QuoteEvent;
import io.bux.backend.assignment.model.Subscription;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class QuoteGeneratorTest {

    @Test
    void changeSubscriptionSubscribesAndUnsubscribes() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        QuoteGenerator quoteGenerator = new QuoteGenerator(new TradingManager().getAllProducts());
        BlockingQueue<QuoteEvent> quotes = new LinkedBlockingQueue<>();
        QuoteSubscriber subscriber = quotes::add;

        quoteGenerator.changeSubscription(subscriber,
                objectMapper.readValue("{\"subscribeTo\":[\"trading.product.sb26502\"]}", Subscription.class));
        assertEquals("sb26502", quotes.poll(3, TimeUnit.SECONDS).getBody().getSecurityId());

        quoteGenerator.changeSubscription(subscriber,
                objectMapper.readValue("{\"unsubscribeFrom\":[\"trading.product.sb26502\"]}", Subscription.class));
        Thread.sleep(100);
        quotes.clear();
        // Quotes come every 0-1 s, so two seconds without one shows the subscription is gone.
        assertNull(quotes.poll(2, TimeUnit.SECONDS));
    }
}
