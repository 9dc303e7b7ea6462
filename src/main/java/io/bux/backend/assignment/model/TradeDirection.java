/*
 * The side of a trade; closing a position trades the opposite side.
 */
package io.bux.backend.assignment.model;

public enum TradeDirection {
    BUY,
    SELL;
}
