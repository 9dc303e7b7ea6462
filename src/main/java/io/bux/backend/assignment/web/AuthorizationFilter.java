/*
 * Servlet filter that runs the verifier on every HTTP request before the chain continues. A
 * WebSocket upgrade to /subscriptions/me is passed straight on. Any other request either passes
 * verification and continues, or is answered with 401 and a JSON RestError built from the
 * exception's message and error code, and the chain is never called for it.
 */
package io.bux.backend.assignment.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.bux.backend.assignment.authorization.AuthorizationVerifier;
import io.bux.backend.assignment.authorization.NotAuthorizedException;
import io.bux.backend.assignment.model.RestError;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets a request through only when it carries a known token; any other request is answered with 401 and a RestError.
 */
public class AuthorizationFilter implements Filter {
    private final AuthorizationVerifier<HttpServletRequest> verifier;
    private final ObjectMapper objectMapper;

    public AuthorizationFilter(AuthorizationVerifier<HttpServletRequest> verifier, ObjectMapper objectMapper) {
        this.verifier = verifier;
        this.objectMapper = objectMapper;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;

        // The WebSocket endpoint authorizes its own handshake and answers a failure with a connect.failed event.
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade")) && "/subscriptions/me".equals(request.getRequestURI())) {
            chain.doFilter(servletRequest, servletResponse);
            return;
        }

        try {
            // The return value is ignored; only whether authorize throws decides the outcome.
            verifier.authorize(request);
        } catch (NotAuthorizedException e) {
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            response.setStatus(401);
            response.setContentType("application/json");
            // For a request without the header this writes {"message":"Missing Authorization
            // header","errorCode":"AUTH_009"}, as ServerLauncherTest expects.
            response.getWriter().write(objectMapper.writeValueAsString(new RestError(e.getMessage(), e.getErrorCode())));
            // Returning without calling the chain keeps a refused request from reaching any
            // resource.
            return;
        }

        chain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy() {
    }
}
