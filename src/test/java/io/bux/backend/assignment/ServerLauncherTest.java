/*
 * End-to-end tests that start the real server on a background thread and call it over HTTP and
 * WebSocket with the JDK client. One HttpClient and one ObjectMapper serve all tests. startServer
 * runs once before them and waits until port 8080 accepts connections. The tests cover product
 * lookup, refusal without a token, opening and closing a position, quote streaming and a refused
 * WebSocket connect.
 */
package io.bux.backend.assignment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls the server as ServerLauncher starts it, on port 8080.
 */
class ServerLauncherTest {
    /**
     * Full Authorization header value, Bearer prefix included.
     */
    private static final String TOKEN = "Bearer REPLACE_WITH_ACCESS_TOKEN_1";
    private static final String BASE = "http://localhost:8080/core/21";
    private static final HttpClient client = HttpClient.newHttpClient();
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @BeforeAll
    static void startServer() throws Exception {
        Thread server = new Thread(() -> ServerLauncher.main(new String[0]));
        // A daemon thread does not keep the JVM alive once the tests end.
        server.setDaemon(true);
        server.start();
        // Tries up to 300 times, 100 ms apart, about 30 seconds in all; the first socket that
        // connects shows the server is listening and ends the wait.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", 8080)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The server did not start");
    }

    @Test
    void readsKnownProductAndAnswers404ForUnknown() throws Exception {
        HttpResponse<String> known = send(HttpRequest.newBuilder(URI.create(BASE + "/products/sb26493")).header("Authorization", TOKEN));
        assertEquals(200, known.statusCode());
        assertEquals("GERMANY30", objectMapper.readTree(known.body()).get("symbol").asText());

        HttpResponse<String> unknown = send(HttpRequest.newBuilder(URI.create(BASE + "/products/unknown")).header("Authorization", TOKEN));
        assertEquals(404, unknown.statusCode());
        // A 404 for an unknown product has an empty body, unlike the 401 JSON below.
        assertEquals("", unknown.body());
    }

    @Test
    void refusesCallWithoutToken() throws Exception {
        HttpResponse<String> refused = send(HttpRequest.newBuilder(URI.create(BASE + "/products/sb26496")));
        assertEquals(401, refused.statusCode());
        // The exact JSON the filter writes when the header is missing.
        assertEquals("{\"message\":\"Missing Authorization header\",\"errorCode\":\"AUTH_009\"}", refused.body());

        // The same product succeeds with the token, so the 401 came from authorization alone.
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(BASE + "/products/sb26496")).header("Authorization", TOKEN)).statusCode());
    }

    @Test
    void opensAndClosesPosition() throws Exception {
        // Opens a BUY of 10.00 EUR with leverage 2 on sb26493.
        String body = "{\"productId\":\"sb26493\",\"investingAmount\":{\"currency\":\"EUR\",\"decimals\":2,\"amount\":10.00},"
                + "\"leverage\":2,\"direction\":\"BUY\"}";
        JsonNode open = objectMapper.readTree(send(HttpRequest.newBuilder(URI.create(BASE + "/users/me/trades"))
                .header("Authorization", TOKEN).POST(HttpRequest.BodyPublishers.ofString(body))).body());
        assertEquals("OPEN", open.get("type").asText());
        assertEquals("BUY", open.get("direction").asText());

        // The positionId from the open trade names the position to close; the same builder is sent
        // twice below.
        HttpRequest.Builder close = HttpRequest.newBuilder(URI.create(BASE + "/users/me/portfolio/positions/" + open.get("positionId").asText()))
                .header("Authorization", TOKEN).DELETE();
        HttpResponse<String> closed = send(close);
        assertEquals(200, closed.statusCode());
        JsonNode closeTrade = objectMapper.readTree(closed.body());
        assertEquals(open.get("positionId"), closeTrade.get("positionId"));
        assertEquals("CLOSE", closeTrade.get("type").asText());
        assertEquals("SELL", closeTrade.get("direction").asText());

        HttpResponse<String> closedAgain = send(close);
        // A second close of the same position is refused with 400 and TRADING_006.
        assertEquals(400, closedAgain.statusCode());
        assertEquals("TRADING_006", objectMapper.readTree(closedAgain.body()).get("errorCode").asText());
    }

    @Test
    void streamsQuotesOfSubscribedProduct() throws Exception {
        Messages messages = new Messages();
        // The handshake carries the token header; the first message must be connect.connected for
        // that user.
        WebSocket webSocket = client.newWebSocketBuilder().header("Authorization", TOKEN)
                .buildAsync(URI.create("ws://localhost:8080/subscriptions/me"), messages).join();
        JsonNode connected = messages.next();
        assertEquals("connect.connected", connected.get("type").asText());
        assertEquals("2e07169e-3e13-4ac9-83bd-1b7b9e60dc69", connected.get("body").get("userId").asText());

        // The next message must hold SUBSCRIBETO with the topic in upper case, and the one after
        // it a quote for sb26496.
        webSocket.sendText("{\"subscribeTo\":[\"trading.product.sb26496\"]}", true).join();
        assertEquals("TRADING.PRODUCT.SB26496", messages.next().get("SUBSCRIBETO").get(0).asText());
        JsonNode quote = messages.next();
        assertEquals("trading.quote", quote.get("type").asText());
        assertEquals("sb26496", quote.get("body").get("securityId").asText());
        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    @Test
    void failsConnectWithoutToken() throws Exception {
        Messages messages = new Messages();
        // No Authorization header is sent, so the endpoint answers with connect.failed and then
        // closes.
        client.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:8080/subscriptions/me"), messages).join();

        JsonNode failed = messages.next();
        assertEquals("connect.failed", failed.get("type").asText());
        assertEquals("AUTH_009", failed.get("body").get("errorCode").asText());
        // 1008 is the WebSocket close code for a policy violation; waits up to 10 seconds for
        // onClose to fire.
        assertEquals(1008, (int) messages.closeCode.get(10, TimeUnit.SECONDS));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Keeps the text messages and the close code that a WebSocket receives.
     */
    private static class Messages implements WebSocket.Listener {
        private final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        private final CompletableFuture<Integer> closeCode = new CompletableFuture<>();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            texts.add(data.toString());
            // The JDK WebSocket delivers no further messages until request is called, so each text
            // asks for the next one.
            webSocket.request(1);
            // Returning null marks the message as handled at once.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Completed by the first close; tests read it with a timeout.
            closeCode.complete(statusCode);
            return null;
        }

        JsonNode next() throws Exception {
            // Waits up to 5 seconds; an empty result fails the test instead of blocking forever.
            String text = texts.poll(5, TimeUnit.SECONDS);
            assertTrue(text != null, "no message within 5 s");
            return objectMapper.readTree(text);
        }
    }
}
