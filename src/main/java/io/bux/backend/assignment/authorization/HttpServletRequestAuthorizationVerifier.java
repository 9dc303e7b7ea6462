/*
 * Supplies the raw Authorization header of an HTTP request to the shared verifier, which resolves
 * the bearer token to a user id.
 */
package io.bux.backend.assignment.authorization;

import javax.servlet.http.HttpServletRequest;

public class HttpServletRequestAuthorizationVerifier extends AbstractAuthorizationVerifier<HttpServletRequest> {

    @Override
    protected String getAuthorizationHeaderValue(HttpServletRequest request) {
        return request.getHeader(AUTHORIZATION_HEADER);
    }
}
