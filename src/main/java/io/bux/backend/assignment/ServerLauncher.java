/*
 * Starts an embedded Jetty server on port 8080 that serves the trading HTTP endpoints and a quote
 * WebSocket, then blocks until the server stops. One TradingManager holds products and positions
 * and is shared by every servlet. A QuoteGenerator built from the same product list pushes random
 * quotes to it, so prices and open positions keep moving. WebSocket endpoints draw on that same
 * generator, and one ObjectMapper is shared by the filter and the servlets.
 */
package io.bux.backend.assignment;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import io.bux.backend.assignment.authorization.HttpServletRequestAuthorizationVerifier;
import io.bux.backend.assignment.authorization.WebSocketAuthorizationVerifier;
import io.bux.backend.assignment.model.Product;
import io.bux.backend.assignment.trading.QuoteGenerator;
import io.bux.backend.assignment.trading.TradingManager;
import io.bux.backend.assignment.web.AuthorizationFilter;
import io.bux.backend.assignment.web.ClosePositionServlet;
import io.bux.backend.assignment.web.OpenPositionServlet;
import io.bux.backend.assignment.web.ProductServlet;
import io.bux.backend.assignment.web.QuoteWebSocket;

import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class ServerLauncher {

    public static void main(String[] args) {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(8080);
        server.addConnector(connector);

        // The Joda module lets the mapper serialize Joda DateTime values, such as the timestamps
        // in quote events.
        ObjectMapper objectMapper = new ObjectMapper().registerModule(new JodaModule());

        TradingManager tradingManager = new TradingManager();
        List<Product> allProducts = tradingManager.getAllProducts();
        QuoteGenerator quoteGenerator = new QuoteGenerator(allProducts);
        // Subscribing the manager to every product makes each generated quote update the product's
        // current price and the positions held in it.
        quoteGenerator.subscribe(tradingManager, allProducts);

        // Register our filters.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");

        // The authorization filter is registered for every dispatcher type, so forwards, includes
        // and error dispatches are also run through it.
        context.addFilter(new FilterHolder(new AuthorizationFilter(new HttpServletRequestAuthorizationVerifier(), objectMapper)),
                "*",
                EnumSet.allOf(DispatcherType.class));

        // Register and map the servlets.
        context.addServlet(new ServletHolder(new ProductServlet(tradingManager, objectMapper)), "/core/21/products/*");
        context.addServlet(new ServletHolder(new OpenPositionServlet(tradingManager, objectMapper)), "/core/21/users/me/trades");
        context.addServlet(new ServletHolder(new ClosePositionServlet(tradingManager, objectMapper)), "/core/21/users/me/portfolio/positions/*");

        server.setHandler(context);

        try {
            // This call installs the JSR-356 container on the context, and endpoints can only be
            // added to the container it returns.
            ServerContainer serverContainer = WebSocketServerContainerInitializer.configureContext(context);
            serverContainer.addEndpoint(ServerEndpointConfig.Builder.create(QuoteWebSocket.class, "/subscriptions/me")
                    .configurator(new ServerEndpointConfig.Configurator() {
                        @Override
                        public <T> T getEndpointInstance(Class<T> endpointClass) throws InstantiationException {
                            return (T) new QuoteWebSocket( new WebSocketAuthorizationVerifier(), quoteGenerator);
                        }
                    })
                    .build());

            // Start the server
            server.start();
            // The use of server.join() the will make the current thread join and
            // wait until the server is done executing.
            server.dump(System.err);
            server.join();
        } catch (Throwable t) {
            // Any failure while configuring or starting the server is printed here, and main then
            // returns.
            t.printStackTrace(System.err);
        }
    }
}
