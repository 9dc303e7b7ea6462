/*
 * Reads the Authorization header from a WebSocket session's HTTP upgrade request. The cast
 * requires the session to be Jetty's JSR-356 implementation.
 */
package io.bux.backend.assignment.authorization;

import javax.websocket.Session;

import org.eclipse.jetty.websocket.jsr356.JsrSession;

public class WebSocketAuthorizationVerifier extends AbstractAuthorizationVerifier<Session> {

    @Override
    protected String getAuthorizationHeaderValue(Session session) {
        return ((JsrSession) session).getUpgradeRequest().getHeader(AUTHORIZATION_HEADER);
    }
}
