package io.bux.backend.assignment.authorization;

/**
 * Implemented once per request type, such as servlet requests or WebSocket sessions.
 */
public interface AuthorizationVerifier<T> {

    /**
     * Authorizes the given request and returns the userId if succeeded.
     *
     * @return the userId
     */
    String authorize(T request) throws NotAuthorizedException;
}
