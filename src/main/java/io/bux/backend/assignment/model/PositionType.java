/*
 * The side of a position: a BUY opens a LONG and a SELL opens a SHORT.
 */
package io.bux.backend.assignment.model;

public enum PositionType {
    LONG,
    SHORT;
}
