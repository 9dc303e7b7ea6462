package io.bux.backend.assignment.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

/**
 * An amount of money in a currency, shown with a fixed number of decimals. Instances never change.
 */
public final class BigMoney {
    private final String currency;
    private final int decimals;
    private final BigDecimal amount;

    /**
     * Jackson builds instances through this constructor, so the JSON keys must stay currency,
     * decimals and amount.
     */
    @JsonCreator
    public BigMoney(@JsonProperty("currency") String currency, @JsonProperty("decimals") int decimals,
                    @JsonProperty("amount") BigDecimal amount) {
        this.currency = currency;
        this.decimals = decimals;
        this.amount = amount;
    }

    /**
     * Creates a new BigMoney with the same currency and decimals and the given amount.
     *
     * @return the new BigMoney
     */
    public BigMoney of(String amount) {
        // The amount keeps the scale of the string and is not rescaled to decimals. For example,
        // "12296.245" keeps three places even when decimals is 2. A non-numeric string throws
        // NumberFormatException.
        return new BigMoney(currency, decimals, new BigDecimal(amount));
    }

    public String getCurrency() {
        return currency;
    }

    public int getDecimals() {
        return decimals;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
