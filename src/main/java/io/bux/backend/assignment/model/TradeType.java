/*
 * Marks whether a trade opened a new position or closed one.
 */
package io.bux.backend.assignment.model;

public enum TradeType {
    OPEN,
    CLOSE;
}
