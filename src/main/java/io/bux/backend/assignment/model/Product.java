/*
 * Holds a product's fixed identity and closing price next to a current price that is replaced as
 * quotes arrive. The field is volatile, so a price set on one thread is seen by readers on other
 * threads without locking. No equals or hashCode is overridden.
 */
package io.bux.backend.assignment.model;

/**
 * A tradable product. Its current price moves with every quote, so equality stays by identity.
 */
public class Product {
    private final String securityId;
    private final String symbol;
    private final String displayName;
    private volatile BigMoney currentPrice;
    /**
     * Fixed at construction, unlike currentPrice.
     */
    private final BigMoney closingPrice;

    public Product(String securityId, String symbol, String displayName, BigMoney currentPrice, BigMoney closingPrice) {
        this.securityId = securityId;
        this.symbol = symbol;
        this.displayName = displayName;
        this.currentPrice = currentPrice;
        this.closingPrice = closingPrice;
    }

    public String getSecurityId() {
        return securityId;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getDisplayName() {
        return displayName;
    }

    public BigMoney getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(BigMoney currentPrice) {
        this.currentPrice = currentPrice;
    }

    public BigMoney getClosingPrice() {
        return closingPrice;
    }
}
