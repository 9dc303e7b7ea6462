/*
 * Handles HTTP DELETE by closing the position whose id is the last path segment, then writing the
 * resulting trade as JSON. A PositionNotFoundException becomes a 400 response carrying a RestError
 * with code TRADING_006.
 */
package io.bux.backend.assignment.web;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.bux.backend.assignment.model.RestError;
import io.bux.backend.assignment.model.Trade;
import io.bux.backend.assignment.trading.PositionNotFoundException;
import io.bux.backend.assignment.trading.TradingManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class ClosePositionServlet extends HttpServlet {
    private final TradingManager tradingManager;
    private final ObjectMapper objectMapper;

    public ClosePositionServlet(TradingManager tradingManager, ObjectMapper objectMapper) {
        this.tradingManager = tradingManager;
        this.objectMapper = objectMapper;
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json");

        // Takes the text after the final slash: path info "/abc-123" gives "abc-123", a trailing
        // slash gives an empty id, and null path info gives null.
        String positionId = StringUtils.substringAfterLast(request.getPathInfo(), "/");
        try {
            Trade trade = tradingManager.closePosition(positionId);

            response.setStatus(200);
            response.getWriter().write(objectMapper.writeValueAsString(trade));
        } catch (PositionNotFoundException e) {
            response.setStatus(400);
            response.getWriter().write(
                    objectMapper.writeValueAsString(new RestError(e.getMessage(), "TRADING_006")));
        }
    }
}
