package io.bux.backend.assignment.authorization;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps bearer tokens to user ids. Subclasses only supply where the Authorization header is read
 * from.
 */
public abstract class AbstractAuthorizationVerifier<T> implements AuthorizationVerifier<T> {

    protected static final String AUTHORIZATION_HEADER = "Authorization";
    private final Map<String, String> userTokens = new HashMap<>(1);

    public AbstractAuthorizationVerifier() {
        // To keep this simple we're going to use a in-memory cache for storing our user tokens.
        userTokens.put("REPLACE_WITH_ACCESS_TOKEN_1",
                "2e07169e-3e13-4ac9-83bd-1b7b9e60dc69");
        userTokens.put("REPLACE_WITH_ACCESS_TOKEN_2",
                "bb0cda2b-a10e-4ed3-ad5a-0f82b4c152c4");
    }

    /**
     * Final so every transport applies the same checks. A missing header or token fails with
     * AUTH_009, and an unknown token fails with AUTH_007.
     */
    @Override
    public final String authorize(T request) throws NotAuthorizedException {
        // Get the value of the Authorization header.
        String authorizationHeaderValue = getAuthorizationHeaderValue(request);

        // Check if it's null.
        if (authorizationHeaderValue == null) {
            throw new NotAuthorizedException("Missing Authorization header", "AUTH_009");
        }

        // Strip the Bearer term, and get the rest of the token.
        String authorizationToken = StringUtils.substringAfterLast(authorizationHeaderValue, "Bearer ");

        // substringAfterLast returns an empty string when "Bearer " is absent, so such headers
        // fail here, as do whitespace-only tokens. "Bearer abc" yields "abc".
        if (StringUtils.isBlank(authorizationToken)) {
            throw new NotAuthorizedException("Missing JWT access token in Authorization header",
                    "AUTH_009");
        }

        // Get the corresponding user/other info for the token or fail.
        String userId = userTokens.get(authorizationToken);

        if (userId == null) {
            throw new NotAuthorizedException("No user found for token: " + authorizationToken,
                    "AUTH_007");
        }

        return userId;
    }

    /**
     * Get the value of the Authorization header.
     */
    protected abstract String getAuthorizationHeaderValue(T request);
}
