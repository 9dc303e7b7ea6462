package io.bux.backend.assignment.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The request to open a position, read from the JSON body of a trade.
 */
public class OpenPosition {
    /**
     * Fields absent from the JSON stay null, or 0 for leverage, and validate reports each of them.
     */
    private String productId;
    private BigMoney investingAmount;
    private int leverage;
    private TradeDirection direction;

    public String getProductId() {
        return productId;
    }

    public BigMoney getInvestingAmount() {
        return investingAmount;
    }

    public int getLeverage() {
        return leverage;
    }

    public TradeDirection getDirection() {
        return direction;
    }

    /**
     * Validates the fields of this request.
     *
     * @return a message for each invalid field, keyed by field name; empty when valid
     */
    public Map<String, String> validate() {
        // Linked, so errors keep field order: productId, investingAmount, leverage, direction.
        Map<String, String> errors = new LinkedHashMap<>();

        // Blank covers null, empty and whitespace-only ids such as " ".
        if (StringUtils.isBlank(productId)) {
            errors.put("productId", "productId is required");
        }
        // A zero or negative amount is refused just like a missing one.
        if (investingAmount == null || investingAmount.getAmount() == null
                || investingAmount.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
            errors.put("investingAmount", "investingAmount must be above 0");
        }
        if (leverage < 1) {
            errors.put("leverage", "leverage must be at least 1");
        }
        if (direction == null) {
            errors.put("direction", "direction is required");
        }

        return errors;
    }
}
