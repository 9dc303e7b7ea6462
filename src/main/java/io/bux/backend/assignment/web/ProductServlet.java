/*
 * Handles HTTP GET by looking up a product by the last path segment and writing it as JSON, or
 * answering 404 when the lookup returns null.
 */
package io.bux.backend.assignment.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.bux.backend.assignment.model.Product;
import io.bux.backend.assignment.trading.TradingManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ProductServlet extends HttpServlet {
    private final TradingManager tradingManager;
    private final ObjectMapper objectMapper;

    public ProductServlet(TradingManager tradingManager, ObjectMapper objectMapper) {
        this.tradingManager = tradingManager;
        this.objectMapper = objectMapper;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json");

        // Text after the final slash, so "/p1" gives "p1"; a trailing slash gives an empty id.
        String productId = StringUtils.substringAfterLast(request.getPathInfo(), "/");
        Product product = tradingManager.getProduct(productId);

        if (product == null) {
            // The 404 has an empty body even though the JSON content type is already set.
            response.setStatus(404);
            return;
        }

        response.setStatus(200);
        response.getWriter().write(objectMapper.writeValueAsString(product));
    }
}
