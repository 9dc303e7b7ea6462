/*
 * Builds the connect.connected event. The constructor wraps the user id, session id and time in a
 * Body. Body's constructor is private, so a Body is only made here, and its getters give the
 * fields read under "body" in the JSON, such as body.userId.
 */
package io.bux.backend.assignment.model;

import org.joda.time.DateTime;

/**
 * Sent once a WebSocket connection is authorized.
 */
public class ConnectedEvent extends Event<ConnectedEvent.Body> {

    public ConnectedEvent(String userId, String sessionId, DateTime time) {
        super("connect.connected", new Body(userId, sessionId, time));
    }

    public static class Body {
        private final String userId;
        private final String sessionId;
        private final DateTime time;

        private Body(String userId, String sessionId, DateTime time) {
            this.userId = userId;
            this.sessionId = sessionId;
            this.time = time;
        }

        public String getUserId() {
            return userId;
        }

        public String getSessionId() {
            return sessionId;
        }

        public DateTime getTime() {
            return time;
        }
    }
}
