package io.bux.backend.assignment.trading;

import io.bux.backend.assignment.model.Product;
import io.bux.backend.assignment.model.QuoteEvent;
import io.bux.backend.assignment.model.Subscription;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Produces a random-walk quote per product on one scheduler thread, every 0 to 999 ms, and pushes
 * it to that product's subscribers.
 */
public final class QuoteGenerator {

    private final Map<Product, QuoteEvent> latestQuotes = new HashMap<>(6);
    // Subscriptions change on WebSocket threads while the quote thread reads them.
    private final Map<Product, Set<QuoteSubscriber>> subscriptions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Only the products given here ever get quotes, and changeSubscription matches ids only
     * against them.
     */
    public QuoteGenerator(List<Product> products) {
        for (Product product : products) {
            // Initially store a quote with the product's current price.
            latestQuotes.put(product, new QuoteEvent(product.getSecurityId(), product.getCurrentPrice().getAmount().toPlainString(), DateTime.now()));
            // Staggers each product's first quote by a random delay; nextInt's upper bound is
            // exclusive.
            executorService.schedule(new GenerateQuoteTask(product), RandomUtils.nextInt(0, 1000), TimeUnit.MILLISECONDS);
        }
    }

    public void subscribe(QuoteSubscriber subscriber, List<Product> products) {
        for (Product product : products) {
            // computeIfAbsent creates each product's concurrent set once. Adding the same
            // subscriber again has no effect.
            subscriptions.computeIfAbsent(product, p -> ConcurrentHashMap.newKeySet()).add(subscriber);
        }
    }

    /**
     * A null list is skipped, and ids that match no product are ignored.
     */
    public void changeSubscription(QuoteSubscriber subscriber, Subscription subscription) {
        if (subscription.getSubscribeTo() != null) {
            for (String productSubscription : subscription.getSubscribeTo()) {
                // We simply assume productId is the last dot-separated segment.
                String productId = StringUtils.substringAfterLast(productSubscription, ".");

                for (Product product : latestQuotes.keySet()) {
                    if (product.getSecurityId().equals(productId)) {
                        subscriptions.computeIfAbsent(product, p -> ConcurrentHashMap.newKeySet()).add(subscriber);
                    }
                }
            }
        }

        if (subscription.getUnsubscribeFrom() != null) {
            for (String productUnsubscription : subscription.getUnsubscribeFrom()) {
                // We simply assume productId is the last dot-separated segment.
                String productId = StringUtils.substringAfterLast(productUnsubscription, ".");

                for (Product product : latestQuotes.keySet()) {
                    if (product.getSecurityId().equals(productId)) {
                        Set<QuoteSubscriber> subscribers = subscriptions.get(product);
                        // Unsubscribing from a product that was never subscribed to does nothing.
                        if (subscribers != null) {
                            subscribers.remove(subscriber);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the subscriber from every product, while the per-product sets themselves remain.
     */
    public void unsubscribe(QuoteSubscriber subscriber) {
        for (Set<QuoteSubscriber> subscribers : subscriptions.values()) {
            subscribers.remove(subscriber);
        }
    }

    private class GenerateQuoteTask implements Runnable {

        private final BigDecimal DIVISOR = new BigDecimal("1000");
        private final Product product;

        public GenerateQuoteTask(Product product) {
            this.product = product;
        }

        @Override
        public void run() {
            // Reschedule the task with a random scheduled delay between 0 and 1 seconds.
            // This comes first, so that a failure below never stops this product's quotes.
            executorService.schedule(new GenerateQuoteTask(product), RandomUtils.nextInt(0, 1000), TimeUnit.MILLISECONDS);

            // For example, 12174.5 at scale 1 gives a deviation of 12.2, so the next price lies in
            // 12162.3 to 12186.7, rounded back to one decimal. A price whose deviation rounds to
            // zero stays unchanged.
            BigDecimal currentPrice = product.getCurrentPrice().getAmount();
            // The deviation is 1/1000 of the current price.
            BigDecimal deviation = currentPrice.divide(DIVISOR, currentPrice.scale(), RoundingMode.HALF_UP);

            // Let's calculate a new price base on the current price and the deviation.
            // pick a random number between current price minus deviation and current price plus deviation.
            BigDecimal nextPrice = new BigDecimal(RandomUtils.nextDouble(currentPrice.doubleValue() - deviation.doubleValue(),
                    currentPrice.doubleValue() + deviation.doubleValue())).setScale(currentPrice.scale(), RoundingMode.HALF_UP);

            // Instantiate the quote with our new price.
            QuoteEvent quote = new QuoteEvent(product.getSecurityId(), String.valueOf(nextPrice), DateTime.now());

            // Store quote as the latest one.
            latestQuotes.put(product, quote);

            // Inform all subscriptions of the new quote.
            Set<QuoteSubscriber> subscribers = subscriptions.get(product);
            if (subscribers != null) {
                for (QuoteSubscriber subscriber : subscribers) {
                    // Subscribers run on the single quote thread, so a slow onQuote delays every
                    // product's quotes. An exception here skips the remaining subscribers of this
                    // quote only, because the next run is already scheduled.
                    subscriber.onQuote(quote);
                }
            }
        }
    }
}
