/*
 * Checks the verifier's result for a missing header, an empty token, an unknown token and a known
 * one. Each case uses a proxy request that answers only getHeader("Authorization").
 */
package io.bux.backend.assignment.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class HttpServletRequestAuthorizationVerifierTest {
    private final HttpServletRequestAuthorizationVerifier verifier = new HttpServletRequestAuthorizationVerifier();

    @Test
    void authorizesOnlyKnownBearerToken() throws Exception {
        // A missing header and a bare Bearer prefix both give AUTH_009; only a token that is
        // present but unknown gives AUTH_007, with that token in the message.
        NotAuthorizedException missingHeader = assertThrows(NotAuthorizedException.class, () -> verifier.authorize(request(null)));
        assertEquals("AUTH_009", missingHeader.getErrorCode());

        NotAuthorizedException missingToken = assertThrows(NotAuthorizedException.class, () -> verifier.authorize(request("Bearer ")));
        assertEquals("AUTH_009", missingToken.getErrorCode());

        NotAuthorizedException unknownToken = assertThrows(NotAuthorizedException.class, () -> verifier.authorize(request("Bearer abc")));
        assertEquals("AUTH_007", unknownToken.getErrorCode());
        assertEquals("No user found for token: abc", unknownToken.getMessage());

        // A known token yields the user id it maps to.
        assertEquals("bb0cda2b-a10e-4ed3-ad5a-0f82b4c152c4", verifier.authorize(request("Bearer REPLACE_WITH_ACCESS_TOKEN_2")));
    }

    /**
     * A request whose only header is the given Authorization value.
     */
    private static HttpServletRequest request(String authorization) {
        // Every other method, and getHeader for any other name, returns null.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> "getHeader".equals(method.getName()) && "Authorization".equals(args[0]) ? authorization : null);
    }
}
