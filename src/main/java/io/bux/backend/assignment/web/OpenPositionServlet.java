/*
 * Handles HTTP POST by reading an OpenPosition from the JSON body, asking the trading manager to
 * open it, and writing the resulting trade as JSON. Errors come from two stages: a body that
 * cannot be read or mapped and a failed trade validation both return 400 with code CORE_004, while
 * an unknown product returns 400 with TRADING_006.
 */
package io.bux.backend.assignment.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.bux.backend.assignment.model.OpenPosition;
import io.bux.backend.assignment.model.RestError;
import io.bux.backend.assignment.model.Trade;
import io.bux.backend.assignment.trading.ProductNotFoundException;
import io.bux.backend.assignment.trading.TradeValidationException;
import io.bux.backend.assignment.trading.TradingManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpenPositionServlet extends HttpServlet {
    private final TradingManager tradingManager;
    private final ObjectMapper objectMapper;

    public OpenPositionServlet(TradingManager tradingManager, ObjectMapper objectMapper) {
        this.tradingManager = tradingManager;
        this.objectMapper = objectMapper;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json");

        // Set to null only so the variable is definitely assigned after the try; the early return
        // keeps that null from reaching openPosition.
        OpenPosition openPosition = null;
        try {
            // Malformed JSON, mapping errors and stream read errors are all IOExceptions, so each
            // lands in this catch.
            openPosition = objectMapper.readValue(request.getInputStream(), OpenPosition.class);
        } catch (IOException e) {
            response.setStatus(400);
            response.getWriter().write(
                objectMapper.writeValueAsString(new RestError("Invalid JSON or missing required fields", "CORE_004")));
            // Returning here means the trading manager never receives an unparsed request.
            return;
        }

        try {
            Trade trade = tradingManager.openPosition(openPosition);
            response.setStatus(200);
            response.getWriter().write(objectMapper.writeValueAsString(trade));
        } catch (TradeValidationException e) {
            response.setStatus(400);
            response.getWriter().write(
                    objectMapper.writeValueAsString(new RestError(e.getMessage(), "CORE_004")));
        } catch (ProductNotFoundException e) {
            response.setStatus(400);
            response.getWriter().write(
                    objectMapper.writeValueAsString(new RestError(e.getMessage(), "TRADING_006")));
        }
    }
}
