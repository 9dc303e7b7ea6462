/*
 * Checks that QuoteWebSocket stops sending quotes to a session once onClose is called. It uses
 * proxy Session and RemoteEndpoint.Basic objects in place of a server, and counts isOpen calls
 * before and after the close.
 */
package io.bux.backend.assignment.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.bux.backend.assignment.authorization.WebSocketAuthorizationVerifier;
import io.bux.backend.assignment.trading.QuoteGenerator;
import io.bux.backend.assignment.trading.TradingManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.websocket.CloseReason;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.jupiter.api.Test;

class QuoteWebSocketTest {

    @Test
    void stopsQuotingSessionAfterClose() throws Exception {
        QuoteWebSocket webSocket = new QuoteWebSocket(new WebSocketAuthorizationVerifier(), new QuoteGenerator(new TradingManager().getAllProducts()));
        AtomicInteger quotes = new AtomicInteger();
        // Send calls on the remote do nothing and return null.
        RemoteEndpoint.Basic remote = proxy(RemoteEndpoint.Basic.class, (proxy, method, args) -> null);
        // Each quote asks the session whether it is open before it is sent.
        Session session = proxy(Session.class, (proxy, method, args) -> switch (method.getName()) {
            // Always true while counting, so the session never reports itself closed and only
            // onClose can stop the quotes.
            case "isOpen" -> quotes.incrementAndGet() > 0;
            case "getBasicRemote" -> remote;
            // Identity equals and hashCode keep the proxy consistent wherever sessions are
            // compared or hashed.
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            default -> null;
        });

        webSocket.onMessage("{\"subscribeTo\":[\"trading.product.sb26493\"]}", session);
        for (int i = 0; i < 30 && quotes.get() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(quotes.get() > 0);

        webSocket.onClose(new CloseReason(CloseReason.CloseCodes.NORMAL_CLOSURE, "bye"), session);
        // The 100 ms wait lets a quote already under way finish before the count is taken; 2
        // seconds with no new calls shows the subscription is gone.
        Thread.sleep(100);
        int quotesAtClose = quotes.get();
        Thread.sleep(2000);
        assertEquals(quotesAtClose, quotes.get());
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
