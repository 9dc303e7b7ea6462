/*
 * Tests QuoteGenerator on the products of a fresh TradingManager, using subscribers that only
 * collect what they receive. One test subscribes and then unsubscribes a single subscriber. The
 * other subscribes 2000 subscribers from four threads and adds one that throws, then checks that
 * quotes keep reaching both.
 */
package io.bux.backend.assignment.trading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.bux.backend.assignment.model.QuoteEvent;
import io.bux.backend.assignment.model.Subscription;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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

        // The topic is trading.product. followed by the security id; the first quote must arrive
        // within 3 seconds.
        quoteGenerator.changeSubscription(subscriber,
                objectMapper.readValue("{\"subscribeTo\":[\"trading.product.sb26502\"]}", Subscription.class));
        assertEquals("sb26502", quotes.poll(3, TimeUnit.SECONDS).getBody().getSecurityId());

        quoteGenerator.changeSubscription(subscriber,
                objectMapper.readValue("{\"unsubscribeFrom\":[\"trading.product.sb26502\"]}", Subscription.class));
        // The sleep and the clear drop any quote already on its way when the unsubscribe ran.
        Thread.sleep(100);
        quotes.clear();
        // Quotes come every 0-1 s, so two seconds without one shows the subscription is gone.
        assertNull(quotes.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void quotesEverySubscriberAddedConcurrentlyAndGoesOnAfterFailure() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        QuoteGenerator quoteGenerator = new QuoteGenerator(new TradingManager().getAllProducts());
        Subscription subscription = objectMapper.readValue("{\"subscribeTo\":[\"trading.product.sb26513\"]}", Subscription.class);
        Set<Integer> quoted = ConcurrentHashMap.newKeySet();
        ExecutorService threads = Executors.newFixedThreadPool(4);
        // Subscribes 2000 lambdas, each with its own id, to sb26513 from four threads at once; a
        // subscription lost under contention would leave its id out of quoted.
        for (int i = 0; i < 2000; i++) {
            int id = i;
            threads.execute(() -> quoteGenerator.changeSubscription(quote -> quoted.add(id), subscription));
        }
        threads.shutdown();
        threads.awaitTermination(5, TimeUnit.SECONDS);

        // A subscriber that fails on each quote still gets the next one.
        BlockingQueue<QuoteEvent> quotes = new LinkedBlockingQueue<>();
        // This subscriber throws after recording each quote, yet two quotes must still reach it.
        quoteGenerator.changeSubscription(quote -> {
            quotes.add(quote);
            throw new IllegalStateException("closed");
        }, objectMapper.readValue("{\"subscribeTo\":[\"trading.product.sb26500\"]}", Subscription.class));
        assertEquals("sb26500", quotes.poll(3, TimeUnit.SECONDS).getBody().getSecurityId());
        assertEquals("sb26500", quotes.poll(3, TimeUnit.SECONDS).getBody().getSecurityId());

        // Waits up to 3 seconds more for every id; the set ignores repeats, so its size counts
        // distinct subscribers that were quoted.
        for (int i = 0; i < 30 && quoted.size() < 2000; i++) {
            Thread.sleep(100);
        }
        assertEquals(2000, quoted.size());
    }
}
