/*
 * Records one trade as an immutable value: the position it belongs to, the product, the amount
 * invested, the price it happened at, the leverage, the direction, and whether it opened or closed
 * the position. Every field is final and set once by the constructor. In the tests, opening a BUY
 * gives an OPEN trade, and closing it gives a CLOSE trade in the SELL direction.
 */
package io.bux.backend.assignment.model;

/**
 * A trade that opened or closed a position.
 */
public class Trade {
    private final String id;
    private final String positionId;
    private final BigMoney profitAndLoss;
    private final Product product;
    private final BigMoney investingAmount;
    /**
     * Price at the moment of the trade; TradingManagerTest expects the last quoted price on a
     * close.
     */
    private final BigMoney price;
    private final int leverage;
    private final TradeDirection direction;
    private final TradeType type;

    public Trade(String id, String positionId, BigMoney profitAndLoss, Product product, BigMoney investingAmount,
                 BigMoney price, int leverage, TradeDirection direction, TradeType type) {
        this.id = id;
        this.positionId = positionId;
        this.profitAndLoss = profitAndLoss;
        this.product = product;
        this.investingAmount = investingAmount;
        this.price = price;
        this.leverage = leverage;
        this.direction = direction;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getPositionId() {
        return positionId;
    }

    public BigMoney getProfitAndLoss() {
        return profitAndLoss;
    }

    public Product getProduct() {
        return product;
    }

    public BigMoney getInvestingAmount() {
        return investingAmount;
    }

    public BigMoney getPrice() {
        return price;
    }

    public int getLeverage() {
        return leverage;
    }

    public TradeDirection getDirection() {
        return direction;
    }

    public TradeType getType() {
        return type;
    }
}
