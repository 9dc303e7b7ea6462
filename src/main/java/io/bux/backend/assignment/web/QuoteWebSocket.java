/*
 * WebSocket endpoint that authorizes each connection when it opens, then treats every text or
 * binary message as a JSON Subscription. Each parsed subscription goes to the quote generator
 * together with a wrapper around the session, and quotes flow back through that wrapper as JSON
 * while the session is open. Closing the socket unsubscribes the wrapper. Because a new wrapper is
 * built on each call, matching relies on its equals and hashCode comparing only the session.
 */
package io.bux.backend.assignment.web;

import static io.bux.backend.assignment.util.WebSocketUtils.parseMessage;
import static io.bux.backend.assignment.util.WebSocketUtils.sendFailureAndCloseSession;
import static io.bux.backend.assignment.util.WebSocketUtils.sendText;

import io.bux.backend.assignment.authorization.NotAuthorizedException;
import io.bux.backend.assignment.authorization.WebSocketAuthorizationVerifier;
import io.bux.backend.assignment.model.ConnectedEvent;
import io.bux.backend.assignment.model.FailureEvent;
import io.bux.backend.assignment.model.QuoteEvent;
import io.bux.backend.assignment.model.Subscription;
import io.bux.backend.assignment.trading.QuoteGenerator;
import io.bux.backend.assignment.trading.QuoteSubscriber;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.joda.time.DateTime;

@ServerEndpoint(value = "/subscriptions/me")
public class QuoteWebSocket {
    private final WebSocketAuthorizationVerifier authorizationVerifier;
    private final QuoteGenerator quoteGenerator;

    public QuoteWebSocket(WebSocketAuthorizationVerifier authorizationVerifier, QuoteGenerator quoteGenerator) {
        this.authorizationVerifier = authorizationVerifier;
        this.quoteGenerator = quoteGenerator;
    }

    @OnOpen
    public void onOpen(Session session) {
        String userId = null;

        try {
            // The returned user id goes into the ConnectedEvent; a NotAuthorizedException ends the
            // connection instead.
            userId = authorizationVerifier.authorize(session);
        } catch (NotAuthorizedException e) {
            // Sends a connect.failed event with the verifier's error code, waits a second, then
            // closes with VIOLATED_POLICY.
            sendFailureAndCloseSession(session, new FailureEvent("connect.failed", e.getMessage(), e.getErrorCode()));
            return;
        }

        // Each accepted connection gets a fresh random UUID and the current time in its greeting.
        sendText(session, new ConnectedEvent(userId, UUID.randomUUID().toString(), DateTime.now()));

        System.out.println("WebSocket opened: " + session.getId());
    }

    @OnMessage
    public void onMessage(String message, Session session) throws IOException {
        System.out.println("WebSocket message received: " + message);

        // Encodes the text as UTF-8 bytes so both message overloads share one parse path.
        Subscription subscription = parseMessage(message.getBytes("UTF-8"), Subscription.class);

        // Invalid JSON is logged and dropped; the client gets no reply and the socket stays open.
        if (subscription == null) {
            System.err.println("Received unsupported message type or invalid JSON: " + message);
            return;
        }

        // A new wrapper per message equals earlier ones for the same session, so the generator can
        // match that session's existing subscription.
        quoteGenerator.changeSubscription(new SessionQuoteSubscriber(session), subscription);

        // After subscribing, the raw message is sent back upper-cased.
        session.getBasicRemote().sendText(message.toUpperCase());
    }

    @OnMessage
    public void onMessage(byte[] message, Session session) throws IOException {
        System.out.println("WebSocket message received: " + new String(message, "UTF-8"));

        Subscription subscription = parseMessage(message, Subscription.class);

        if (subscription == null) {
            System.err.println("Received unsupported message type or invalid JSON: " + new String(message, "UTF-8"));
            return;
        }

        quoteGenerator.changeSubscription(new SessionQuoteSubscriber(session), subscription);

        // Binary messages are sent back as text decoded from UTF-8, unchanged in case.
        session.getBasicRemote().sendText(new String(message, "UTF-8"));
    }

    @OnClose
    public void onClose(CloseReason reason, Session session) {
        System.out.println("WebSocket closing, reason: " + reason.getReasonPhrase());
        // A fresh wrapper is enough here because equality depends only on the session.
        quoteGenerator.unsubscribe(new SessionQuoteSubscriber(session));
    }

    private static class SessionQuoteSubscriber implements QuoteSubscriber {
        private final Session session;

        private SessionQuoteSubscriber(Session session) {
            this.session = session;
        }

        @Override
        public void onQuote(QuoteEvent quote) {
            // Skips closed sessions, so quotes that arrive between the close and the unsubscribe
            // are not sent.
            if (session.isOpen()) {
                sendText(session, quote);
            }
        }

        /**
         * Identity is the wrapped session alone, so separate wrapper objects built in open,
         * message and close handling all refer to the same subscriber.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SessionQuoteSubscriber that = (SessionQuoteSubscriber) o;
            return Objects.equals(session, that.session);
        }

        @Override
        public int hashCode() {
            return Objects.hash(session);
        }
    }

}
