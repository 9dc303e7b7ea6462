package io.bux.backend.assignment.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An open position in a product, following the product's price from the moment it was opened.
 */
public class Position {
    private final String id;
    private final PositionType type;
    private final Product product;
    private final BigMoney investingAmount;
    private final BigMoney openingPrice;
    private final int leverage;
    /**
     * Volatile, so a price set on one thread is seen by readers on other threads.
     */
    private volatile BigMoney currentPrice;

    public Position(String id, PositionType type, Product product, BigMoney investingAmount, BigMoney openingPrice, int leverage) {
        this.id = id;
        this.type = type;
        this.product = product;
        this.investingAmount = investingAmount;
        this.openingPrice = openingPrice;
        this.leverage = leverage;
        // Starts at the opening price, so profit and loss is zero until the first update.
        this.currentPrice = openingPrice;
    }

    public String getId() {
        return id;
    }

    public PositionType getType() {
        return type;
    }

    public Product getProduct() {
        return product;
    }

    public BigMoney getInvestingAmount() {
        return investingAmount;
    }

    public int getLeverage() {
        return leverage;
    }

    public BigMoney getCurrentPrice() {
        return currentPrice;
    }

    public void updateCurrentPrice(BigMoney currentPrice) {
        this.currentPrice = currentPrice;
    }

    /**
     * Calculates the profit and loss since opening: the leveraged investing amount times the relative price change,
     * negated for a SHORT position.
     *
     * @return the profit and loss in the investing amount's currency and decimals
     */
    public BigMoney getProfitAndLoss() {
        BigDecimal opening = openingPrice.getAmount();
        // Multiplying before dividing keeps full precision until the single rounding to the
        // amount's decimals. Example: 10.00 × 2 × (12296.245 − 12174.5) / 12174.5 = 0.20. An
        // opening amount of zero makes the divide throw ArithmeticException.
        BigDecimal profitAndLoss = investingAmount.getAmount()
                .multiply(BigDecimal.valueOf(leverage))
                .multiply(currentPrice.getAmount().subtract(opening))
                .divide(opening, investingAmount.getDecimals(), RoundingMode.HALF_UP);

        // A SHORT position gains when the price falls, so the same change is negated: −0.20 in the
        // example above.
        if (type == PositionType.SHORT) {
            profitAndLoss = profitAndLoss.negate();
        }

        return new BigMoney(investingAmount.getCurrency(), investingAmount.getDecimals(), profitAndLoss);
    }
}
