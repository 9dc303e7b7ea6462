/*
 * Serializes outgoing WebSocket payloads to JSON and parses incoming ones with one shared Jackson
 * mapper that handles Joda date-time types. Every helper prints failures to standard error instead
 * of throwing them, so callers must cope with sends that fail silently and with null parse
 * results.
 */
package io.bux.backend.assignment.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import io.bux.backend.assignment.model.FailureEvent;

import java.io.IOException;

import javax.websocket.CloseReason;
import javax.websocket.Session;

public final class WebSocketUtils {
    /**
     * Shared by all helpers; the registered Joda module lets DateTime fields, such as the
     * connection timestamp in a ConnectedEvent, be written.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JodaModule());

    private WebSocketUtils() {
    }

    /**
     * Blocking send; any exception, including a serialization error, is only logged.
     */
    public static void sendText(Session session, Object message) {
        try {
            session.getBasicRemote().sendText(objectMapper.writeValueAsString(message));
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * JsonProcessingException is a subtype of IOException, so serialization failures are logged
     * here too, but runtime exceptions reach the caller.
     */
    public static void sendFailure(Session session, FailureEvent event) {
        try {
            session.getBasicRemote().sendText(objectMapper.writeValueAsString(event));
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    public static void sendFailureAndCloseSession(Session session, FailureEvent event) {
        try {
            session.getBasicRemote().sendText(objectMapper.writeValueAsString(event));
            // give the failure message time to be sent before closing
            Thread.sleep(1000);
            // If the send fails, the catch jumps past this close, so the session stays open.
            session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, event.getBody().getMessage()));
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Returns null on malformed JSON or a type mismatch, so callers must null-check the result.
     */
    public static <T> T parseMessage(byte[] message, Class<T> type) {
        try {
            return objectMapper.readValue(message, type);
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return null;
    }


}
