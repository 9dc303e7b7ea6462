/*
 * Tests TradingManager with OpenPosition requests parsed from JSON by the openPosition helper. It
 * covers profit and loss of long and short positions after a quote, validation errors and unknown
 * products, and opens, quotes and double closes running at the same time.
 */
package io.bux.backend.assignment.trading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.bux.backend.assignment.model.OpenPosition;
import io.bux.backend.assignment.model.QuoteEvent;
import io.bux.backend.assignment.model.Trade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class TradingManagerTest {
    private final TradingManager tradingManager = new TradingManager();
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Test
    void profitAndLossFollowsPriceForLongAndShort() throws Exception {
        // sb26493 opens at 12174.5; a rise of 1% on 10.00 with leverage 2 is 0.20.
        String longId = tradingManager.openPosition(openPosition("sb26493", "10.00", 2, "BUY")).getPositionId();
        // The SELL position's result must be the negative of the BUY one.
        String shortId = tradingManager.openPosition(openPosition("sb26493", "10.00", 2, "SELL")).getPositionId();

        // 12296.245 is 12174.5 × 1.01. Through Position.getProfitAndLoss: 10.00 × 2 × 121.745 /
        // 12174.5 = 0.20 at 2 decimals, and -0.20 once negated for the short side.
        tradingManager.onQuote(new QuoteEvent("sb26493", "12296.245", DateTime.now()));

        Trade closedLong = tradingManager.closePosition(longId);
        assertEquals(new BigDecimal("0.20"), closedLong.getProfitAndLoss().getAmount());
        // The closing trade's price is the last quoted price, not the opening one.
        assertEquals(new BigDecimal("12296.245"), closedLong.getPrice().getAmount());
        assertEquals(new BigDecimal("-0.20"), tradingManager.closePosition(shortId).getProfitAndLoss().getAmount());
    }

    @Test
    void refusesInvalidOpenPositionAndUnknownProduct() throws Exception {
        // Empty JSON fails all four checks, listed in the order validate adds them, since a
        // LinkedHashMap keeps insertion order.
        assertEquals(List.of("productId", "investingAmount", "leverage", "direction"),
                List.copyOf(objectMapper.readValue("{}", OpenPosition.class).validate().keySet()));
        // An amount of 0 fails only investingAmount, because the check needs a value above zero.
        assertEquals(List.of("investingAmount"),
                List.copyOf(openPosition("sb26493", "0", 1, "BUY").validate().keySet()));
        // A blank productId comes out of openPosition as TradeValidationException.
        assertThrows(TradeValidationException.class, () -> tradingManager.openPosition(openPosition(" ", "1", 1, "BUY")));

        // A valid request naming no known product gives ProductNotFoundException instead.
        assertThrows(ProductNotFoundException.class, () -> tradingManager.openPosition(openPosition("unknown", "1", 1, "BUY")));
    }

    @Test
    void keepsPositionsOpenedAndClosedWhileQuotesArrive() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Callable<String>> calls = new ArrayList<>();
        // 4000 tasks on four threads interleave 2000 opens with 2000 quotes at 2470.00 on sb26496.
        for (int i = 0; i < 2000; i++) {
            calls.add(() -> tradingManager.openPosition(openPosition("sb26496", "10.00", 1, "BUY")).getPositionId());
            calls.add(() -> {
                tradingManager.onQuote(new QuoteEvent("sb26496", "2470.00", DateTime.now()));
                return null;
            });
        }
        List<Callable<Trade>> closes = new ArrayList<>();
        for (Future<String> positionId : threads.invokeAll(calls)) {
            // Quote tasks return null and are skipped; only opens yield a position id.
            if (positionId.get() != null) {
                Callable<Trade> close = () -> {
                    try {
                        // The losing close of each pair gets PositionNotFoundException and counts
                        // as no trade.
                        return tradingManager.closePosition(positionId.get());
                    } catch (PositionNotFoundException e) {
                        return null;
                    }
                };
                // Each position is closed twice at once.
                closes.add(close);
                closes.add(close);
            }
        }
        // Every position that was opened gives exactly one closing trade.
        int trades = 0;
        for (Future<Trade> trade : threads.invokeAll(closes)) {
            if (trade.get() != null) {
                // invokeAll has finished every quote before any close runs, so each closing price
                // is 2470.00.
                assertEquals(new BigDecimal("2470.00"), trade.get().getPrice().getAmount());
                trades++;
            }
        }
        // One trade per opened position: none lost and none closed twice.
        assertEquals(2000, trades);
        threads.shutdown();
    }

    private OpenPosition openPosition(String productId, String amount, int leverage, String direction) throws Exception {
        // Uses EUR with 2 decimals; the amount goes in unquoted, as a JSON number.
        return objectMapper.readValue(String.format("{\"productId\":\"%s\",\"investingAmount\":{\"currency\":\"EUR\",\"decimals\":2,"
                + "\"amount\":%s},\"leverage\":%d,\"direction\":\"%s\"}", productId, amount, leverage, direction), OpenPosition.class);
    }
}
