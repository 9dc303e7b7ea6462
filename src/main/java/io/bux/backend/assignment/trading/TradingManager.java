package io.bux.backend.assignment.trading;

import io.bux.backend.assignment.model.BigMoney;
import io.bux.backend.assignment.model.OpenPosition;
import io.bux.backend.assignment.model.Position;
import io.bux.backend.assignment.model.PositionType;
import io.bux.backend.assignment.model.Product;
import io.bux.backend.assignment.model.QuoteEvent;
import io.bux.backend.assignment.model.Trade;
import io.bux.backend.assignment.model.TradeDirection;
import io.bux.backend.assignment.model.TradeType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The TradingManager class. This is responsible for holding all Position instances and creating Trade instances from
 * them.
 * <p>
 * At application level this class is responsible for managing the state of the application.
 */
public final class TradingManager implements QuoteSubscriber {

    /**
     * Only filled by the constructor. The Product objects inside still change price through
     * onQuote.
     */
    private Map<String, Product> products = new HashMap<>(6);
    // Map positions for product; servlet threads change them while the quote thread reads them.
    private Map<String, List<Position>> positions = new ConcurrentHashMap<>();

    /**
     * Default constructor for TradingManager.
     */
    public TradingManager() {
        // Instantiate default products.
        this.products.put(
                "sb26493",
                new Product(
                        "sb26493",
                        "GERMANY30",
                        "Germany 30",
                        new BigMoney("EUR", 1, new BigDecimal("12174.5")),
                        new BigMoney("EUR", 1, new BigDecimal("12120.0"))
                )
        );

        this.products.put(
                "sb26496",
                new Product(
                        "sb26496",
                        "US500",
                        "US 500",
                        new BigMoney("USD", 2, new BigDecimal("2469.38")),
                        new BigMoney("USD", 2, new BigDecimal("2500.97"))
                )
        );

        this.products.put(
                "sb26502",
                new Product(
                        "sb26502",
                        "EUR/USD",
                        "EUR/USD",
                        new BigMoney("EUR", 5, new BigDecimal("1.18944")),
                        new BigMoney("EUR", 5, new BigDecimal("1.18567"))
                )
        );

        this.products.put(
                "sb26500",
                new Product(
                        "sb26500",
                        "GOLD",
                        "Gold",
                        new BigMoney("USD", 1, new BigDecimal("1332.4")),
                        new BigMoney("USD", 1, new BigDecimal("1342.1"))
                )
        );

        this.products.put(
                "sb26513",
                new Product(
                        "sb26513",
                        "AAPL",
                        "Apple",
                        new BigMoney("USD", 2, new BigDecimal("164.02")),
                        new BigMoney("USD", 2, new BigDecimal("172.53"))
                )
        );
        this.products.put(
                "sb28248",
                new Product(
                        "sb28248",
                        "Deutsche Bank",
                        "Deutsche Bank",
                        new BigMoney("EUR", 2, new BigDecimal("13.34")),
                        new BigMoney("EUR", 2, new BigDecimal("13.92"))
                )
        );
    }

    /**
     * Returns all products.
     *
     * @return all products
     */
    public List<Product> getAllProducts() {
        // Callers get a new list, so changing it leaves the map alone. The Product objects are
        // shared, so price updates still show through.
        return new ArrayList<>(products.values());
    }

    /**
     * Retrieves a Product for a given id.
     *
     * @return the Product
     */
    public Product getProduct(String securityId) {
        // Returns null for an unknown id; openPosition and onQuote both check for this.
        return products.get(securityId);
    }

    /**
     * Opens a Position based on the given OpenPosition.
     *
     * @return the Trade
     */
    public Trade openPosition(OpenPosition openPosition) throws ProductNotFoundException {
        // Let's validate it first.
        Map<String, String> validationErrors = openPosition.validate();

        // If there are any validation errors, a TradeValidationException is thrown.
        if (!validationErrors.isEmpty()) {
            // The message lists every error message, in the form "[first, second]".
            throw new TradeValidationException(validationErrors.values().toString());
        }

        // If we make it here, we'll assume the rest of the invariants (open position and such) are all valid.

        // Determine the PositionType of the position.
        PositionType type = openPosition.getDirection() == TradeDirection.BUY ? PositionType.LONG : PositionType.SHORT;

        // Get the product our Position should be assigned to.
        Product product = getProduct(openPosition.getProductId());

        if (product == null) {
            // If no product was found we bail out.
            throw new ProductNotFoundException("No product found with id: " + openPosition.getProductId());
        }

        // Create a new position for the product.
        List<Position> positionsInProduct = positions.computeIfAbsent(product.getSecurityId(), securityId -> new CopyOnWriteArrayList<>());
        // The position opens at the product's latest quoted price. The returned OPEN trade gets
        // its own UUID, separate from the position id.
        Position position = new Position(UUID.randomUUID().toString(), type, product, openPosition.getInvestingAmount(), product.getCurrentPrice(), openPosition.getLeverage());

        // Add the new position to the list of product positions.
        positionsInProduct.add(position);

        // Opening a position will result in a Trade being returned.
        return new Trade(UUID.randomUUID().toString(), position.getId(), null, product, openPosition.getInvestingAmount(), product.getCurrentPrice(),
                openPosition.getLeverage(), openPosition.getDirection(), TradeType.OPEN);
    }

    /**
     * Closes a Position for a given id.
     *
     * @return the Trade
     * @throws PositionNotFoundException if no Position could be found for the given id
     */
    public Trade closePosition(String positionId) throws PositionNotFoundException {
        // Removing first means concurrent closes of one id produce a single trade, and the others
        // get PositionNotFoundException.
        Position position = removePositionById(positionId);

        // If no position was found we bail out.
        if (position == null) {
            throw new PositionNotFoundException("No position found with id: " + positionId);
        }

        // Since we're closing a position we must take the opposite Direction of the position.
        TradeDirection direction = position.getType() == PositionType.LONG ? TradeDirection.SELL : TradeDirection.BUY;

        // Closing a position will result in a new trade with the latest profit and loss amount and the opposite Direction
        // of the position.
        return new Trade(UUID.randomUUID().toString(), position.getId(), position.getProfitAndLoss(), position.getProduct(),
                position.getInvestingAmount(), position.getCurrentPrice(), position.getLeverage(), direction, TradeType.CLOSE);
    }

    @Override
    public void onQuote(QuoteEvent quote) {
        // Quotes for security ids without a product are ignored.
        Product product = getProduct(quote.getBody().getSecurityId());

        if (product != null) {
            // Every position of the product receives this same BigMoney instance.
            BigMoney newCurrentPrice = product.getCurrentPrice().of(quote.getBody().getCurrentPrice());
            product.setCurrentPrice(newCurrentPrice);

            // Update the positions for the product with the new quote.
            List<Position> positions = this.positions.get(product.getSecurityId());
            if (positions != null) {
                // The copy-on-write list is iterated as a snapshot, so positions opened or closed
                // meanwhile do not break the loop. A position closed during the loop may still get
                // this update.
                for (Position position : positions) {
                    position.updateCurrentPrice(newCurrentPrice);
                }
            }
        }
    }

    /**
     * Removes the Position for a given id.
     *
     * @return the Position if found, or null if not
     */
    private Position removePositionById(String id) {
        for (List<Position> positionList : positions.values()) {
            // Every product's list is searched, because the id alone does not tell which product
            // holds it. If another thread removes the position between find and remove, the search
            // moves on and ends with null.
            Position position = positionList.stream().filter(p -> p.getId().equals(id)).findFirst().orElse(null);

            // Only the call that removes the position closes it.
            if (position != null && positionList.remove(position)) {
                return position;
            }
        }

        return null;
    }
}
